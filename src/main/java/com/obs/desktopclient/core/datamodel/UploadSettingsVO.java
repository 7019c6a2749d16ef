package com.obs.desktopclient.core.datamodel;

import java.util.HashSet;
import java.util.Set;

/**
 * VO class that represents a set of upload parameters.
 *
 */



public class UploadSettingsVO {
	
	private String _path;
	/**
	 * Starts as an empty set, but setFileNames may replace it with null.
	 */
	private Set _fileNames = new HashSet();
	private boolean _allowDirectories;
	
	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return _path;
	}
	
	/**
	 * Sets the path.
	 * 
	 * @param path the path.
	 */
	public void setPath(String path) {
		_path = path;
	}
	
	/**
	 * Returns a set of full paths to the files to transmit.
	 * 
	 * @return a set of full paths to the files to transmit.
	 */
	public Set getFileNames() {
		return _fileNames;
	}

	/**
	 * Sets a set of full paths to files to transmit.
	 * 
	 * @param fileNames 
	 */
	public void setFileNames(Set fileNames) {
		// The set is kept by reference, not copied.
		_fileNames = fileNames;
	}

	/**
	 * Returns true if file directories are allowed to be transferred.
	 * 
	 * @return true if file directories are allowed to be transferred.
	 */
	public boolean isAllowDirectories() {
		return _allowDirectories;
	}

	/**
	 * Sets if directories are allowed to be transferred.
	 * 
	 * @param allowDirectories 
	 */
	public void setAllowDirectories(boolean allowDirectories) {
		this._allowDirectories = allowDirectories;
	}

	@Override
	public String toString() {
		// _allowDirectories is not printed.
		StringBuilder builder = new StringBuilder();
		builder.append("UploadParameters{");
		builder.append("_path='").append(_path).append('\'');
		builder.append(", _fileNames=").append(_fileNames);
		builder.append('}');
		return builder.toString();
	}
	
	/**
	 * Makes a copy of this instance.
	 * 
	 * @return a copy of this instance.
	 */
	public UploadSettingsVO copy(){
		UploadSettingsVO copy = new UploadSettingsVO();
		
		copy._path = _path;
		// The copy gets its own set, so adding or removing names on one side does not touch the
		// other; null stays null.
		copy._fileNames = _fileNames != null ? new HashSet(_fileNames) : null;
		copy._allowDirectories = _allowDirectories;
		
		return copy;
	}
}
