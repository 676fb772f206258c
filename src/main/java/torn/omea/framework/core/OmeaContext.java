/*
 * Declares the calls a client makes on an object database: fetching an object by id now, from
 * cache only, or later through a monitor; selecting by query, optionally capped at a number of
 * objects, now or later; opening a transaction; and registering listeners for commits, opens and
 * closes.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;

/**
 The <code>OmeaContext</code> gives the objects of a database and
the transactions that change them.
@see torn.omea.framework.transaction.IsolatedContext
*/

public interface OmeaContext {

  public OmeaObject get(OmeaObjectId oId) throws OmeaException;

  public OmeaObject get(OmeaObjectId oId, boolean errorIfNone) throws OmeaException;

  public OmeaObject getCached(OmeaObjectId oId);

  public OmeaObject getCached(OmeaObjectId oId, boolean errorIfNone) throws OmeaObjectUnavailableException;

  /**
   * The monitor given here is the one told through queryError when the fetch fails.
   */
  public void getLater(OmeaObjectId oId, QueryMonitor qMonitor);

  public QueryResult select(Query query);

  public QueryResult select(Query query, int iMaxObjects);

  public void selectLater(Query query, QueryMonitor qMonitor);

  public IsolatedContext createTransaction() throws OmeaException;

  public void addContextListener(ContextListener listener);

  public void removeContextListener(ContextListener listener);
}
