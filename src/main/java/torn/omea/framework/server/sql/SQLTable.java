package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaPool;

/**
 A table that holds the objects of one pool, keyed by one column.
@see SQLSchema#createTable
*/

public class SQLTable {

  private final SQLSchema owner;
  private final OmeaPool pool;
  private final String tableName;
  private final SQLPrimaryKey keyMapper;

  /**
   * Tables are made through SQLSchema.createTable, which also registers them with their pool.
   */
  SQLTable(SQLSchema owner, OmeaPool pool, String tableName, String keyColumn, SQLTypeHandler handler) {
    this.owner = owner;
    this.pool = pool;
    this.tableName = tableName;
    // The key mapper is fixed at construction; it reads keyColumn and passes the value through
    // handler.
    keyMapper = new SimpleIdentityMapper(this, keyColumn, handler);
  }

  public SQLSchema getOwner() {
    return (owner);
  }

  public OmeaPool getPool() {
    return (pool);
  }

  public SQLPrimaryKey getKeyMapper() {
    return (keyMapper);
  }

  public String getTableName() {
    return (tableName);
  }

  /**
   Create the mapper of a column that refers, through the pool's <code>slot</code>,
  to a row of another table keyed by one column.
  */

  public SQLReference createReference(String column, String slot, boolean partOfPrimaryKey) {
    return (new ReferenceToSimpleTable(this, column, slot, partOfPrimaryKey));
  }

  /**
   Like <code>createReference</code>, for a column that takes no part in inserts.
  */

  public SQLReference createPhantomReference(String column, String slot, boolean partOfPrimaryKey) {
    // Its columns() and values() give null, so inserts leave the column out; updates and
    // conditions still use it.
    return (new PhantomReferenceToSimpleTable(this, column, slot, partOfPrimaryKey));
  }
}
