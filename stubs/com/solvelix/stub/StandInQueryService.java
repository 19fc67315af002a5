/*
 * Stand-in for the remote SQL query service that ApiClient calls through the API gateway; it is
 * not that service. It serves the paths ApiClient sends with the JDK's HTTPS server, under the key
 * pair that javax.net.ssl.keyStore names, and runs their SQL on in-memory H2 databases, whose user
 * and password are all the sign-in it has. For the tests and the example only.
 */
package com.solvelix.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.solvelix.jdbc.dto.OsResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class StandInQueryService {

  private static final int PAGE_SIZE = 100;

  /** SQLState of a refused user or password. */
  private static final String INVALID_AUTHORIZATION = "28000";

  private final Map<String, Connection> sessions = Maps.newConcurrentMap();

  private final Map<String, Instance> instances = Maps.newConcurrentMap();

  private final ExecutorService runner = Executors.newCachedThreadPool();

  /** A statement started on a session, and its run in the background. */
  private static class Instance {

    private final Statement statement;

    private final Future<Boolean> run;

    Instance(Statement statement, Future<Boolean> run) {
      this.statement = statement;
      this.run = run;
    }
  }

  /** Serves on the loopback address at the port, or at a free one when it is 0. */
  public static HttpServer start(int port) throws IOException, NoSuchAlgorithmException {
    StandInQueryService service = new StandInQueryService();
    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/os/api/", service::handle);
    server.setExecutor(service.runner);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    System.out.println("stand-in query service on " + start(Integer.parseInt(args[0])).getAddress());
  }

  private void handle(HttpExchange exchange) throws IOException {
    JSONObject answer = new JSONObject();
    int code = HttpURLConnection.HTTP_OK;
    try {
      answer.put("data", answer(exchange));
      answer.put("errorCode", "success");
    } catch (Exception e) {
      Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
      if (cause instanceof SQLException
          && INVALID_AUTHORIZATION.equals(((SQLException) cause).getSQLState())) {
        code = HttpURLConnection.HTTP_BAD_REQUEST;
      }
      answer.put("errorCode", "error");
      answer.put("message", cause.getMessage());
    }
    byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Answers /os/api/{action}/{account}[/{session}[/{instance}]]. */
  private Object answer(HttpExchange exchange) throws Exception {
    URI uri = exchange.getRequestURI();
    String[] path = uri.getPath().split("/");
    String action = path[3];
    if ("connection".equals(action)) {
      String database = null;
      for (NameValuePair pair : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
        if ("dataBase".equals(pair.getName())) database = pair.getValue();
      }
      JSONObject info = JSON.parseObject(body(exchange));
      String url = "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1";
      String sessionId = UUID.randomUUID().toString();
      sessions.put(
          sessionId,
          DriverManager.getConnection(url, info.getString("user"), info.getString("password")));
      return new JSONObject().fluentPut("sessionId", sessionId);
    }
    Connection session = sessions.get(path[5]);
    if (session == null) throw new IllegalArgumentException("unknown session " + path[5]);
    if ("closeConnect".equals(action)) {
      sessions.remove(path[5]).close();
      return null;
    }
    if ("query".equals(action)) {
      String sql = JSON.parseObject(body(exchange)).getString("sql");
      Statement statement = session.createStatement();
      String instanceId = UUID.randomUUID().toString();
      instances.put(instanceId, new Instance(statement, runner.submit(() -> statement.execute(sql))));
      return OsResult.builder().instanceId(instanceId).type("async").build();
    }
    Instance instance = instances.get(path[6]);
    if (instance == null) throw new IllegalArgumentException("unknown instance " + path[6]);
    switch (action) {
      case "state":
        if (!instance.run.isDone()) return new JSONObject().fluentPut("state", "running");
        instance.run.get();
        return new JSONObject().fluentPut("state", "success");
      case "next":
        return next(path[6], instance);
      case "closeStatement":
        instances.remove(path[6]).statement.close();
        return null;
      default:
        throw new IllegalArgumentException("unknown path " + uri.getPath());
    }
  }

  /** The next page of at most PAGE_SIZE rows, with the columns and their Java class names. */
  private OsResult next(String instanceId, Instance instance) throws Exception {
    List<String> columns = Lists.newArrayList();
    List<String> columnType = Lists.newArrayList();
    List<Object[]> records = Lists.newArrayList();
    if (instance.run.get()) {
      ResultSet resultSet = instance.statement.getResultSet();
      ResultSetMetaData meta = resultSet.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        columns.add(meta.getColumnLabel(i));
        columnType.add(meta.getColumnClassName(i));
      }
      while (records.size() < PAGE_SIZE && resultSet.next()) {
        Object[] record = new Object[columns.size()];
        for (int i = 0; i < record.length; i++) {
          record[i] = resultSet.getObject(i + 1);
        }
        records.add(record);
      }
    }
    return OsResult.builder()
        .instanceId(instanceId)
        .type("async")
        .columns(columns)
        .columnType(columnType)
        .records(records)
        .build();
  }

  private static String body(HttpExchange exchange) throws IOException {
    return new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
  }
}
