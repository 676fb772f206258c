package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 The <code>IsolatedContext</code> is a transaction: it reads and changes
objects apart from the other users of the context.
@see torn.omea.framework.core.OmeaContext#createTransaction
*/

public interface IsolatedContext {

  public OmeaObject get(OmeaObjectId id) throws OmeaException;

  public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException;

  /**
   * Selects objects as this transaction sees them.
   */
  public QueryResult select(Query query);

  public OmeaObject buildTransitoryObject(Query query) throws OmeaException;

  /**
   * Writes the changed objects inside this transaction, apart from other users of the context.
   */
  public void updateObjects(Collection coObjects) throws OmeaException;
}
