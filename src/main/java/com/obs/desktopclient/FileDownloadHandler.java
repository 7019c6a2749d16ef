/*
 * Stream reader that saves a downloaded stream to a file and reports progress. read pulls data
 * through the stream returned by ServiceCore.copyStream and writes it in 1024-byte chunks. After
 * each chunk it passes the running byte count, with the ReceivedFile, to
 * ServiceCore.reportProgress.
 */
package com.obs.desktopclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileDownloadHandler implements StreamReader {
   final ServiceCore downloader;
   final File file;
   final ReceivedFile progress;

   FileDownloadHandler(ServiceCore downloader, File file, ReceivedFile progress) {
      this.downloader = downloader;
      this.file = file;
      this.progress = progress;
   }

   @Override
   public Object read(InputStream stream) throws IOException {
      InputStream input = null;
      FileOutputStream output = null;

      try {
         input = ServiceCore.copyStream(this.downloader, stream, this.downloader.getStreamParameter());
         // false truncates any existing file rather than appending to it.
         output = new FileOutputStream(this.file, false);
         byte[] buffer = new byte[1024];
         int totalBytesRead = 0;
         int read;

         while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            totalBytesRead += read;
            // The count is cumulative: a 2500-byte download reports 1024, then 2048, then 2500.
            ServiceCore.reportProgress(this.downloader, this.progress, totalBytesRead);
         }

         output.flush();
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure, including one from reportProgress, surfaces as an IOException carrying the
         // original cause.
         throw new IOException(e.getMessage(), e);
      } finally {
         // Close failures are only printed, so they do not replace an exception already on its way
         // out.
         if (input != null) {
            try {
               input.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if (output != null) {
            try {
               output.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      // Returns null in every case; the data ends up in the file.
      return null;
   }
}
