/*
 * Maps a reference column, whose target pool has simple single-column keys, into SQL fragments for
 * reading, updating and filtering. The column's value is read and written through the target
 * table's key mapper, which is found through the slot in the owning pool. Its columns() and
 * values() return null, so it gives no column name or value for an insert list, while
 * columnsValues still gives a "column=value" pair. openReference and closeReference, or the
 * reversed pair, must surround the nested condition: each opening switches the builder to a new
 * alias and leaves an exists clause open, and the matching closing call ends it.
 */
package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

/* package private */ class PhantomReferenceToSimpleTable implements SQLReference {
  /**
   * The SQL column holding the referenced key; slot names the reference in the owning pool.
   */
  private final String columnName;
  private final String slot;
  private final boolean partOfPrimaryKey;
  private SQLTable sqlTable;

  public boolean isPartOfPrimaryKey() {
    return partOfPrimaryKey;
  }

  public PhantomReferenceToSimpleTable(SQLTable sqlTable, String columnName, String slot, boolean partOfPrimaryKey) {
    this.sqlTable = sqlTable;
    this.columnName = columnName;
    this.slot = slot;
    this.partOfPrimaryKey = partOfPrimaryKey;
  }

  public void aliasColumns(SQLQueryBuilder builder) {
    builder.appendCommaIfNeeded().appendCurrentAlias().append('.').append(columnName);
    // The requested column is typed by the referenced pool's key class, so that pool must be a
    // SimplePool.
    builder.appendRequestedColumn(((SimplePool)sqlTable.getPool().getReferencedPool(slot)).getKeyClass());
  }

  public Object readValue(Object[] arrResult, Int iIdx) {
    // Delegates to the target key mapper, so it consumes the same result slots and advances iIdx
    // the same way.
    return (getTargetTable().getKeyMapper().readValue(arrResult, iIdx));
  }

  public String columns() {
    return (null); // do nothing
  }

  public String columnsValues(Object value, SQLTarget target, OmeaObjectId newId) {
    return (new StringBuffer()
        .append(columnName)
        .append('=')
        .append(((SimpleIdentityMapper)getTargetTable().getKeyMapper()).getSQLValue(value))
        .toString());
  }

  public void appendIsLike(SQLQueryBuilder builder, String sTemplate) {}

  public void executeAdditionalOperation(OmeaObject object) {}

  public String values(Object value, SQLTarget target, OmeaObjectId newId) {
    return (null); // do nothing
  }

  public SQLTable getTargetTable() {
    // Resolved from the owner on each call, not cached.
    return (sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot)));
  }

  public void isReferenced(SQLQueryBuilder builder, String sAliasFrom, String sAliasTo) {
    // Writes "from.column=to.keyColumn", e.g. "A.col=B.id" for aliases A and B.
    builder.append(sAliasFrom  // my alias
        ).append('.'
        ).append(columnName).append('='
        ).append(((SimpleIdentityMapper)getTargetTable().getKeyMapper()).getSingleValue(sAliasTo));
  }

  public void isNull(SQLQueryBuilder builder) {
    builder.appendCurrentAlias().append('.').append(columnName).append(" is null");
  }

  public void openReference(SQLQueryBuilder builder) {
    // After this call the current alias is the target's and the previous alias is the referencing
    // row's, which the join condition below relies on.
    builder.createAliasAndSwitchTo(this, sqlTable.getPool().getReferencedPool(slot));

    builder.indentToRight(
        ).append("exists (select ");

    builder.newSelect();
    SQLTable targetTable = sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot));
    targetTable.getKeyMapper()
    .aliasColumns(builder);

    builder.append(" from "
        ).append(targetTable
               .getTableName()).append(' '
        ).appendCurrentAlias(
        ).append(" where "
        );

    // With outer alias A and new alias B this gives "exists (select B.key from Target B where
    // A.col=B.key and ", and the caller's condition follows.
    isReferenced(builder, builder.getPreviousAlias(), builder.getCurrentAlias());

    builder.append(" and "
        );
  }

  public void closeReference(SQLQueryBuilder builder) {
    builder.destroyAliasAndSwitchToPrevious(this
        );

    builder.append(')' // close exists
        ).indentToLeft(
        );
  }

  /**
   * Reversed: the subquery ranges over this column's own table, and the outer alias stands for the
   * referenced row, so the join is current.col=previous.key.
   */
  public void openReversedReference(SQLQueryBuilder builder) {
    builder.createAliasAndSwitchTo(this, sqlTable.getPool().getReferencedPool(slot));

    builder.indentToRight(
        ).append("exists (select ");

    builder.newSelect();
    sqlTable.getKeyMapper()
    .aliasColumns(builder);

    builder.append(" from "
        ).append(sqlTable.getTableName()).append(' '
        ).appendCurrentAlias(
        ).append(" where "
        );

    isReferenced(builder, builder.getCurrentAlias(), builder.getPreviousAlias());

    builder.append(" and "
        );
  }

  public void closeReversedReference(SQLQueryBuilder builder) {
    builder.destroyAliasAndSwitchToPrevious(this
        );

    builder.append(')' // close exists
        ).indentToLeft(
        );
  }

}
