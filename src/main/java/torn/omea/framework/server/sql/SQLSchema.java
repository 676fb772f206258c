package torn.omea.framework.server.sql;

import java.util.HashMap;

import torn.omea.framework.core.OmeaPool;

/**
 The tables of one database, kept by the pool whose objects each holds.
*/

public class SQLSchema {

  private final HashMap tables = new HashMap();

  /**
   Create the table of the <code>pool</code>, keyed by one column.
  */

  public SQLTable createTable(OmeaPool pool, String tableName, String keyColumn, SQLTypeHandler handler) {
    SQLTable table = new SQLTable(this, pool, tableName, keyColumn, handler);
    // Tables are keyed by pool, so a second table for the same pool replaces the first here.
    tables.put(pool, table);
    return (table);
  }

  public SQLTable getTable(OmeaPool pool) {
    // Null for a pool that has no table created in this schema.
    return ((SQLTable)tables.get(pool));
  }
}
