package torn.omea.framework.core;

/**
 The <code>OmeaObject</code> is an object kept by a context.
*/

public interface OmeaObject {

  /**
   * The pool this object belongs to, which gives its kind.
   */
  public OmeaPool getPool();
}
