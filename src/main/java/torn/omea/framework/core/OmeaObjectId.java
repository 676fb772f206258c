package torn.omea.framework.core;

/**
 The <code>OmeaObjectId</code> names one object of a pool.
*/

public interface OmeaObjectId {

  /**
   * The id names an object only within the pool returned here.
   */
  public OmeaPool getPool();
}
