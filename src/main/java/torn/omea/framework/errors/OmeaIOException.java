/*
 * Carries communication failures, from a message or a caught IOException, as the OmeaException
 * type that callers already handle.
 */
package torn.omea.framework.errors;

import java.io.IOException;

/**
 * An <code>OmeaException</code> for a failed communication.
 */
public class OmeaIOException extends OmeaException {
  static final long serialVersionUID = 1L;

  public OmeaIOException(String message) {
    super(message);
  }

  public OmeaIOException(IOException wrappedException) {
    super(wrappedException);
  }
}
