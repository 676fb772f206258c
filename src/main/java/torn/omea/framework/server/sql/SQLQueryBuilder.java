package torn.omea.framework.server.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import torn.omea.framework.core.OmeaPool;

/**
 Builds the text of a select and runs it. The query's own table has the first
alias; each reference followed into a subquery pushes an alias of its own.
*/

public class SQLQueryBuilder {

  private final StringBuilder text = new StringBuilder();
  /** The current alias first. */
  private final LinkedList<String> aliases = new LinkedList<>();
  /**
   * This count only grows, so every alias in one builder is distinct, even after some are removed.
   */
  private int aliasCount = 0;
  private int depth = 0;
  /**
   * True once a column has been written since the last newSelect.
   */
  private boolean commaNeeded = false;
  /** The classes of the outermost select's columns, in order. */
  private final List<Class> requestedColumns = new ArrayList<>();

  public SQLQueryBuilder() {
    // The query's own table gets t0, and each later alias takes the next number: t1, t2 and so on.
    aliases.addFirst("t" + aliasCount++);
  }

  public SQLQueryBuilder append(String s) {
    text.append(s);
    return (this);
  }

  public SQLQueryBuilder append(char c) {
    text.append(c);
    return (this);
  }

  public SQLQueryBuilder appendCurrentAlias() {
    return (append(getCurrentAlias()));
  }

  public String getCurrentAlias() {
    return (aliases.getFirst());
  }

  public String getPreviousAlias() {
    // This needs at least one subquery alias pushed, or get(1) throws IndexOutOfBoundsException.
    return (aliases.get(1));
  }

  /**
   * Pushes a fresh alias. It must be paired with destroyAliasAndSwitchToPrevious when the subquery
   * ends.
   */
  public void createAliasAndSwitchTo(SQLReference reference, OmeaPool pool) {
    aliases.addFirst("t" + aliasCount++);
  }

  public void destroyAliasAndSwitchToPrevious(SQLReference reference) {
    // Pops the current alias; popping the last one leaves getCurrentAlias throwing
    // NoSuchElementException.
    aliases.removeFirst();
  }

  public SQLQueryBuilder indentToRight() {
    // Each depth level indents the next lines by two spaces; pair this with indentToLeft.
    depth++;
    return (newLine());
  }

  public SQLQueryBuilder indentToLeft() {
    depth--;
    return (newLine());
  }

  private SQLQueryBuilder newLine() {
    text.append('\n');
    for (int i = 0; i < depth; i++)
      text.append("  ");
    return (this);
  }

  /**
   Start a select list: its first column gets no comma.
  */

  public void newSelect() {
    // Only the comma flag is reset; columns already recorded stay.
    commaNeeded = false;
  }

  public SQLQueryBuilder appendCommaIfNeeded() {
    // The first call after newSelect writes no comma, and every later call writes one.
    if (commaNeeded)
      text.append(", ");
    commaNeeded = true;
    return (this);
  }

  /**
   Record the class a column of the select is fetched as; a subquery's columns are not fetched.
  */

  public void appendRequestedColumn(Class columnClass) {
    // Only the outermost select, which holds just the first alias, adds fetched columns.
    if (aliases.size() == 1)
      requestedColumns.add(columnClass);
  }

  public String toString() {
    return (text.toString());
  }

  /**
   Run the select and give back each row, its columns fetched as their requested classes.
  */

  public List<Object[]> executeQuery(Connection connection) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    // try-with-resources closes the result set and then the statement, even when reading fails.
    try (Statement statement = connection.createStatement();
         ResultSet resultSet = statement.executeQuery(toString())) {
      while (resultSet.next()) {
        // Each row has one entry per requested column; any further result columns are not read.
        Object[] row = new Object[requestedColumns.size()];
        for (int i = 0; i < row.length; i++)
          row[i] = resultSet.getObject(i + 1, requestedColumns.get(i));
        rows.add(row);
      }
    }
    return (rows);
  }
}
