/*
 * Pairs a FileTransfer with a File; both fields are public and can be reassigned.
 */
package com.obs.desktopclient;

import java.io.File;

class FileSource {
  public FileSource(FileTransfer service, File file) {
    this.source = service;
    this.file = file;
  }
  
  public FileTransfer source;
  public File file;
}
