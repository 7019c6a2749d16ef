/*
 * Moves a file received for one service into a target directory and reports the outcome as events.
 * handle first checks the file's service id against this handler's service, then looks up a
 * per-sender FileRecord in the settings, which can override the directory, base name and extension
 * and choose between overwriting and numbered names. The name is formatted by StringSubstitutor
 * and sanitized, and the file is moved, followed by a success event and a file event. Any
 * exception publishes a failure event and is rethrown. Log and event texts come from a static
 * message table built once when the class loads.
 */
package com.obs.desktopclient;

import com.alvotec.AppLog;
import com.alvotec.FileUtils;
import com.alvotec.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

public class ServiceHandler implements ServiceHandlerApi {
   private ServiceDefinition service;
   private AppContext3 context;
   private static AppLog logger;
   /**
    * Static and shared by all instances; the static initializer sets it to null before the message
    * table is built.
    */
   private static MessageCodeException[] hooks;
   /**
    * Holds 23 entries, filled in order by the two loops below and indexed directly by handle and
    * toString.
    */
   private static final String[] messages;

   // Decodes the message table.
   static {
      String[] decoded = new String[23];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      char chunkLength = '\b';
      int pos = -1;
      setHooks((MessageCodeException[])null);
      // Each pass reads one chunk of chunkLength characters, then takes the character right after
      // it as the next chunk's length, until the data runs out.
      do {
         ++pos;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         for(int j = 0; j < chars.length; ++j) {
            int mask;
            // The XOR key cycles through seven values by position in the chunk and is combined
            // with a per-loop constant, 30 here and 127 in the second loop.
            switch(j % 7) {
               case 0:
                  mask = 49;
                  break;
               case 1:
                  mask = 81;
                  break;
               case 2:
                  mask = 10;
                  break;
               case 3:
                  mask = 75;
                  break;
               case 4:
                  mask = 39;
                  break;
               case 5:
                  mask = 59;
                  break;
               default:
                  mask = 24;
                  break;
            }
            chars[j] = (char)(chars[j] ^ (30 ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         pos += chunkLength;
         if(pos < dataLength) {
            chunkLength = data.charAt(pos);
         }
      } while(pos < dataLength);

      // Continues filling the same array where the first loop stopped, because count is not reset.
      String data2 = "";
      int dataLength2 = data2.length();
      char chunkLength2 = '\u0019';
      int pos2 = -1;
      do {
         ++pos2;
         char[] chars = data2.substring(pos2, pos2 + chunkLength2).toCharArray();
         for(int j = 0; j < chars.length; ++j) {
            int mask;
            switch(j % 7) {
               case 0:
                  mask = 49;
                  break;
               case 1:
                  mask = 81;
                  break;
               case 2:
                  mask = 10;
                  break;
               case 3:
                  mask = 75;
                  break;
               case 4:
                  mask = 39;
                  break;
               case 5:
                  mask = 59;
                  break;
               default:
                  mask = 24;
                  break;
            }
            chars[j] = (char)(chars[j] ^ (127 ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         pos2 += chunkLength2;
         if(pos2 < dataLength2) {
            chunkLength2 = data2.charAt(pos2);
         }
      } while(pos2 < dataLength2);

      messages = decoded;
      logger = new AppLog(ServiceHandler.class.getName());
   }

   public ServiceHandler(AppContext3 context, ServiceDefinition service) {
      this.context = context;
      this.service = service;
   }

   /**
    * A file is accepted only when its service id equals this service's id; subclasses may override
    * the test.
    */
   protected boolean accepts(ReceivedFile receivedFile) {
      return this.service.getServiceId().equals(receivedFile.getServiceId());
   }

   /**
    * The key combines the file's service id and sending principal id, with the middle part null;
    * without a matching record this returns null and handle uses service defaults.
    */
   protected FileRecord findRecord(ReceivedFile receivedFile) {
      EventBus.getState();
      RecordKey key = new RecordKey(receivedFile.getServiceId(), null, receivedFile.getSendingPrincipalId());
      FileRecord record = (FileRecord)this.context.getSettings().getFileRecords().get(key);
      if(MessageCodeException.getMarkers() != null) {
         EventBus.setState(new int[5]);
      }

      return record;
   }

   protected String getServiceId() {
      return this.service.getServiceId();
   }

   protected AppContext3 getContext() {
      return this.context;
   }

   /**
    * The received file is unused here; overriding methods can base the name on it.
    */
   protected String getDefaultFileName(ReceivedFile receivedFile) {
      return this.service.getDefaultFileName();
   }

   protected String getDefaultFileExtension(ReceivedFile receivedFile) {
      return this.service.getDefaultFileExtension();
   }

   /**
    * Returns false without side effects for another service's file, and true after a successful
    * move; when EventBus state is non-null, the acceptance result is returned before any work.
    */
   public boolean handle(ReceivedFile receivedFile) throws Exception {
      String fileName = null;
      int[] flags = EventBus.getState();
      String targetDir = "";

      boolean accepted = this.accepts(receivedFile);
      if(flags != null) {
         return accepted;
      }

      if(!accepted) {
         return false;
      }

      try {
         logger.info((Object)(messages[17] + this.service.getServiceId() + messages[7] + receivedFile.toString()));
         FileRecord record = this.findRecord(receivedFile);
         logger.debug((Object)(messages[0] + record));
         // A missing record means no overrides: no directory, name or extension, no overwrite and
         // no extension fallback.
         String recordName = record == null ? null : record.getFileName();
         String recordExtension = record == null ? null : record.getExtension();
         String recordDirectory = record == null ? null : record.getDirectory();
         boolean overwrite = record == null ? false : record.isOverwrite();
         boolean extensionFallback = record == null ? false : record.isExtensionFallback();
         String baseName = this.getDefaultFileName(receivedFile);
         String extension;
         // A blank received extension takes the service default before any record override is
         // applied.
         if(TextUtil.isBlank(receivedFile.getExtension())) {
            extension = this.getDefaultFileExtension(receivedFile);
         } else {
            extension = receivedFile.getExtension();
         }

         // A blank record directory counts as unset, so the settings default is tried next.
         if(recordDirectory != null && recordDirectory.trim().length() != 0) {
            targetDir = recordDirectory;
         } else {
            String defaultDir = this.getContext().getSettings().getDefaultDirectory();
            if(defaultDir != null) {
               targetDir = defaultDir;
            } else {
               // no target directory is configured
               EventRecord warning = new EventRecord();
               warning.setMessage(messages[10] + receivedFile.getServiceId());
               warning.setServiceId(this.getServiceId());
               warning.setStatus(1);
               warning.setCategory(messages[8]);
               warning.setFileName(receivedFile.getName());
               warning.setDataType(receivedFile.getDataType());
               warning.setPrincipalId(receivedFile.getSendingPrincipalId());
               warning.setPriority(1);
               warning.addProperty(messages[22], targetDir);
               warning.addProperty(messages[1], receivedFile.getMessageId());
               // The warning has status 1 and processing goes on with an empty target directory,
               // which is passed to Guard.resolveDirectory.
               this.context.getEventSink().publish(warning);
            }
         }

         targetDir = Guard.resolveDirectory(targetDir);
         // with the fallback set, the record's extension only replaces a missing one
         if(recordExtension != null && !recordExtension.equalsIgnoreCase("")) {
            // Example: received pdf and record txt give txt with the fallback off and pdf with it
            // on; a blank extension becomes txt either way.
            if(!extensionFallback || TextUtil.isBlank(extension)) {
               extension = recordExtension;
            }
         }

         // A non-empty record name replaces the service's default base name.
         if(recordName != null && !recordName.equalsIgnoreCase("")) {
            baseName = recordName;
         }

         // Archives get no extension in the name; the same flag also goes to moveFile.
         if(receivedFile.isCompressedArchive()) {
            extension = null;
         }

         fileName = StringSubstitutor.format(baseName, extension, this.service.getServiceName(), receivedFile.getDetails(), TimeZone.getDefault());
         File sourceFile = receivedFile.getFile();
         fileName = FileUtils.sanitizeFileName(fileName, true);
         File target = new File(targetDir + File.separator + fileName);
         // An existing target is deleted first; a failed delete raises an IOException that the
         // catch below turns into a failure event.
         if(overwrite) {
            if(target.exists() && !target.delete()) {
               logger.error3(messages[2] + target.getAbsolutePath());
               throw new IOException(messages[6] + target.getAbsolutePath());
            }
         } else {
            // append a counter to the name until it is free
            int counter = 0;
            while(target.exists()) {
               // The counter is appended to the base name before formatting, so with base report
               // the candidates use report0, then report1, and so on.
               fileName = StringSubstitutor.format(baseName + "" + counter, extension, this.service.getServiceName(), receivedFile.getDetails(), TimeZone.getDefault());
               fileName = FileUtils.sanitizeFileName(fileName, true);
               target = new File(targetDir + File.separator + fileName);
               ++counter;
            }
         }

         logger.debug((Object)(messages[4] + target.getAbsolutePath()));
         // Events are published only after moveFile returns, so a failed move yields only the
         // failure event.
         FileReceiver.moveFile(sourceFile, target, receivedFile.isCompressedArchive());
         EventRecord event = new EventRecord();
         event.setMessage(messages[19]);
         event.setServiceId(this.getServiceId());
         event.setStatus(0);
         event.setCategory(messages[16]);
         event.setFileName(fileName);
         event.setDataType(receivedFile.getDataType());
         event.setPriority(1);
         event.setPrincipalId(receivedFile.getSendingPrincipalId());
         // The fingerprint is taken from the moved target, not from the source.
         event.addProperty(messages[11], String.valueOf(FileUtils.fingerprint(target)));
         event.addProperty(messages[13], targetDir);
         event.addProperty(messages[5], receivedFile.getMessageId());
         event.addProperty(messages[14], messages[9]);
         this.context.getEventSink().publish(event);
         // Sent in addition to the event record, with the final name and size of the target.
         this.context.getEventSink().publishFileEvent(new FileEvent(target.getName(), target.length(), receivedFile.getServiceId(), 0));
         return true;
      } catch (Exception e) {
         logger.error2(messages[21] + e.getMessage(), e);
         EventRecord failure = new EventRecord();
         failure.setMessage(messages[3] + e.getMessage());
         failure.setServiceId(this.getServiceId());
         failure.setStatus(2);
         failure.setCategory(messages[16]);
         failure.setFileName(fileName);
         failure.setDataType(receivedFile.getDataType());
         failure.setPriority(1);
         failure.setPrincipalId(receivedFile.getSendingPrincipalId());
         failure.addProperty(messages[13], targetDir);
         failure.addProperty(messages[5], receivedFile.getMessageId());
         failure.addProperty(messages[15], messages[12]);
         this.context.getEventSink().publish(failure);
         // Rethrowing hands the original exception to the caller once the failure event is out.
         throw e;
      }
   }

   @Override
   public String toString() {
      int[] flags = EventBus.getState();
      // Uses the runtime class name, so subclasses show their own class.
      String text = messages[20] + this.service.getServiceId() + '\'' + messages[18] + this.getClass().getName() + "" + '}';
      if(flags != null) {
         MessageCodeException.setMarkers(new String[1]);
      }

      return text;
   }

   /**
    * Replaces the shared array for every instance; getHooks returns this same reference.
    */
   public static void setHooks(MessageCodeException[] newHooks) {
      hooks = newHooks;
   }

   public static MessageCodeException[] getHooks() {
      return hooks;
   }
}
