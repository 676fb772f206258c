/*
 * The same object serves as both the context and its transaction, so everything done through a
 * transaction lands in the same lists. Each item is also its own id, so a lookup is a membership
 * test followed by a cast. Calls that only schedule work append a line to calls and never call the
 * monitor.
 */
package torn.omea.framework.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;

/**
 * A master context for the tests: its objects are their own ids, kept in a list, and it records
 * the calls that give no answer, the updates and its listeners.
 */
class MemoryContext implements OmeaContext, IsolatedContext {

  /**
   * Record equality compares name and pool, so contains and list equality work by value, and
   * toString gives the text recorded by getLater.
   */
  record Item(String name, OmeaPool pool) implements OmeaObject, OmeaObjectId {
    public OmeaPool getPool() {
      return pool;
    }
  }

  final List<Item> items = new ArrayList<>();
  final List<String> calls = new ArrayList<>();
  /**
   * Each update adds the collection that was passed in, so one batch gives one entry.
   */
  final List<Collection> updates = new ArrayList<>();
  final List<ContextListener> listeners = new ArrayList<>();

  public OmeaObject get(OmeaObjectId oId) {
    // Only another Item can be equal to a record Item, so the cast runs only when contains has
    // found one.
    return items.contains(oId) ? (Item) oId : null;
  }

  /**
   * Delegates to getCached, so both methods throw OmeaObjectUnavailableException on a miss when
   * errorIfNone is set.
   */
  public OmeaObject get(OmeaObjectId oId, boolean errorIfNone) throws OmeaException {
    return getCached(oId, errorIfNone);
  }

  public OmeaObject getCached(OmeaObjectId oId) {
    return get(oId);
  }

  public OmeaObject getCached(OmeaObjectId oId, boolean errorIfNone) throws OmeaObjectUnavailableException {
    // When errorIfNone is false, a missing id falls through and returns null.
    if (errorIfNone && get(oId) == null)
      throw new OmeaObjectUnavailableException("No object " + oId);
    return get(oId);
  }

  public void getLater(OmeaObjectId oId, QueryMonitor qMonitor) {
    calls.add("getLater " + oId);
  }

  public QueryResult select(Query query) {
    // The limit is the list size, so no match is ever cut off.
    return select(query, items.size());
  }

  public QueryResult select(Query query, int iMaxObjects) {
    List<Item> found = new ArrayList<>();
    for (Item item : items)
      if (item.getPool() == query.getPool() && found.size() < iMaxObjects)
        found.add(item);
    return () -> found;
  }

  public void selectLater(Query query, QueryMonitor qMonitor) {
    calls.add("selectLater");
  }

  public IsolatedContext createTransaction() {
    return this;
  }

  public OmeaObject buildTransitoryObject(Query query) {
    // The new item is not added to items, so lookups never find it.
    return new Item("transitory", query.getPool());
  }

  public void updateObjects(Collection coObjects) {
    updates.add(coObjects);
  }

  public void addContextListener(ContextListener listener) {
    listeners.add(listener);
  }

  public void removeContextListener(ContextListener listener) {
    // Removes only the first equal entry.
    listeners.remove(listener);
  }
}
