package com.obs.desktopclient.core.datamodel;

/**
 * VO class that represents a set of download parameters.
 *
 */

public class DownloadSettingsVO {

	private String _fileName;
	private String _fileExtension;
	/**
	 * Editable unless set otherwise.
	 */
	private boolean _isFileExtensionEditable = true;
	private String _path;
	private boolean _overwrite = false;
	/**
	 * Read by DownloadListener to decide whether the configured extension replaces the extension
	 * the downloaded file already carries.
	 */
	private boolean _isSetFromBank = false;
	
	/**
	 * Empty constructor.
	 */
	public DownloadSettingsVO(){		
	}
	
	/**
	 * @return Returns the filename.
	 */
	public String getFileName() {
		return _fileName;
	}

	/**
	 * Sets the filename.
	 * 
	 * @param fileName the filename.
	 */
	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	/**
	 * @return Returns the file extension.
	 */
	public String getFileExtension() {
		return _fileExtension;
	}

	/**
	 * Sets the file extension.
	 * 
	 * @param fileExtension the file extension.
	 */
	public void setFileExtension(String fileExtension) {
		_fileExtension = fileExtension;
	}

	/**
	 * @return Returns the file path.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Sets the file path.
	 * 
	 * @param path the path to set.
	 */
	public void setPath(String path) {
		_path = path;
	}

	/**
	 * @return Returns whether to overwrite existing files.
	 */
	public boolean isOverwrite() {
		return _overwrite;
	}

	/**
	 * Sets whether to overwrite existing files.

	 * @param overwrite the overwrite flag.
	 */
	public void setOverwrite(boolean overwrite) {
		_overwrite = overwrite;
	}

	/**
	 * 
	 * @return true if the file extension can be edited.
	 */
	public boolean isFileExtensionEditable() {
		return _isFileExtensionEditable;
	}

	/**
	 * Sets whether the file extension can be edited.
	 * @param fileExtensionEditable
	 */
	public void setFileExtensionEditable(boolean fileExtensionEditable) {
		_isFileExtensionEditable = fileExtensionEditable;
	}

	public boolean isSetFromBank() {
		return _isSetFromBank;
	}

	public void setSetFromBank(boolean setFromBank) {
		this._isSetFromBank = setFromBank;
	}

	/**
	 * Makes a copy of this instance.
	 * 
	 * @return a copy of this instance.
	 */
	public DownloadSettingsVO copy(){
		// Every field is a String or a boolean, so a field-by-field copy is fully independent of
		// this instance.
		DownloadSettingsVO copy = new DownloadSettingsVO();
		
		copy._fileName = _fileName;
		copy._fileExtension = _fileExtension;
		copy._isFileExtensionEditable = _isFileExtensionEditable;
		copy._path = _path;
		copy._overwrite = _overwrite;
		// A copy therefore never has the bank override, so DownloadListener applies its configured
		// extension even when the file has its own.
		copy._isSetFromBank = false;	// When copying one to the other, set this to false
		
		return copy;
	}
	
	@Override
	public String toString() {
		// _isSetFromBank is not printed.
		StringBuilder builder = new StringBuilder();
		builder.append("DownloadParameters{");
		builder.append("_fileName='").append(_fileName).append('\'');
		builder.append(", _fileExtension='").append(_fileExtension).append('\'');
		builder.append(", _isFileExtensionEditable='").append(_isFileExtensionEditable).append('\'');
		builder.append(", _path='").append(_path).append('\'');
		builder.append(", _overwrite=").append(_overwrite);
		builder.append('}');
		return builder.toString();
	}
}
