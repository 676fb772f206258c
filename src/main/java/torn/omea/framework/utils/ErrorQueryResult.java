package torn.omea.framework.utils;

import java.util.Collection;

import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 The <code>ErrorQueryResult</code> is the result of a query that failed:
reading it throws the error.
*/

public class ErrorQueryResult implements QueryResult {

  private final OmeaException exception;

  public ErrorQueryResult(OmeaException exception) {
    // The same exception object is thrown on every read, because it is never replaced.
    this.exception = exception;
  }

  public Collection getObjects() throws OmeaException {
    throw exception;
  }
}
