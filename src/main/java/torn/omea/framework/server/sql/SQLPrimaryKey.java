package torn.omea.framework.server.sql;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

/**
 The columns that name the rows of a table.
@see SQLTable#getKeyMapper
*/

public interface SQLPrimaryKey {

  public void aliasColumns(SQLQueryBuilder builder);

  /**
   Read the id from the row at <code>iIdx</code> and move it past the columns read.
  */

  public Object readValue(Object[] arrResult, Int iIdx);

  /**
   * Gives the column = value text for an update's set clause.
   */
  public String columnsValues(Object value, SQLTarget target, OmeaObjectId newId);

  public void appendIsLike(SQLQueryBuilder builder, String sTemplate);

  public void executeAdditionalOperation(OmeaObject object);

  public String getSingleValue(String sAlias);

  public String columns();

  /**
   * Gives the value text that matches columns(), in the same order, for an insert.
   */
  public String values(Object value, SQLTarget target, OmeaObjectId newId);

  public void isEqual(SQLQueryBuilder builder, String sAliasFrom, OmeaObjectId id);

  public void isEqual(SQLQueryBuilder builder, String sAliasFrom, String sAliasTo);

  /**
   * Writes a condition that holds when the key is one of coIds, in any order.
   */
  public void isOneOf(SQLQueryBuilder builder, String sAliasFrom, Collection coIds);

  /**
   * Writes a condition that holds where the key column is null.
   */
  public void isNull(SQLQueryBuilder builder, String sAliasFrom);
}
