/*
 * Tests Utils' static helpers without a server: URL parsing, reshaping listing records into JDBC
 * metadata rows, value conversion by Java class name, name conversion and checkResult's error
 * text. records() runs fastjson on a records array, so nested objects reach Utils as fastjson
 * parses them.
 */
package com.solvelix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.solvelix.jdbc.dto.OsResult;
import com.solvelix.jdbc.dto.ResultDTO;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

public class UtilsTest {

  /**
   * Host db.example, port 9030, database sales and two settings in the query string.
   */
  private static final String URL =
      "jdbc:solvelix://db.example:9030/sales?readTimeOut=5000&allowFullScan=true";

  /** Records as fastjson parses them from the service's answer. */
  private static OsResult records(String json) {
    return JSON.parseObject("{\"records\":" + json + "}", OsResult.class);
  }

  @Test
  public void readsSettingsFromUrl() {
    assertEquals("sales", Utils.getDB(URL));
    assertEquals("db.example", Utils.getHost(URL));
    assertEquals("db.example:9030", Utils.getAuthority(URL));
    assertEquals(9030, Utils.getPort(URL));
    assertEquals(Utils.DEFAULT_PORT, Utils.getPort("jdbc:solvelix://db.example/sales"));
    Properties properties = Utils.getURLProperties(URL);
    assertEquals("5000", properties.getProperty(Utils.READ_TIME_OUT));
    assertEquals("true", properties.getProperty(Utils.ALLOW_FULL_SCAN));
  }

  @Test
  public void convertsTableResult() {
    // A listing record: table name, type, three blank fields and an object naming the schema.
    OsResult tables =
        records("[[\"orders\",\"TABLE\",\"\",\"\",\"\",{\"schemaName\":\"s1\"}]]");
    // The catalog comes from the argument, the schema from schemaName.
    OsResult result = Utils.convertTableResult(tables, "cat", "%");
    assertEquals(
        Lists.newArrayList("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"),
        result.getColumns().subList(0, 5));
    Object[] row = result.getRecords().get(0);
    // Each converted row has exactly one value per column.
    assertEquals(result.getColumns().size(), row.length);
    assertArrayEquals(
        new Object[] {"cat", "s1", "orders", "TABLE", ""},
        new Object[] {row[0], row[1], row[2], row[3], row[4]});
    // With an empty schema pattern the schema column is blank and the table name is qualified as
    // s1.orders.
    row = Utils.convertTableResult(tables, "cat", "").getRecords().get(0);
    assertArrayEquals(new Object[] {"", "s1.orders"}, new Object[] {row[1], row[2]});
  }

  @Test
  public void convertsSchemaResult() {
    OsResult result = Utils.convertSchemaResult(records("[[\"s1\"]]"), "cat");
    assertEquals("TABLE_SCHEM", result.getColumns().get(0));
    // A schema row carries the schema first, then the catalog.
    assertArrayEquals(new Object[] {"s1", "cat"}, result.getRecords().get(0));
  }

  @Test
  public void convertsColumnResult() {
    OsResult columns = records("[[\"t.amount\",\"\",\"\",\"\",\"\",{\"type\":\"int\"}]]");
    // The record's name t.amount loses its table prefix, and its type int maps to Types.INTEGER
    // beside the raw type name.
    OsResult result = Utils.convertColumnResult(columns, "cat", "s1", "t");
    Object[] row = result.getRecords().get(0);
    assertEquals(result.getColumns().size(), row.length);
    assertArrayEquals(
        new Object[] {"cat", "s1", "t", "amount", Types.INTEGER, "int"},
        new Object[] {row[0], row[1], row[2], row[3], row[4], row[5]});
  }

  @Test
  public void evaluatesValuesByType() throws SQLException {
    assertEquals("5", Utils.evaluate("java.lang.String", 5));
    assertEquals(7, Utils.evaluate("java.lang.Integer", "7"));
    assertEquals(2.5, Utils.evaluate("java.lang.Double", "2.5"));
    // A Varchar value arrives as a JSON object, and evaluate returns its value field.
    assertEquals("abc", Utils.evaluate("com.aliyun.odps.data.Varchar", "{\"value\":\"abc\"}"));
    assertEquals(3L, Utils.evaluate("java.lang.Long", 3L));
    assertNull(Utils.evaluate("java.lang.Integer", null));
    assertEquals(Types.INTEGER, Utils.getJdbcType("integer"));
    assertEquals(Types.DATE, Utils.getJdbcType("date"));
    assertEquals(Types.VARCHAR, Utils.getJdbcType("string"));
  }

  @Test
  public void convertsNames() {
    // Only the first dotted part is dropped: t.a.b becomes a.b.
    assertEquals("a.b", Utils.convertColumnName("t.a.b"));
    assertEquals("c", Utils.convertColumnName("c"));
    // The alias keeps the table part, joining with an underscore: t.c becomes t_c.
    assertEquals("t_c", Utils.convertColumnNameAlias("t.c"));
    // In ord%_ the % takes er and the _ takes s, so the regex matches orders.
    assertTrue("orders".matches(Utils.convertLikeToRegex("ord%_")));
  }

  @Test
  public void checkResultThrowsOnError() throws SQLException {
    assertTrue(Utils.checkResult(new ResultDTO<>("success", null), "connect"));
    SQLException e =
        assertThrows(
            SQLException.class,
            () -> Utils.checkResult(new ResultDTO<>("error", "denied"), "connect"));
    // The message is the action, then " error: ", then the service's message.
    assertEquals("connect error: denied", e.getMessage());
  }
}
