package com.obs.desktopclient.core.upload;

/**
 * Supplies raw data for an upload.
 * @see UploadPlugin
 */
public interface ExternalInterfacePlugin
{
	/**
	 * This method returns raw data to upload.
	 * @return binary data
	 */
	public byte[] retrieveData();
}
