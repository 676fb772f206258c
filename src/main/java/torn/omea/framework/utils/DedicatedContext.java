/*
 * Forwards each OmeaContext call unchanged to the master context given at construction, returning
 * its result and letting its exceptions through, so a subclass overrides only the calls it alters
 * and inherits the rest. Listeners are registered on the master itself, so they hear the master's
 * own commits, opens and closes.
 */
package torn.omea.framework.utils;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;

/**
 The <code>DedicatedContext</code> hands every call to its master context.
Subclasses override the calls they change.
@see SecureContext
@see VirtualContext
*/

public class DedicatedContext implements OmeaContext {

  /**
   * Fixed at construction; every call reaches the database only through it.
   */
  private final OmeaContext master;

  /**
   Create the context by using another context as it mirrors.
  */

  public DedicatedContext(OmeaContext context) {
    // There is no null check, so a null context makes each later call throw NullPointerException.
    master = context;
  }

  public OmeaObject get(OmeaObjectId oId) throws OmeaException {
    return (master.get(oId));
  }

  public OmeaObject get(OmeaObjectId oId, boolean errorIfNone) throws OmeaException {
    return (master.get(oId, errorIfNone));
  }

  public OmeaObject getCached(OmeaObjectId oId) {
    return (master.getCached(oId));
  }

  public OmeaObject getCached(OmeaObjectId oId, boolean errorIfNone) throws OmeaObjectUnavailableException {
    return (master.getCached(oId, errorIfNone));
  }

  public void getLater(OmeaObjectId oId, QueryMonitor qMonitor) {
    master.getLater(oId, qMonitor);
  }

  public QueryResult select(Query query) {
    return (master.select(query));
  }

  public QueryResult select(Query query, int iMaxObjects) {
    return (master.select(query, iMaxObjects));
  }

  public void selectLater(Query query, QueryMonitor qMonitor) {
    master.selectLater(query, qMonitor);
  }

  /**
   * The master's transaction is returned as it is; a subclass that must also change transaction
   * calls can wrap it in a DedicatedIsolatedContext.
   */
  public IsolatedContext createTransaction() throws OmeaException {
    return (master.createTransaction());
  }

  public void addContextListener(ContextListener listener) {
    master.addContextListener(listener);
  }

  /**
   * Removal goes to the master, so a listener added through this context is removed from the same
   * master.
   */
  public void removeContextListener(ContextListener listener) {
    master.removeContextListener(listener);
  }
}
