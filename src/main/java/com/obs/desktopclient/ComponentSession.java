package com.obs.desktopclient;

import java.io.Serializable;

public class ComponentSession implements Serializable {

	private String _sessionId;

	private String _componentId;
	
	public ComponentSession(){}

	/**
	 * ComponentSession.
	 * @param sessionId String
	 * @param componentId String
	 */
	public ComponentSession(String sessionId, String componentId) {
		_sessionId = sessionId;
		_componentId = componentId;
	}
	
	/**
	 * getSessionId.
	 * @return String
	 */
	public String getSessionId() {
		return _sessionId;
	}

	/**
	 * setSessionId.
	 * @param sessionId String
	 */
	public void setSessionId(String sessionId) {
		_sessionId = sessionId;
	}
	
	/**
	 * getComponentId.
	 * @return String
	 */
	public String getComponentId() {
		return _componentId;
	}

	/**
	 * setComponentId.
	 * @param componentId String
	 */
	public void setComponentId(String componentId) {
		_componentId = componentId;
	}
}
