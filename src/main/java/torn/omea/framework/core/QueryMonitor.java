package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 The <code>QueryMonitor</code> is told how an asynchronous query ends.
*/

public interface QueryMonitor {

  /**
   * Called in place of a thrown exception when an asynchronous query fails.
   */
  public void queryError(OmeaException exception);
}
