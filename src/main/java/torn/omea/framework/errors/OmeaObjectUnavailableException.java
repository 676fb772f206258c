package torn.omea.framework.errors;

/**
 * An <code>OmeaException</code> for an object that cannot be had.
 */
public class OmeaObjectUnavailableException extends OmeaException {
  /**
   * The version id is fixed because exceptions may travel serialized over a call.
   */
  static final long serialVersionUID = 1L;

  public OmeaObjectUnavailableException(String message) {
    super(message);
  }
}
