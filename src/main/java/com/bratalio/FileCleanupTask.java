/*
 * A timer task that delivers one install event through the application's sender and records an
 * audit event for the outcome. On success it records a level-0 event, and on any exception it logs
 * the error and records a level-2 event. In both cases the finally block then closes the event's
 * data stream and, under the lock on the shared pendingPaths collection, removes each listed
 * file's canonical path and deletes the file or directory.
 */
package com.bratalio;

import com.belriza.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

class FileCleanupTask extends TimerTask
   {
      private File file;
      /**
       * Raw list of File objects, which may be null, in which case nothing is removed or deleted.
       */
      private List files;
      private InstallEvent entry;
      private long timestamp;
      private String ownerName;
      private String category;
      /**
       * Supplies the application (sender, session, audit log, messages) and the pendingPaths
       * collection shared with other threads.
       */
      final AppContext client;

      @Override
      public void run() {
         AppContext.logger.info((Object) (strings[11] + file.getAbsolutePath()));

         try {
            // If sending throws, the success audit below is skipped and control goes straight to
            // the catch block.
            client.application.getSender().send(client.application.getSession(), entry);
            AuditEvent e = new AuditEvent();
            e.setMessage(strings[17]);
            e.setServiceId(entry.getServiceId());
            e.setLevel(0);
            e.setAction(strings[7]);
            e.setFileName(file.getName());
            e.setDataType(entry.getDataType());
            e.setCode(0);
            e.setPrincipalId(entry.getReceivingPrincipalId());
            e.setProperty(strings[20], String.valueOf(timestamp));
            e.setProperty(strings[18], file.getAbsolutePath());
            e.setProperty(strings[10], ownerName);
            e.setProperty(strings[6], category);
            e.setProperty(strings[5], strings[15]);
            if(entry.getExtraInformation() != null) {
               for(String k : (Set<String>) entry.getExtraInformation().keySet()) {
                  // Each extra-information value is cast to String, so any non-String value makes
                  // this throw a ClassCastException.
                  e.setProperty(k, (String) entry.getExtraInformation().get(k));
               }
            }

            client.application.getAuditLog().record(e);
         } catch (Exception ex) {
            String msg = ex.getMessage();
            if(ex instanceof CodedException) {
               // A CodedException's message is replaced by text looked up from a prefix plus its
               // code, formatted with a null argument map.
               msg = client.application.getMessages().format(strings[14] + ((CodedException)ex).getMessageCode(), (Map)null);
            }

            AppContext.logger.fatal(strings[2] + file.getAbsolutePath() + strings[8] + msg,
                    ex);

            AuditEvent failure = new AuditEvent();
            failure.setMessage(strings[3] + file.getAbsolutePath() + strings[19] + msg);
            failure.setServiceId(entry.getServiceId());
            // Failure events use level 2, while successful deliveries use level 0.
            failure.setLevel(2);
            failure.setAction(strings[9]);
            failure.setFileName(file.getName());
            failure.setDataType(entry.getDataType());
            failure.setCode(0);
            failure.setPrincipalId(entry.getReceivingPrincipalId());
            failure.setProperty(strings[21], String.valueOf(timestamp));
            failure.setProperty(strings[0], file.getAbsolutePath());
            failure.setProperty(strings[13], strings[23]);
            if(entry.getExtraInformation() != null) {
               for(String k1 : (Set<String>) entry.getExtraInformation().keySet()) {
                  failure.setProperty(k1, (String) entry.getExtraInformation().get(k1));
               }
            }

            client.application.getAuditLog().record(failure);
         } finally {
            // Runs whether or not delivery succeeded, so the stream is closed and the files are
            // removed in both cases.
            try {
               if(entry != null && entry.getData() != null) {
                  entry.getData().close();
               }
            } catch (IOException closeError) {
               // A close error is only logged, so file cleanup still runs.
               AppContext.logger.error(strings[22] + closeError.getMessage(), closeError);
            }

            if(files != null) {
               // The lock is held for the whole loop, so other code that synchronizes on
               // pendingPaths sees either none or all of these removals.
               synchronized(client.pendingPaths) {
                  for(File f : (List<File>) files) {
                     try {
                        // Removal uses the canonical path, so the keys stored in pendingPaths must
                        // be canonical to match. If resolving the path fails, the key stays, but
                        // the file is still deleted.
                        client.pendingPaths.remove(f.getCanonicalPath());
                     } catch (IOException pathError) {
                        AppContext.logger.error(strings[4] + pathError.getMessage(), pathError);
                     }

                     AppContext.logger.debug((Object) (strings[1] + f.getAbsolutePath()));
                     // Directories are removed recursively through FileUtils, and a failure there
                     // is logged without its exception. A plain file that delete() reports as not
                     // removed is also logged.
                     if(f.isDirectory()) {
                        try {
                           FileUtils.deleteDirectory(f);
                        } catch (IOException deleteError) {
                           AppContext.logger.errorMessage(strings[12] + f);
                        }
                     } else if(!f.delete()) {
                        AppContext.logger.errorMessage(strings[16] + f.getAbsolutePath());
                     }
                  }
               }
            }

         }

      }

      // Access constructor used by AppContext.
      FileCleanupTask(AppContext client, File file, List files, InstallEvent entry, long timestamp, String ownerName, String category,
            SyntheticMarker marker) {
         // The extra marker argument is ignored, and all fields are set by the private
         // constructor.
         this(client, file, files, entry, timestamp, ownerName, category);
      }



      private static final String[] strings;


      // Builds the string table from packed, XOR-scrambled chunks.
      static {
         String[] table = new String[24];
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = '\t';
         int pos = -1;
         // Each chunk is preceded by a length char, except the first, whose length is the initial
         // chunkLength. With a length of 9, pos goes from -1 to 0, the chunk is 0..9, and pos
         // becomes 9. If 9 is still inside the string, the char there is the next chunk's length.
         while(true) {
            pos++;
            table[count++] = decode(packed.substring(pos, pos + chunkLength), 16);
            if((pos += chunkLength) >= packedLength) {
               break;
            }
            chunkLength = packed.charAt(pos);
         }

         packed = "";
         packedLength = "".length();
         chunkLength = '\u001f';
         pos = -1;
         while(true) {
            pos++;
            table[count++] = decode(packed.substring(pos, pos + chunkLength), 40);
            if((pos += chunkLength) >= packedLength) {
               break;
            }
            chunkLength = packed.charAt(pos);
         }

         strings = table;
      }

      /**
       * Each char is XORed with seed XOR a key chosen by its index mod 7. For example, at index 8
       * with seed 16, the key is 114 and the mask is 16^114 = 98. The result is interned.
       */
      private static String decode(String chunk, int seed) {
         char[] chars = chunk.toCharArray();
         for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 7) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 114;
               break;
            case 2:
               key = 70;
               break;
            case 3:
               key = 78;
               break;
            case 4:
               key = 20;
               break;
            case 5:
               key = 97;
               break;
            default:
               key = 82;
               break;
            }

            chars[i] = (char)(chars[i] ^ (seed ^ key));
         }
         return new String(chars).intern();
      }

      /**
       * Stores its arguments as given, without checks. The run method later dereferences file,
       * entry and client without null tests.
       */
      private FileCleanupTask(AppContext client, File file, List files, InstallEvent entry, long timestamp, String ownerName,
            String category) {
         this.client = client;
         this.file = file;
         this.files = files;
         this.entry = entry;
         this.timestamp = timestamp;
         this.ownerName = ownerName;
         this.category = category;
      }

   }
