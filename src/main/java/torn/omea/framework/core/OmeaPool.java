package torn.omea.framework.core;

/**
 The <code>OmeaPool</code> is a kind of objects kept by a context.
*/

public interface OmeaPool {

  /**
   Return the pool that the objects of this pool refer to through the <code>slot</code>.
  */

  public OmeaPool getReferencedPool(String slot);
}
