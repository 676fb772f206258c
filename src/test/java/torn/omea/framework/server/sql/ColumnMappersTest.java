/*
 * Checks a table's key mapper and its reference mappers against an in-memory H2 database. Each
 * check builds a select with SQLQueryBuilder, lets a mapper append its condition, runs it and
 * reads the keys back as ids, or writes rows through the mappers' column and value fragments.
 * Fields are built per test instance, and open fills a fresh database before each test.
 */
package torn.omea.framework.server.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

public class ColumnMappersTest {

  /**
   * Both pools key by Integer, so ids built from the test's keys equal the ids read back, which
   * compare by pool and key.
   */
  private final SimplePool person = new SimplePool(Integer.class), city = new SimplePool(Integer.class);
  private final SQLSchema schema = new SQLSchema();
  /**
   * The handler turns the value read into the key unchanged.
   */
  private final SQLTable persons = schema.createTable(person, "person", "id", value -> value);
  private final SQLTable cities = schema.createTable(city, "city", "id", value -> value);
  private final SQLPrimaryKey key = persons.getKeyMapper();
  private final SQLReference ref = persons.createReference("city_id", "city", false);
  /**
   * Same column and slot as ref; the checks below expect it to give no insert fragments.
   */
  private final SQLReference phantom = persons.createPhantomReference("city_id", "city", false);
  private Connection connection;

  @Before
  public void open() throws SQLException {
    person.setReferencedPool("city", city);
    // An unnamed in-memory H2 database lives only as long as this connection, so close drops it.
    connection = DriverManager.getConnection("jdbc:h2:mem:");
    connection.createStatement().execute("create table city (id int primary key)");
    // person.id has no key constraint, so a row can hold a null id.
    connection.createStatement().execute("create table person (id int, city_id int)");
    for (int id = 1; id <= 3; id++)
      update("insert into city (id) values (?)", id);
    // person: city
    Integer[][] rows = { { 1, 1 }, { 2, 1 }, { 3, 2 }, { 4, null }, { 100, 3 }, { null, 3 } };
    // Persons 1 and 2 live in city 1, 3 in city 2, 4 in none, and 100 and a null-id person in city
    // 3.
    for (Integer[] row : rows)
      update("insert into person (id, city_id) values (?, ?)", (Object[]) row);
  }

  @After
  public void close() throws SQLException {
    connection.close();
  }

