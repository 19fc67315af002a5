/*
 * Command-line demo plus the polling helper the tests share: main opens one session and runs each
 * SQL argument in turn. It prints column names only when the first page has rows, then prints rows
 * page by page until an empty page. It closes each statement and finally the session.
 */
package com.solvelix.jdbc;

import com.solvelix.jdbc.dto.OsInstance;
import com.solvelix.jdbc.dto.OsResult;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/** Runs SQL through ApiClient and prints its rows: Example URL USER PASSWORD SQL [SQL ...]. */
public class Example {

  public static void main(String[] args) throws Exception {
    Properties info = new Properties();
    info.setProperty(Utils.USERNAME_KEY, args[1]);
    info.setProperty(Utils.PASSWORD_KEY, args[2]);
    ApiClient client = new ApiClient(args[0], info);
    client.connect();
    // Arguments from index 3 on are the statements; with only three arguments none run.
    for (String sql : Arrays.asList(args).subList(3, args.length)) {
      System.out.println("> " + sql);
      client.execute(new OsInstance(sql));
      awaitSuccess(client);
      OsResult page = client.next().getData();
      if (!page.getRecords().isEmpty()) {
        System.out.println(StringUtils.join(page.getColumns(), '\t'));
      }
      for (; !page.getRecords().isEmpty(); page = client.next().getData()) {
        for (Object[] record : page.getRecords()) {
          System.out.println(StringUtils.join(record, '\t'));
        }
      }
      client.closeStatement();
    }
    client.closeSession();
    client.shutdown();
  }

  /** Polls the statement's state until it is "success". */
  static void awaitSuccess(Client client) throws Exception {
    // Polls every 20 ms with no time limit; a failed statement ends the loop through the
    // SQLException from state(), as ApiClientTest shows.
    while (!"success".equals(client.state().getData().getState())) {
      Thread.sleep(20);
    }
  }
}
