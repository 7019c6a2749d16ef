/*
 * Uploads one file transfer request on a timer thread and records the outcome in the client's
 * event log, then cleans up the local data behind it. run sends the request through the owner
 * client's uploader and session. A normal return records a severity 0 event. Any exception records
 * a severity 2 event instead, and a MessageCodeException's code is first turned into message text.
 * The finally block then closes the request's data stream. Holding the lock on owner.activePaths,
 * it removes each listed file's canonical path from that collection and deletes the file or
 * directory from disk.
 */
package com.obs.desktopclient;

import com.alvotec.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

class FileUploadTask extends TimerTask {
   private FileTransfer request;
   private File file;
   /**
    * Files and directories to remove from owner.activePaths and delete once run ends, whether the
    * upload succeeded or failed; null skips that cleanup.
    */
   private List files;
   private long size;
   private String category;
   private String description;
   /**
    * Supplies the client (uploader, session, event log, messages) and the shared activePaths
    * collection that the cleanup locks and edits.
    */
   final ClientContext owner;

   private FileUploadTask(ClientContext owner, File file, List files, FileTransfer request, long size, String category, String description) {
      this.owner = owner;
      this.file = file;
      this.files = files;
      this.request = request;
      this.size = size;
      this.category = category;
      this.description = description;
   }

   @Override
   public void run() {
      ClientContext.log.debug((Object) (strings[6] + this.file.getAbsolutePath()));

      try {
         // This call blocks the timer thread until the upload finishes; any exception skips
         // straight to the catch, so the success event is recorded only after a normal return.
         this.owner.client.getUploader().upload(this.owner.client.getSession(), this.request);
         EventRecord sysEvent = new EventRecord();
         sysEvent.setDescription(strings[13]);
         sysEvent.setServiceId(this.request.getServiceId());
         sysEvent.setSeverity(0);
         sysEvent.setCategory(strings[3]);
         sysEvent.setFileName(this.file.getName());
         sysEvent.setDataType(this.request.getDataType());
         sysEvent.setFlags(0);
         sysEvent.setPrincipalId(this.request.getReceivingPrincipalId());
         // Properties take strings, so the byte count is stored as decimal text; a size of 2048
         // becomes "2048".
         sysEvent.putProperty(strings[14], String.valueOf(this.size));
         sysEvent.putProperty(strings[1], this.file.getAbsolutePath());
         sysEvent.putProperty(strings[11], this.category);
         sysEvent.putProperty(strings[8], this.description);
         sysEvent.putProperty(strings[22], strings[16]);
         // The request's extra information entries are copied in after the fixed properties, each
         // key and value cast to String.
         if (this.request.getExtraInformation() != null) {
            Iterator i = this.request.getExtraInformation().keySet().iterator();

            while(i.hasNext()) {
               String key = (String)i.next();
               sysEvent.putProperty(key, (String)this.request.getExtraInformation().get(key));
            }
         }

         this.owner.client.getEventLog().record(sysEvent);
      } catch (Exception e) {
         // Falls back to the exception's own message; only coded exceptions get looked-up text.
         String msg = e.getMessage();
         if (e instanceof MessageCodeException) {
            // The lookup key is a fixed prefix followed by the exception's code, with no
            // substitution parameters.
            msg = this.owner.client.getMessages().getText(strings[20] + ((MessageCodeException)e).getMessageCode(), (Map) null);
         }

         ClientContext.log.error(strings[18] + this.file.getAbsolutePath() + strings[0] + msg, e);
         EventRecord sysEvent = new EventRecord();
         sysEvent.setDescription(strings[4] + this.file.getAbsolutePath() + strings[17] + msg);
         sysEvent.setServiceId(this.request.getServiceId());
         // Severity 2 marks failure against 0 on success; unlike the success event, this one
         // carries no category or description properties.
         sysEvent.setSeverity(2);
         sysEvent.setCategory(strings[5]);
         sysEvent.setFileName(this.file.getName());
         sysEvent.setDataType(this.request.getDataType());
         sysEvent.setFlags(0);
         sysEvent.setPrincipalId(this.request.getReceivingPrincipalId());
         sysEvent.putProperty(strings[21], String.valueOf(this.size));
         sysEvent.putProperty(strings[7], this.file.getAbsolutePath());
         sysEvent.putProperty(strings[23], strings[19]);
         if (this.request.getExtraInformation() != null) {
            Iterator i = this.request.getExtraInformation().keySet().iterator();

            while(i.hasNext()) {
               String key = (String)i.next();
               sysEvent.putProperty(key, (String)this.request.getExtraInformation().get(key));
            }
         }

         this.owner.client.getEventLog().record(sysEvent);
      } finally {
         try {
            // A failed close only logs a warning, so the file cleanup below still runs.
            if (this.request != null && this.request.getData() != null) {
               this.request.getData().close();
            }
         } catch (IOException closeError) {
            ClientContext.log.warn(strings[2] + closeError.getMessage(), closeError);
         }

         if (this.files != null) {
            // Removal and deletion hold the monitor of owner.activePaths, so they cannot
            // interleave with other blocks synchronized on that object.
            synchronized(this.owner.activePaths) {
               Iterator i = this.files.iterator();

               while(true) {
                  if (!i.hasNext()) {
                     break;
                  }

                  File file = (File)i.next();

                  try {
                     // Entries are keyed by canonical path; if that cannot be resolved the entry
                     // stays, but the file is still deleted below.
                     this.owner.activePaths.remove(file.getCanonicalPath());
                  } catch (IOException pathError) {
                     ClientContext.log.warn(strings[12] + pathError.getMessage(), pathError);
                  }

                  ClientContext.log.info((Object) (strings[15] + file.getAbsolutePath()));
                  // Directories are removed recursively through FileUtils, and plain files through
                  // File.delete, whose false result is only logged.
                  if (file.isDirectory()) {
                     try {
                        FileUtils.deleteDirectory(file);
                     } catch (IOException deleteError) {
                        ClientContext.log.warn(strings[9] + file);
                     }
                  } else if (!file.delete()) {
                     ClientContext.log.warn(strings[10] + file.getAbsolutePath());
                  }
               }
            }
         }

      }

   }

