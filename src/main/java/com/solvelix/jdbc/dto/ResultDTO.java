/*
 * Wraps each service answer; isSuccess compares errorCode with "success" exactly, so a null or
 * differently cased code counts as failure, and the two-argument constructor leaves data null.
 */
package com.solvelix.jdbc.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The service's answer: {"errorCode":"success"|"error","message":...,"data":...}. */
@Data
@NoArgsConstructor
public class ResultDTO<T> {

  private static final String SUCCESS_CODE = "success";

  private String errorCode;

  private String message;

  private T data;

  public ResultDTO(String errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  public boolean isSuccess() {
    return SUCCESS_CODE.equals(errorCode);
  }
}
