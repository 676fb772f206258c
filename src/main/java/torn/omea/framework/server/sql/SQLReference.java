package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

/**
 A column that refers to a row of another table.
@see SQLTable#createReference
*/

public interface SQLReference {

  public boolean isPartOfPrimaryKey();

  public void aliasColumns(SQLQueryBuilder builder);

  public Object readValue(Object[] arrResult, Int iIdx);

  /**
   The column for an insert, or <code>null</code> when it takes no part in one.
  */

  public String columns();

  public String columnsValues(Object value, SQLTarget target, OmeaObjectId newId);

  public void appendIsLike(SQLQueryBuilder builder, String sTemplate);

  public void executeAdditionalOperation(OmeaObject object);

  public String values(Object value, SQLTarget target, OmeaObjectId newId);

  /**
   * The table of the rows this column refers to.
   */
  public SQLTable getTargetTable();

  public void isReferenced(SQLQueryBuilder builder, String sAliasFrom, String sAliasTo);

  /**
   * Writes a condition that holds where the referring column is null.
   */
  public void isNull(SQLQueryBuilder builder);

  /**
   * Opens a subquery on the target table. Conditions on it use the current alias, and then
   * closeReference must follow.
   */
  public void openReference(SQLQueryBuilder builder);

  public void closeReference(SQLQueryBuilder builder);

  /**
   * Reversed: the outer query is on the target table and the subquery is on the referring one.
   */
  public void openReversedReference(SQLQueryBuilder builder);

  public void closeReversedReference(SQLQueryBuilder builder);
}