   // Constructor used by the enclosing class.
   FileUploadTask(ClientContext owner, File file, List files, FileTransfer request, long size, String category, String description, ConstructorMarker marker) {
      // The marker argument is not used; it only makes this signature distinct from the private
      // constructor.
      this(owner, file, files, request, size, category, description);
   }

   private static final String[] strings;

   // Decodes the class's string table.
   static {
      // The seven entries are cycled by character position (k % 7) and combined with a per-loop
      // constant; for k = 0 in the first loop the key is 82 ^ 126 = 44.
      int[] mask = {126, 54, 1, 98, 103, 121, 49};
      String[] decoded = new String[24];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = 2;
      // Offset starts at -1 and is advanced before each read, which steps over the length
      // character that precedes every later chunk.
      int offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ (82 ^ mask[k % 7]));
         }
         decoded[count++] = new String(chars).intern();
         if ((offset += chunkLength) < packedLength) {
            // The character after a chunk holds the length of the next chunk; the loop ends once
            // the offset passes the packed text.
            chunkLength = packed.charAt(offset);
         } else {
            break;
         }
      }

      // The second run continues filling decoded from the current count, with XOR constant 53 and
      // a starting chunk length of 6.
      packed = "";
      packedLength = "".length();
      chunkLength = 6;
      offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ (53 ^ mask[k % 7]));
         }
         decoded[count++] = new String(chars).intern();
         if ((offset += chunkLength) < packedLength) {
            chunkLength = packed.charAt(offset);
         } else {
            break;
         }
      }

      // The table is published only after both runs have filled it.
      strings = decoded;
   }
}
