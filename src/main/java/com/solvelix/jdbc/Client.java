/*
 * Declares one session on the remote SQL service: connect opens it, execute starts a statement,
 * state is polled, next pages its rows, then closeStatement and closeSession release them, the
 * order the tests use.
 */
package com.solvelix.jdbc;

import com.solvelix.jdbc.dto.OsInstance;
import com.solvelix.jdbc.dto.OsResult;
import com.solvelix.jdbc.dto.OsSession;
import com.solvelix.jdbc.dto.OsState;
import com.solvelix.jdbc.dto.ResultDTO;

import java.sql.SQLException;
import java.util.Map;

/** A session on the remote SQL query service. */
public interface Client {

  ResultDTO<OsSession> connect() throws SQLException;

  void closeSession() throws SQLException;

  ResultDTO<OsResult> execute(OsInstance osInstance) throws SQLException;

  ResultDTO<OsState> state() throws SQLException;

  ResultDTO<OsResult> next() throws SQLException;

  void closeStatement() throws SQLException;

  String getUrl();

  String getDatabase();

  Map<String, String> getProperties();
}
