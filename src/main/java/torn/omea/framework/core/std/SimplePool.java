package torn.omea.framework.core.std;

import java.util.HashMap;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 The <code>SimplePool</code> is a pool whose objects are named by one key
of one class.
*/

public class SimplePool implements OmeaPool {

  private final Class keyClass;
  /**
   * Maps a slot name to a pool; a slot set twice keeps the last pool.
   */
  private final HashMap referencedPools = new HashMap();

  public SimplePool(Class keyClass) {
    this.keyClass = keyClass;
  }

  public Class getKeyClass() {
    return (keyClass);
  }

  public Id getObjectId(Object key) {
    return (new Id(key));
  }

  /**
   Declare the pool that the objects of this pool refer to through the <code>slot</code>.
  */

  public void setReferencedPool(String slot, OmeaPool pool) {
    referencedPools.put(slot, pool);
  }

  public OmeaPool getReferencedPool(String slot) {
    // Null for a slot that was never set.
    return ((OmeaPool)referencedPools.get(slot));
  }

  /**
   The id of an object of this pool: equal to another when pool and key are.
  */

  public class Id implements OmeaObjectId {
    private final Object key;

    /**
     * Ids are made through getObjectId, so each one is bound to its enclosing pool.
     */
    Id(Object key) {
      this.key = key;
    }

    public Object getKey() {
      return (key);
    }

    public OmeaPool getPool() {
      return (SimplePool.this);
    }

    public boolean equals(Object other) {
      // Pools are compared by identity, so equal keys in two pools give different ids.
      return ((other instanceof Id) && ((Id)other).getPool() == getPool() && key.equals(((Id)other).key));
    }

    public int hashCode() {
      // Hashing the key alone agrees with equals, because equal ids have equal keys.
      return (key.hashCode());
    }
  }
}
