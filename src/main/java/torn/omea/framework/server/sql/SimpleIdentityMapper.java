/*
 * Maps a pool's single-column simple key to SQL: selecting it, reading it back into an object id,
 * rendering key literals, and building equality, null and membership conditions. Key values are
 * SimplePool.Id objects written out by their key's toString, and the owning pool must be a
 * SimplePool.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

/** Simple Id mapper collumn - one collumn.
*/
/* package private */ class SimpleIdentityMapper implements SQLPrimaryKey {
  private final String columnName;
  private final SQLTypeHandler handler;
  private SQLTable sqlTable;

  public SimpleIdentityMapper(SQLTable sqlTable, String column, SQLTypeHandler handler) {
    this.sqlTable = sqlTable;
    columnName = column;
    this.handler = handler;
  }

  public void aliasColumns(SQLQueryBuilder builder) {
    builder.appendCommaIfNeeded();
    builder.append(getSingleValue(builder.getCurrentAlias()));
    builder.appendRequestedColumn(((SimplePool)sqlTable.getPool()).getKeyClass());
  }

  public Object readValue(Object[] arrResult, Int iIdx) {
    // Consumes one slot at iIdx and advances it; the handler converts the raw SQL value, and a
    // null key gives a null id.
    Object key = handler.resolveSQL(arrResult[iIdx.value++]);
    return (key == null) ? null : ((SimplePool)sqlTable.getPool()).getObjectId(key); // id may be null
  }

  public String getSQLValue(Object value) {
    // Null renders as NULL, otherwise the key's text without quoting, e.g. key 42 gives 42.
    return ((value == null) ? "NULL" : ((SimplePool.Id)value).getKey().toString());
  }

  public String columnsValues(Object value, SQLTarget target, OmeaObjectId newId) {
    return (new StringBuffer().append(columnName).append('='
        ).append(getSQLValue(value)
             ).toString());
  }

  public void appendIsLike(SQLQueryBuilder builder, String sTemplate) {
    // Always throws, because the key column supports no pattern match.
    throw new IllegalStateException("SQLTable$SimpleIdentityMapper.appendIsLike");
  }

  public void executeAdditionalOperation(OmeaObject object) {}

  public String getSingleValue(String sAlias) {
    return (new StringBuffer().append(sAlias).append('.').append(columnName).toString());
  }

  public String getSingleValue(SimplePool.Id id) {
    return (id.getKey().toString());
  }

  public String columns() {
    return (columnName);
  }

  public String values(Object value, SQLTarget target, OmeaObjectId newId) {
    return (getSQLValue(value));
  }

  public void isEqual(SQLQueryBuilder builder, String sAliasFrom, OmeaObjectId id) {
    builder.append(getSingleValue(sAliasFrom)
        ).append('=').append(getSingleValue((SimplePool.Id)id));
  }

  public void isEqual(SQLQueryBuilder builder, String sAliasFrom, String sAliasTo) {
    builder.append(getSingleValue(sAliasFrom)).append('=').append(getSingleValue(sAliasTo));
  }

  public void isOneOf(SQLQueryBuilder builder, String sAliasFrom, Collection coIds) {
    // Ids are split into "in" lists of at most 50, joined by "or" and wrapped in parentheses when
    // there are more than 50; e.g. 120 ids give "(A.k in (50 ids) or A.k in (50 ids) or A.k in (20
    // ids))". An empty collection appends nothing.
    boolean bWasComma = false, bWasTerm = false;
    int toBePrinted = 0;
    if (coIds.size() > 50) {
      builder.append('('); // with ORs
    }

    for (Iterator iterator = coIds.iterator(); iterator.hasNext(); ) {
      if (toBePrinted == 0) {
        if (bWasTerm) {
          builder.append(" or ");
        }
        bWasTerm = true;
        bWasComma = false;
        builder.append(getSingleValue(sAliasFrom)).append(" in (");
        toBePrinted = 50; // at most 50 ids in one 'in (ids)' list
      }
      if (bWasComma) {
        builder.append(", ");
      }
      bWasComma = true;
      builder.append(getSingleValue((SimplePool.Id)iterator.next()));
      // A full list of 50 is closed here, and the next id starts a new list.
      if (--toBePrinted == 0) {
        builder.append(')');
      }
    }
    // Closes the last list when it held fewer than 50 ids; after exactly 50 or 100 ids it is
    // already closed.
    if (toBePrinted > 0) {
      builder.append(')');
    }
    if (coIds.size() > 50) {
      builder.append(')');
    }
  }

  public void isNull(SQLQueryBuilder builder, String sAliasFrom) {
    builder.append(getSingleValue(sAliasFrom)
        ).append(" is null"
            );
  }

}
