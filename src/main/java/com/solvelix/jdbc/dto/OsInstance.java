package com.solvelix.jdbc.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A SQL statement to run on a session. */
@Data
@AllArgsConstructor
public class OsInstance {

  /**
   * The all-args constructor gives the one-argument form that the callers use.
   */
  private String sql;
}
