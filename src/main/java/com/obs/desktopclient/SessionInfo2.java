/*
 * Serializable pair of a session id and an application id. The no-argument constructor leaves both
 * null, and the accessors read and write the fields directly.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class SessionInfo2 implements Serializable {
   private String _sessionId;
   private String _applicationId;

   public SessionInfo2() {
   }

   public SessionInfo2(String sesId, String appId) {
      this._sessionId = sesId;
      this._applicationId = appId;
   }

   public String getSessionId() {
      return this._sessionId;
   }

   public void setSessionId(String sessionId) {
      this._sessionId = sessionId;
   }

   public String getApplicationId() {
      return this._applicationId;
   }

   public void setApplicationId(String applicationId) {
      this._applicationId = applicationId;
   }
}
