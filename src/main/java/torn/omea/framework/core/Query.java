package torn.omea.framework.core;

/**
 The <code>Query</code> selects objects of one pool.
*/

public interface Query {

  /**
   * The one pool whose objects this query selects.
   */
  public OmeaPool getPool();
}
