package torn.omea.framework.errors;

/**
    The <code>OmeaException</code> is a basic expection that occurs during
    blocking operations on the <code>Omea</code> database.
<p>
  It just extends <code>Exception</code> class.
</p>
@see torn.omea.framework.core.OmeaContext
@see torn.omea.framework.transaction.IsolatedContext
*/

public class OmeaException extends Exception {
  // The serial version ID
  static final long serialVersionUID = -687770904646893868L;

  /**
    Create an exception by specifying the message.
  */

  public OmeaException(String message) {
    super(message);
  }

  /**
    Create an exception by wrapping another exception.

  */
  public OmeaException(Throwable wrappedException) {
    // Passing null as the message leaves getMessage() returning null, whereas the one-argument
    // Throwable constructor would copy the cause's toString() into the message.
    super(null, wrappedException);
  }

  /**
    Create an exception by specifying the message and wrapping another
    exception.
  */

  public OmeaException(String message, Throwable wrappedException) {
    // Both the message and the cause are kept, so a caller can show its own text and still reach
    // the underlying error.
    super(message, wrappedException);
  }
}
