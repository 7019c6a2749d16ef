package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * UploadFileResponse
 *
 */
public class UploadFileResponse
implements Serializable {
}
