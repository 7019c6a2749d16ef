/*
 * Receives download progress as a current size and total size.
 */
package com.obs.channels.desktop.http;

public interface DownloadProgressCallback {

    void onDownload(final int currentSize, final int totalSize);

}
