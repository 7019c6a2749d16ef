package com.obs.desktopclient;

import java.io.Serializable;

public class SessionFile implements Serializable {

	private String _sessionId;

	private String _fileId;
	
	public SessionFile(){}

	/**
	 * SessionFile.
	 * @param sessionId String
	 * @param fileId String
	 */
	public SessionFile(String sessionId, String fileId) {
		_sessionId = sessionId;
		_fileId = fileId;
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
	 * getFileId.
	 * @return String
	 */
	public String getFileId() {
		return _fileId;
	}

	/**
	 * setFileId.
	 * @param fileId String
	 */
	public void setFileId(String fileId) {
		_fileId = fileId;
	}
}
