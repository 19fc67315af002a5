package com.solvelix.jdbc.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A SQL statement to run on a session. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OsInstance {

  private String sql;
}
