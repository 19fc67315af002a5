/*
 * Carries the session id that Client.connect returns in its data.
 */
package com.solvelix.jdbc.dto;

import lombok.Data;

@Data
public class OsSession {

  private String sessionId;
}
