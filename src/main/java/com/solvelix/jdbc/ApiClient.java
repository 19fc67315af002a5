/*
 * Implements the driver's client over HTTPS through the Alibaba Cloud API gateway SDK, which signs
 * each request with the user name and password given as app key and secret. Calls must follow a
 * fixed order. connect() stores the session id, and execute() stores the instance id of the
 * submitted query. state(), next() and closeStatement() address that instance through a path of
 * account, session and instance ids, while closeSession() needs only the session. Every method
 * builds its path with Utils.buildPath, sends synchronously, decodes the JSON reply in buildResult
 * and turns an unsuccessful ResultDTO into an SQLException through Utils.checkResult.
 */
package com.solvelix.jdbc;

import com.alibaba.cloudapi.sdk.client.ApacheHttpClient;
import com.alibaba.cloudapi.sdk.enums.HttpMethod;
import com.alibaba.cloudapi.sdk.enums.Scheme;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.cloudapi.sdk.model.HttpClientBuilderParams;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.solvelix.jdbc.dto.OsInstance;
import com.solvelix.jdbc.dto.OsResult;
import com.solvelix.jdbc.dto.OsSession;
import com.solvelix.jdbc.dto.OsState;
import com.solvelix.jdbc.dto.ResultDTO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient extends ApacheHttpClient implements Client {

  private static final int HTTP_SUCCESS_CODE = 200;

  /**
   * Status that buildResult reports as a network or credential mismatch instead of passing the
   * response body on.
   */
  private static final int HTTP_CONNECTION_ERROR_CODE = 400;

  private static final String ERROR_CODE_KEY = "errorCode";

  private static final String DATA_KEY = "data";

  private static final String SUCCESS_CODE = "success";

  public static final int READ_TIME_OUT = 30000;

  private static final Logger logger = LoggerFactory.getLogger(ApiClient.class);

  private static final String SET_CURRENT_DB = "SELECT CURRENT_DATABASE()";

  private String url;

  private String database;

  private String accountId;

  /**
   * Text copy of every connection property; connect() sends this whole map as its JSON body.
   */
  private Map<String, String> properties;

  /**
   * Set by connect() and used as a path segment by every later call; null until connect() has
   * succeeded.
   */
  private String sessionId;

  /**
   * Overwritten by each successful execute(), so state(), next() and closeStatement() act on the
   * most recent query.
   */
  private String instanceId;

  ApiClient(String url, Properties info) {
    this.url = url;
    this.database = Utils.getDB(url);
    this.accountId = info.getProperty(Utils.USERNAME_KEY);
    HttpClientBuilderParams params = new HttpClientBuilderParams();
    params.setAppKey(info.getProperty(Utils.USERNAME_KEY));
    params.setAppSecret(info.getProperty(Utils.PASSWORD_KEY));
    // config the url here
    params.setHost(Utils.getAuthority(url));
    params.setScheme(Scheme.HTTPS);

    this.properties = Maps.newHashMap();
    // Each key and value goes through String.valueOf, so non-string entries are kept in text form.
    for (Map.Entry<Object, Object> entry : info.entrySet()) {
      this.properties.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
    }
    // Optional; the value must parse as a long or the constructor throws NumberFormatException,
    // and when absent no timeout is set here.
    if (info.getProperty(Utils.READ_TIME_OUT) != null) {
      params.setReadTimeout(Long.parseLong(info.getProperty(Utils.READ_TIME_OUT)));
    }
    // init comes last so host, scheme, key, secret and timeout are all set before the SDK client
    // is built from them.
    super.init(params);
  }

  @Override
  public ResultDTO<OsSession> connect() throws SQLException {
    Map<String, String> params = Maps.newHashMap();
    // The database from the URL path goes as a query parameter, while the properties form the
    // body.
    params.put("dataBase", database);

    String path = Utils.buildPath(Utils.CONNECTION_PATH_PREFIX, this.accountId);
    logger.info("connect: " + path);
    ApiRequest request = buildApiRequest(path, properties, params);
    ApiResponse apiResponse = sendSyncRequest(request);
    logger.info("connect response: ");
    ResultDTO<OsSession> result = buildResult(OsSession.class, apiResponse);
    Utils.checkResult(result, "connect");
    // A response whose data is null fails here with NullPointerException before any session id is
    // stored.
    sessionId = result.getData().getSessionId();

    return result;
  }

  @Override
  public void closeSession() throws SQLException {
    // Path is /os/api/closeConnect/{account}/{session}, sent as a bodyless GET.
    String path = Utils.buildPath(Utils.CLOSE_SESSION_PATH_PREFIX, this.accountId, this.sessionId);
    logger.info("close session: " + path);
    ApiRequest request = buildApiRequest(path);
    ApiResponse apiResponse = sendSyncRequest(request);
    logger.info("close session response: ");
    ResultDTO<Void> result = buildResult(Void.class, apiResponse);
    Utils.checkResult(result, "close session");
  }

  @Override
  public ResultDTO<OsResult> execute(OsInstance osInstance) throws SQLException {
    if (SET_CURRENT_DB.equalsIgnoreCase(osInstance.getSql())) {
      OsResult.builder()
          .columns(Lists.newArrayList("TABLE_CATALOG", "TABLE_SCHEM"))
          .columnType(Lists.newArrayList("string", "string"))
          .build();
    }

    // E.g. account a1 and session s9 give /os/api/query/a1/s9; the OsInstance is posted as JSON.
    String path = Utils.buildPath(Utils.QUERY_PATH_PREFIX, this.accountId, this.sessionId);
    logger.info("execute: " + path);
    logger.info(JSONObject.toJSONString(osInstance));
    ApiRequest request = buildApiRequest(path, osInstance);
    ApiResponse apiResponse = sendSyncRequest(request);
    logger.info("execute response: ");

    ResultDTO<OsResult> result = buildResult(OsResult.class, apiResponse);
    Utils.checkResult(result, "execute");
    // Read only after checkResult passed, so a failed query leaves the previous instance id in
    // place.
    this.instanceId = result.getData().getInstanceId();
    return result;
  }

  @Override
  public ResultDTO<OsState> state() throws SQLException {
    // Needs connect() and execute() to have run first; otherwise a null id reaches buildPath,
    // whose charAt call on that segment throws NullPointerException.
    String path =
        Utils.buildPath(Utils.STATE_PATH_PREFIX, this.accountId, this.sessionId, this.instanceId);
    logger.info("state: " + path);
    ApiRequest request = buildApiRequest(path);
    ApiResponse apiResponse = sendSyncRequest(request);
    logger.info("state response: ");
    ResultDTO<OsState> result = buildResult(OsState.class, apiResponse);
    Utils.checkResult(result, "state");
    return result;
  }

  @Override
  public ResultDTO<OsResult> next() throws SQLException {
    // Same path shape as state(), under the /next prefix, for the current instance.
    String path =
        Utils.buildPath(Utils.NEXT_PATH_PREFIX, this.accountId, this.sessionId, this.instanceId);
    logger.info("next: " + path);
    ApiRequest request = buildApiRequest(path);
    ApiResponse apiResponse = sendSyncRequest(request);
    logger.info("next response: ");
    ResultDTO<OsResult> result = buildResult(OsResult.class, apiResponse);
    Utils.checkResult(result, "next");
    return result;
  }

  @Override
  public void closeStatement() throws SQLException {
    String path =
        Utils.buildPath(
            Utils.CLOSE_STATEMENT_PATH_PREFIX, this.accountId, this.sessionId, this.instanceId);
    logger.info("close statement: " + path);
    ApiRequest request = buildApiRequest(path);
    ApiResponse apiResponse = sendSyncRequest(request);
    logger.info("close statement response:");
    ResultDTO<Void> result = buildResult(Void.class, apiResponse);
    Utils.checkResult(result, "close statement");
  }

  /**
   * POST with the map as a UTF-8 JSON body plus query parameters; used only by connect().
   */
  private ApiRequest buildApiRequest(
      String path, Map<String, String> body, Map<String, String> params) {
    String jsonStr = JSONObject.toJSONString(body);
    ApiRequest request =
        new ApiRequest(HttpMethod.POST_BODY, path, jsonStr.getBytes(StandardCharsets.UTF_8));
    request.setQuerys(params);
    return request;
  }

  /**
   * Same JSON body encoding without query parameters, for execute().
   */
  private ApiRequest buildApiRequest(String path, OsInstance body) {
    String jsonStr = JSONObject.toJSONString(body);
    return new ApiRequest(HttpMethod.POST_BODY, path, jsonStr.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Bodyless GET used by the session-close, state, next and statement-close calls.
   */
  private ApiRequest buildApiRequest(String path) {
    return new ApiRequest(HttpMethod.GET, path);
  }

  /**
   * Transport failures throw, while an empty or unparsable body comes back as an error ResultDTO
   * that callers pass to checkResult.
   */
  private <T> ResultDTO<T> buildResult(Class<T> type, ApiResponse apiResponse) throws SQLException {
    String body = new String(apiResponse.getBody(), StandardCharsets.UTF_8);
    if (logger.isDebugEnabled()) logger.info("body: " + body);
    // Status 400 is read as a network or URL/credential mismatch; any other non-200 status throws
    // with the raw body as message.
    if (apiResponse.getCode() == HTTP_CONNECTION_ERROR_CODE) {
      throw new SQLException(
          "connect error, check your network or " + "does the URL match the username and password");
    } else if (apiResponse.getCode() != HTTP_SUCCESS_CODE) {
      throw new SQLException(body);
    }
    if (StringUtils.isEmpty(body)) {
      return new ResultDTO<>("error", "unknown");
    }
    try {
      // The anonymous TypeReference built with type lets fastjson fill the generic data field as T
      // rather than as a plain JSONObject.
      return JSON.parseObject(body, new TypeReference<ResultDTO<T>>(type) {});
    } catch (Exception e) {
      // Parse failures are logged and returned, not thrown, with the body and cause in the
      // message.
      String errMsg = "parse result to json error, body " + body + "\n" + e.getMessage();
      logger.error(errMsg, e);
      return new ResultDTO<>("error", errMsg);
    }
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public String getDatabase() {
    return database;
  }

  @Override
  public Map<String, String> getProperties() {
    return properties;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getInstanceId() {
    return instanceId;
  }
}
