package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * AcknowledgeFileResponse
 *
 */
public class AcknowledgeFileResponse
implements Serializable {
}
