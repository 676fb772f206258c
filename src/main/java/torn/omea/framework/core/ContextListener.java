package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

/**
 The <code>ContextListener</code> hears what happens to a context.
*/

public interface ContextListener {

  /**
   * Called after a transaction is commited, with the notice for it.
   */
  public void transactionCommited(TransactionNotice notice);

  public void contextOpened();

  public void contextClosed();
}
