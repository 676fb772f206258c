/*
 * Maps a reference column, whose target pool has simple single-column keys, into SQL for
 * selecting, inserting, updating and filtering. Values are rendered and read through the target
 * table's key mapper, found through the slot in the owning pool. Filtering on the reference goes
 * through paired calls: openReference or openReversedReference opens an exists subquery under a
 * new alias and ends with a trailing " and ", so the caller appends its condition before the
 * matching close call restores the previous alias.
 */
package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

/** A reference column
    whose referenced table uses simple keys
*/
/* package private */ class ReferenceToSimpleTable implements SQLReference {
  /**
   * The SQL column storing the referenced key; slot names the reference in the owning pool.
   */
  private final String columnName;
  private final String slot;
  private final boolean partOfPrimaryKey;
  private SQLTable sqlTable;

  public boolean isPartOfPrimaryKey() {
    return partOfPrimaryKey;
  }

  public ReferenceToSimpleTable(SQLTable sqlTable, String columnName, String slot, boolean partOfPrimaryKey) {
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
    // Delegates to the target key mapper, which consumes one result slot and advances iIdx.
    return (getTargetTable().getKeyMapper().readValue(arrResult, iIdx));
  }

  public String columns() {
    // The column takes part in insert column lists under its own name.
    return (columnName);
  }

  public String columnsValues(Object value, SQLTarget target, OmeaObjectId newId) {
    // E.g. a referenced key 7 gives "col=7"; a null value gives "col=NULL".
    return (new StringBuffer()
        .append(columnName)
        .append('=')
        .append(((SimpleIdentityMapper)getTargetTable().getKeyMapper()).getSQLValue(value))
        .toString());
  }

  public void appendIsLike(SQLQueryBuilder builder, String sTemplate) {}

  public void executeAdditionalOperation(OmeaObject object) {}

  public String values(Object value, SQLTarget target, OmeaObjectId newId) {
    // The target key mapper renders the referenced id; newId is not passed on because the value is
    // an existing key.
    return (getTargetTable().getKeyMapper().values(value, target, null));
  }

  public SQLTable getTargetTable() {
    return (sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot)));
  }

  public void isReferenced(SQLQueryBuilder builder, String sAliasFrom, String sAliasTo) {
    // Writes "from.column=to.keyColumn", e.g. "A.col=B.id".
    builder.append(sAliasFrom  // my alias
        ).append('.'
        ).append(columnName).append('='
        ).append(((SimpleIdentityMapper)getTargetTable().getKeyMapper()).getSingleValue(sAliasTo));
  }

  public void isNull(SQLQueryBuilder builder) {
    builder.appendCurrentAlias().append('.').append(columnName).append(" is null");
  }

  public void openReference(SQLQueryBuilder builder) {
    // Switching alias first makes getPreviousAlias the referencing row and getCurrentAlias the
    // target, as the join condition below expects.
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

    // With outer alias A and new alias B: "exists (select B.key from Target B where A.col=B.key
    // and ".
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

  public void openReversedReference(SQLQueryBuilder builder) {
    // Reversed: the subquery ranges over this column's own table while the outer alias is the
    // referenced row, so the join becomes current.col=previous.key.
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
