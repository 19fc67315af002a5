package com.solvelix.jdbc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvelix.jdbc.dto.OsResult;
import com.solvelix.jdbc.dto.ResultDTO;
import com.google.common.collect.Lists;

import java.net.URI;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Utils {
  /** 全局 api 前缀 */
  private static final String CONTROLLER_PREFIX = "/os/api";

  private static final String JDBC_PREFIX = "jdbc:";

  static final String URL_PREFIX = "jdbc:solvelix://";

  static final String CONNECTION_PATH_PREFIX = "/connection";

  static final String CLOSE_SESSION_PATH_PREFIX = "/closeConnect";

  static final String QUERY_PATH_PREFIX = "/query";

  static final String STATE_PATH_PREFIX = "/state";

  static final String NEXT_PATH_PREFIX = "/next";

  static final String CLOSE_STATEMENT_PATH_PREFIX = "/closeStatement";

  public static final String USERNAME_KEY = "user";

  public static final String PASSWORD_KEY = "password";

  public static final String ACCOUNT_KEY = "user_id";

  public static final String DATABASE_KEY = "database";

  public static final String SESSION_ID_KEY = "sessionId";

  public static final String CATALOG_KEY = "catalog";

  public static final String ALLOW_FULL_SCAN = "allowFullScan";

  /**
   * Connection property holding the read timeout, parsed as a long by ApiClient.
   */
  public static final String READ_TIME_OUT = "readTimeOut";

  public static final int DEFAULT_PORT = 80;

  /**
   * Ten names, matched position for position by TABLE_RESULT_TYPES and by the ten values built per
   * row in convertTableResult.
   */
  private static final List<String> TABLE_RESULT_FIELDS =
      Lists.newArrayList(
          "TABLE_CAT",
          "TABLE_SCHEM",
          "TABLE_NAME",
          "TABLE_TYPE",
          "REMARKS",
          "TYPE_CAT",
          "TYPE_SCHEM",
          "TYPE_NAME",
          "SELF_REFERENCING_COL_NAME",
          "REF_GENERATION");

  private static final List<String> TABLE_RESULT_TYPES =
      Lists.newArrayList(
          "String",
          "String",
          "String",
          "String",
          "String",
          "String",
          "String",
          "String",
          "String",
          "String");

  /**
   * Twenty-four names; COLUMN_RESULT_TYPES and each row built in convertColumnResult keep the same
   * order and length.
   */
  private static final List<String> COLUMN_RESULT_FIELDS =
      Lists.newArrayList(
          "TABLE_CAT",
          "TABLE_SCHEM",
          "TABLE_NAME",
          "COLUMN_NAME",
          "DATA_TYPE",
          "TYPE_NAME",
          "COLUMN_SIZE",
          "BUFFER_LENGTH",
          "DECIMAL_DIGITS",
          "NUM_PREC_RADIX",
          "NULLABLE",
          "REMARKS",
          "COLUMN_DEF",
          "SQL_DATA_TYPE",
          "SQL_DATETIME_SUB",
          "CHAR_OCTET_LENGTH",
          "ORDINAL_POSITION",
          "IS_NULLABLE",
          "SCOPE_CATALOG",
          "SCOPE_SCHEMA",
          "SCOPE_TABLE",
          "SOURCE_DATA_TYPE",
          "IS_AUTOINCREMENT",
          "IS_GENERATEDCOLUMN");

  private static final List<String> COLUMN_RESULT_TYPES =
      Lists.newArrayList(
          "String",
          "String",
          "String",
          "String",
          "int",
          "String",
          "int",
          "String",
          "int",
          "int",
          "int",
          "String",
          "String",
          "int",
          "int",
          "int",
          "int",
          "String",
          "String",
          "String",
          "String",
          "short",
          "String",
          "String");

  /**
   * Key read from the JSON properties object found at index 5 of a server table row.
   */
  private static final String TABLE_RESULT_PROPERTIES_SCHEMA_KEY = "schemaName";

  private static final String TABLE_NAME_PATH_SPLIT = ".";

  private static URI getURI(String url) {
    String cleanURI = url.substring(Utils.JDBC_PREFIX.length());
    return URI.create(cleanURI);
  }

  public static String getHost(String url) {
    return getURI(url).getHost();
  }

  /**
   * E.g. path "/sales" gives "sales"; an empty path gives an empty string because
   * StringUtils.substring clamps the index.
   */
  public static String getDB(String url) {
    String path = getURI(url).getPath();
    return StringUtils.substring(path, 1);
  }

  public static String getAuthority(String url) {
    return getURI(url).getAuthority();
  }

  /**
   * Prefixes /os/api and adds a slash before each segment that lacks one, e.g. ("/state", "a1",
   * "s9", "i3") gives /os/api/state/a1/s9/i3; a null segment throws NullPointerException and an
   * empty one StringIndexOutOfBoundsException.
   */
  public static String buildPath(String... subPath) {
    StringBuilder path = new StringBuilder(Utils.CONTROLLER_PREFIX);

    for (String sub : subPath) {
      if (sub.charAt(0) != '/') {
        path.append('/');
      }
      path.append(sub);
    }
    return path.toString();
  }

  public static Object getPort(String url) {
    // URI reports -1 when the URL has no port, and that case is replaced by 80.
    return getURI(url).getPort() == -1 ? Utils.DEFAULT_PORT : getURI(url).getPort();
  }

  /**
   * Matching is exact and case-sensitive; every other type name maps to VARCHAR.
   */
  public static int getJdbcType(String type) {
    switch (type) {
      case "integer":
      case "int":
        return Types.INTEGER;
      case "date":
        return Types.DATE;
      default:
        return Types.VARCHAR;
    }
  }

  /**
   * Converts by Java class name through the value's string form; non-numeric text for Integer or
   * Double throws NumberFormatException, and unlisted types pass through unchanged.
   */
  public static Object evaluate(String type, Object value) throws SQLException {
    if (value == null) return value;
    switch (type) {
      case "java.lang.String":
        return String.valueOf(value);
      case "java.lang.Integer":
        return Integer.valueOf(String.valueOf(value));
      case "java.lang.Double":
        return Double.valueOf(String.valueOf(value));
      case "com.aliyun.odps.data.Varchar":
        // The value's text is parsed as a JSON object and only its "value" entry is returned.
        return JSON.parseObject(String.valueOf(value), Map.class).get("value");
      default:
        return value;
    }
  }

  /**
   * Returns true only on success; otherwise throws with the action prefixed, e.g. "execute error:
   * " followed by the result message.
   */
  public static <T> boolean checkResult(ResultDTO<T> result, String action) throws SQLException {
    if (!result.isSuccess()) {
      throw new SQLException(action + " error: " + result.getMessage());
    }
    return true;
  }

  public static Properties getURLProperties(String uiUrl) {
    Properties properties = new Properties();
    URI uri = getURI(uiUrl);
    // Reads only the query part, e.g. ?readTimeOut=60000&allowFullScan=true yields those two
    // properties; a repeated name keeps its last value.
    List<NameValuePair> parameters = URLEncodedUtils.parse(uri, Charset.forName("UTF-8"));
    for (NameValuePair pair : parameters) {
      properties.put(pair.getName(), pair.getValue());
    }
    return properties;
  }

  /**
   * from "TABLE_NAME | TABLE_TYPE | TABLE_COMMENT | cycle | properties |" to "TABLE_CAT |
   * TABLE_SCHEM | TABLE_NAME | TABLE_TYPE | REMARKS | TYPE_CAT | TYPE_SCHEM | TYPE_NAME |
   * SELF_REFERENCING_COL_NAME|REF_GENERATION|"
   */
  public static OsResult convertTableResult(
      OsResult osResult, String catalog, String schemaPattern) {
    // Each server row supplies the name from index 0, the type from index 1 and the schema from
    // the properties object at index 5; the catalog argument fills TABLE_CAT and the last six
    // columns stay blank.
    List<Object[]> records = Lists.newArrayList();
    for (Object[] record : osResult.getRecords()) {
      String schema = getSchemaFromTableResult(record[5]);
      Object[] objects =
          Lists.newArrayList(
                  catalog, schema, record[0], record[1], "", "", "", "", "", "")
              .toArray();
      // Only an empty-string pattern, not null, merges schema into the name, e.g. schema s and
      // table t become TABLE_NAME "s.t" with an empty TABLE_SCHEM.
      if ("".equals(schemaPattern)) {
        convertTableResultRecords(objects);
      }
      records.add(objects);
    }
    return OsResult.builder()
        .columns(Utils.TABLE_RESULT_FIELDS)
        .columnType(Utils.TABLE_RESULT_TYPES)
        .records(records)
        .type("sync")
        .build();
  }

  private static void convertTableResultRecords(Object[] objects) {
    // The end index is exclusive, so only indexes 1 and 2 (schema and table name) are joined by a
    // dot.
    objects[2] = StringUtils.join(objects, TABLE_NAME_PATH_SPLIT, 1, 3);
    objects[1] = "";
  }

  /**
   * Any value that is not a JSONObject, including null, gives an empty string; a JSONObject
   * without schemaName gives null.
   */
  private static String getSchemaFromTableResult(Object properties) {
    if (properties instanceof JSONObject) {
      return (String) ((JSONObject) properties).get(TABLE_RESULT_PROPERTIES_SCHEMA_KEY);
    }
    return "";
  }

  /** from TABLE_SCH to TABLE_SCHEM | TABLE_CATALOG */
  public static OsResult convertSchemaResult(OsResult osResult, String catalog) {
    List<Object[]> records = Lists.newArrayList();
    for (Object[] record : osResult.getRecords()) {
      // The first server column becomes TABLE_SCHEM, followed by the given catalog.
      Object[] objects = Lists.newArrayList(record[0], catalog).toArray();
      records.add(objects);
    }
    return OsResult.builder()
        .columns(Lists.newArrayList("TABLE_SCHEM", "TABLE_CATALOG"))
        .columnType(Lists.newArrayList("string", "string"))
        .records(records)
        .type("sync")
        .build();
  }

  public static OsResult convertColumnResult(
      OsResult osResult, String catalog, String schema, String table) {
    // Copies of the static lists, so the returned result does not share them.
    List<String> columns = Lists.newArrayList(COLUMN_RESULT_FIELDS);
    List<String> columnTypes = Lists.newArrayList(COLUMN_RESULT_TYPES);
    List<Object[]> records = Lists.newArrayList();
    for (Object[] record : osResult.getRecords()) {
      // record[0] must be a String and record[5] a JSONObject with a "type" entry, or the casts
      // throw ClassCastException; DATA_TYPE comes from getJdbcType, TYPE_NAME keeps the raw type
      // text, and the remaining sizes and flags are zero or empty.
      Object[] objects =
          Lists.newArrayList(
                  catalog,
                  schema,
                  table,
                  convertColumnName((String) record[0]),
                  getJdbcType((String) ((JSONObject) record[5]).get("type")),
                  ((JSONObject) record[5]).get("type"),
                  0,
                  "",
                  0,
                  0,
                  0,
                  "",
                  "",
                  0,
                  0,
                  0,
                  0,
                  "",
                  "",
                  "",
                  "",
                  0,
                  "",
                  "")
              .toArray();
      records.add(objects);
    }
    return OsResult.builder()
        .columns(columns)
        .columnType(columnTypes)
        .records(records)
        .type("sync")
        .build();
  }

  public static String convertColumnName(String columnName) {
    // Drops the first dot-separated part, e.g. "t.a.b" becomes "a.b"; a name without a dot is
    // returned unchanged.
    String[] split = columnName.split("\\.");
    if (split.length == 1) return split[0];
    StringBuilder name = new StringBuilder();
    for (int i = 1; i < split.length; i++) {
      name.append(split[i]).append(".");
    }
    // Removes the dot appended after the final part.
    name.deleteCharAt(name.length() - 1);
    return name.toString();
  }

  public static String convertColumnNameAlias(String columnName) {
    // E.g. "t.c" becomes "t_c"; replaceAll takes a regex, hence the escaped dot.
    return columnName.replaceAll("\\.", "_");
  }

  public static String convertLikeToRegex(String like) {
    // Quotes the whole pattern, then reopens the quote around each wildcard: "a%b_" becomes
    // \Qa\E.*\Qb\E.\Q\E, matching "a", any text, "b", then exactly one character.
    return Pattern.quote(like).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
  }
}
