package torn.omea.framework.server.sql;

/**
 Turns the value read for a key column into the pool's key.
*/

public interface SQLTypeHandler {

  /**
   * Receives the column value as read, and the result becomes the pool's key.
   */
  public Object resolveSQL(Object value);
}