  private void update(String sql, Object... values) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        statement.setObject(i + 1, values[i]);
      statement.executeUpdate();
    }
  }

  /**
   * A null key stays null, matching what readValue gives for a null key column.
   */
  private List<Object> ids(SimplePool pool, Integer... keys) {
    List<Object> ids = new ArrayList<>();
    for (Integer key : keys)
      ids.add(key == null ? null : pool.getObjectId(key));
    return ids;
  }

  /** Selects the keys of the table's rows that match the condition, in key order. */
  private List<Object> select(SQLTable table, Consumer<SQLQueryBuilder> condition) throws SQLException {
    SQLQueryBuilder builder = new SQLQueryBuilder();
    builder.append("select ");
    builder.newSelect();
    // The key is the only column selected, so readValue starts each row at index 0.
    table.getKeyMapper().aliasColumns(builder);
    builder.append(" from ").append(table.getTableName()).append(' ').appendCurrentAlias().append(" where ");
    condition.accept(builder);
    // Orders by the key, the first column; as the expected lists show, a null key sorts first.
    builder.append(" order by 1");
    List<Object> ids = new ArrayList<>();
    for (Object[] row : builder.executeQuery(connection))
      ids.add(table.getKeyMapper().readValue(row, new Int()));
    return ids;
  }

  @Test
  public void keyColumnSelectsReadsAndWritesItsRows() throws SQLException {
    assertEquals(ids(person, 2), select(persons, b -> key.isEqual(b, b.getCurrentAlias(), person.getObjectId(2))));
    assertEquals(ids(person, (Integer) null), select(persons, b -> key.isNull(b, b.getCurrentAlias())));
    // Given as 3, 2, the ids come back as 2, 3 because of the ordering.
    assertEquals(ids(person, 2, 3), select(persons, b -> key.isOneOf(b, b.getCurrentAlias(), ids(person, 3, 2))));

    Integer[] fifty = new Integer[50], fiftyTwo = new Integer[52];
    for (int i = 0; i < 50; i++) {
      fifty[i] = i + 1;
      fiftyTwo[i] = i + 200;
    }
    // fiftyTwo holds 200 to 249, none existing, then 100 and 1, so its matches lie only past its
    // fiftieth entry.
    fiftyTwo[50] = 100;
    fiftyTwo[51] = 1;
    assertEquals(ids(person, 1, 2, 3, 4), select(persons, b -> key.isOneOf(b, b.getCurrentAlias(), ids(person, fifty))));
    assertEquals(ids(person, 1, 100), select(persons, b -> key.isOneOf(b, b.getCurrentAlias(), ids(person, fiftyTwo))));

    update("insert into person (" + key.columns() + ") values (" + key.values(person.getObjectId(7), null, null) + ")");
    // The update moves person 7 to key 8; the next select finds only 8.
    update("update person set " + key.columnsValues(person.getObjectId(8), null, null) + " where id = ?", 7);
    assertEquals(ids(person, 8), select(persons, b -> key.isEqual(b, b.getCurrentAlias(), person.getObjectId(8))));
  }

  @Test
  public void referenceColumnFollowsReadsAndWritesItsReference() throws SQLException {
    assertEquals(ids(person, 1, 2), select(persons, b -> {
      ref.openReference(b);
      cities.getKeyMapper().isEqual(b, b.getCurrentAlias(), city.getObjectId(1));
      ref.closeReference(b);
    }));
    // Person 3 points to city 2, and person 4's null city adds nothing.
    assertEquals(ids(city, 2), select(cities, b -> {
      ref.openReversedReference(b);
      key.isOneOf(b, b.getCurrentAlias(), ids(person, 3, 4));
      ref.closeReversedReference(b);
    }));
    // Only person 4 has a null city_id; the null-id row still has city 3.
    assertEquals(ids(person, 4), select(persons, ref::isNull));

    SQLQueryBuilder builder = new SQLQueryBuilder();
    builder.append("select ");
    builder.newSelect();
    key.aliasColumns(builder);
    ref.aliasColumns(builder);
    builder.append(" from person ").appendCurrentAlias().append(" where ");
    key.isEqual(builder, builder.getCurrentAlias(), person.getObjectId(3));
    Object[] row = builder.executeQuery(connection).get(0);
    Int index = new Int();
    assertEquals(Arrays.asList(person.getObjectId(3), city.getObjectId(2)),
        Arrays.asList(key.readValue(row, index), ref.readValue(row, index)));
    // Each readValue moves the shared index past what it read, one column each here.
    assertEquals(2, index.value);

    update("insert into person (" + key.columns() + ", " + ref.columns() + ") values ("
        + key.values(person.getObjectId(9), null, null) + ", " + ref.values(city.getObjectId(2), null, null) + ")");
    assertNull(phantom.columns());
    assertNull(phantom.values(city.getObjectId(2), null, null));
    // The phantom still gives an update fragment, moving person 3 to city 3.
    update("update person set " + phantom.columnsValues(city.getObjectId(3), null, null) + " where id = ?", 3);
    assertEquals(ids(person, null, 3, 100), select(persons, b -> {
      phantom.openReference(b);
      cities.getKeyMapper().isEqual(b, b.getCurrentAlias(), city.getObjectId(3));
      phantom.closeReference(b);
    }));
    // Only the newly inserted person 9 remains in city 2, since person 3 moved.
    assertEquals(ids(person, 9), select(persons, b -> {
      ref.openReference(b);
      cities.getKeyMapper().isEqual(b, b.getCurrentAlias(), city.getObjectId(2));
      ref.closeReference(b);
    }));
  }
}
