package torn.omea.framework.transaction;

/**
 The <code>TransactionNotice</code> is handed to the context listeners
when a transaction is commited.
@see torn.omea.framework.core.ContextListener
*/

public class TransactionNotice {
}
