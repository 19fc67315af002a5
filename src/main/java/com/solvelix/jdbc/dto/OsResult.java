package com.solvelix.jdbc.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A statement's instance and a page of its rows. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OsResult {

  private String instanceId;

  private String type;

  private List<String> columns;

  /**
   * Holds Java class names, one per entry in columns and in the same order, e.g. java.lang.Long.
   */
  private List<String> columnType;

  private List<Object[]> records;
}
