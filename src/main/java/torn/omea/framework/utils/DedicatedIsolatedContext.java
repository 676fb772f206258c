/*
 * Forwards each IsolatedContext call unchanged to the wrapped transaction, returning its results
 * and letting its exceptions through, so a subclass can change some of a transaction's reads,
 * queries or updates and inherit the rest.
 */
package torn.omea.framework.utils;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;

/**
 The <code>DedicatedIsolatedContext</code> hands every call to the
transaction it wraps. Subclasses override the calls they change.
@see SecureContext#createTransaction
*/

public class DedicatedIsolatedContext implements IsolatedContext {

  /**
   * Fixed at construction; every read, query and update passes through it.
   */
  private final IsolatedContext transaction;

  public DedicatedIsolatedContext(IsolatedContext context) {
    transaction = context;
  }

  public OmeaObject get(OmeaObjectId id) throws OmeaException {
    return (transaction.get(id));
  }

  public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
    return (transaction.get(id, errorIfNone));
  }

  public QueryResult select(Query query) {
    return (transaction.select(query));
  }

  public OmeaObject buildTransitoryObject(Query query) throws OmeaException {
    return (transaction.buildTransitoryObject(query));
  }

  /**
   * The collection is handed on as it is; the wrapped transaction decides how its objects are
   * written and what a failure throws.
   */
  public void updateObjects(Collection coObjects) throws OmeaException {
    transaction.updateObjects(coObjects);
  }
}
