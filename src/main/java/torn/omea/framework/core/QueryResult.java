package torn.omea.framework.core;

import java.util.Collection;

import torn.omea.framework.errors.OmeaException;

/**
 The <code>QueryResult</code> holds what a query selected.
*/

public interface QueryResult {

  /**
   Return the selected objects, or throw the error the query ended with.
  */

  public Collection getObjects() throws OmeaException;
}
