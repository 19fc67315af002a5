package com.solvelix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.solvelix.jdbc.dto.OsInstance;
import com.solvelix.jdbc.dto.OsResult;
import com.solvelix.stub.StandInQueryService;
import com.sun.net.httpserver.HttpServer;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApiClientTest {

  private static HttpServer server;

  @BeforeClass
  public static void startStandIn() throws Exception {
    // Port 0 asks for a free port; client() reads the real one back from the server address.
    server = StandInQueryService.start(0);
  }

  @AfterClass
  public static void stopStandIn() {
    server.stop(0);
  }

  private static ApiClient client(String database, String password) {
    Properties info = new Properties();
    info.setProperty(Utils.USERNAME_KEY, "sa");
    info.setProperty(Utils.PASSWORD_KEY, password);
    String url = "jdbc:solvelix://127.0.0.1:" + server.getAddress().getPort() + "/" + database;
    return new ApiClient(url, info);
  }

  @Test
  public void closedSessionRefusesSql() throws Exception {
    ApiClient client = client("sessions", "secret");
    assertNotNull(client.connect().getData().getSessionId());
    client.closeSession();
    SQLException e =
        assertThrows(SQLException.class, () -> client.execute(new OsInstance("SELECT 1")));
    assertTrue(e.getMessage(), e.getMessage().startsWith("execute error: unknown session"));
  }

  @Test
  public void pagesQueryResults() throws Exception {
    ApiClient client = client("query", "secret");
    client.connect();
    for (String sql :
        Lists.newArrayList(
            "CREATE TABLE t(id BIGINT)", "INSERT INTO t SELECT X FROM SYSTEM_RANGE(1, 150)")) {
      client.execute(new OsInstance(sql));
      Example.awaitSuccess(client);
      // CREATE and INSERT produce no result set, so their first page is empty.
      assertTrue(client.next().getData().getRecords().isEmpty());
      client.closeStatement();
    }
    client.execute(new OsInstance("SELECT id FROM t ORDER BY id"));
    Example.awaitSuccess(client);
    List<Integer> pageSizes = Lists.newArrayList();
    List<Long> ids = Lists.newArrayList();
    OsResult page = client.next().getData();
    // H2 upper-cases the unquoted column name, and the type is the Java class of BIGINT.
    assertEquals(Lists.newArrayList("ID"), page.getColumns());
    assertEquals(Lists.newArrayList("java.lang.Long"), page.getColumnType());
    for (; !page.getRecords().isEmpty(); page = client.next().getData()) {
      pageSizes.add(page.getRecords().size());
      for (Object[] record : page.getRecords()) {
        // Going through Number keeps the check independent of which numeric class the decoded id
        // has.
        ids.add(((Number) record[0]).longValue());
      }
    }
    // 150 rows in pages of at most 100 give 100 then 50, and the empty third page ends the loop.
    assertEquals(Lists.newArrayList(100, 50), pageSizes);
    for (int i = 0; i < ids.size(); i++) {
      assertEquals(i + 1, (long) ids.get(i));
    }
    client.closeStatement();
    client.execute(new OsInstance("SELECT 'Z\u00fcrich'"));
    Example.awaitSuccess(client);
    assertEquals("Z\u00fcrich", client.next().getData().getRecords().get(0)[0]);
    client.closeStatement();
    SQLException e = assertThrows(SQLException.class, client::next);
    // After closeStatement the instance id is gone, so next fails.
    assertTrue(e.getMessage(), e.getMessage().startsWith("next error: unknown instance"));
  }

  @Test
  public void reportsRefusedSignInAndBadSql() throws Exception {
    ApiClient client = client("errors", "secret");
    // This first connect creates the in-memory database with sa/secret; a wrong password is
    // refused only once it exists.
    client.connect();
    SQLException e = assertThrows(SQLException.class, client("errors", "wrong")::connect);
    assertEquals(
        "connect error, check your network or does the URL match the username and password",
        e.getMessage());
    client.execute(new OsInstance("SELEC 1"));
    // The typo fails in the background run, so the error surfaces from the state poll, not from
    // execute.
    e = assertThrows(SQLException.class, () -> Example.awaitSuccess(client));
    assertTrue(e.getMessage(), e.getMessage().startsWith("state error: Syntax error"));
  }
}
