package com.solvelix.jdbc.dto;

import lombok.Data;

/** The state of a statement: "running" while it runs, "success" when done. */
@Data
public class OsState {

  /**
   * Compared as an exact string. awaitSuccess stops only on "success".
   */
  private String state;
}
