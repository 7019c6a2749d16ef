package com.obs.desktopclient;

import com.ServerClient;
import com.KeyRecord;
import com.Diagnostics;
import com.alvotec.DigestUtil;
import com.alvotec.AppLog;

import java.io.File;
import java.util.UUID;

public class LicenseStore {

   private LicenseContext context;
   private Diagnostics diagnostics;
   private KeyRecord keyRecord;
   private static AppLog log;
   private static final String[] strings;

   // Decodes the packed string table used by this class
   static {
      String[] decoded = new String[22];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      char chunkLength = '\f';
      int offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
            case 0:
               key = 66;
               break;
            case 1:
               key = 28;
               break;
            case 2:
               key = 8;
               break;
            case 3:
               key = 68;
               break;
            case 4:
               key = 113;
               break;
            case 5:
               key = 6;
               break;
            default:
               key = 80;
               break;
            }
            chars[i] = (char) (chars[i] ^ (45 ^ key));
         }
         decoded[count++] = new String(chars).intern();
         if ((offset += chunkLength) >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(offset);
      }

      String packedTail = "";
      int packedTailLength = packedTail.length();
      char tailChunkLength = '\u0005';
      int tailOffset = -1;
      while (true) {
         tailOffset++;
         char[] chars = packedTail.substring(tailOffset, tailOffset + tailChunkLength).toCharArray();
         for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
            case 0:
               key = 66;
               break;
            case 1:
               key = 28;
               break;
            case 2:
               key = 8;
               break;
            case 3:
               key = 68;
               break;
            case 4:
               key = 113;
               break;
            case 5:
               key = 6;
               break;
            default:
               key = 80;
               break;
            }
            chars[i] = (char) (chars[i] ^ (93 ^ key));
         }
         decoded[count++] = new String(chars).intern();
         if ((tailOffset += tailChunkLength) >= packedTailLength) {
            break;
         }
         tailChunkLength = packedTail.charAt(tailOffset);
      }

      strings = decoded;
      log = new AppLog(LicenseStore.class.getName());
   }

   public LicenseStore(LicenseContext context) {
      this.context = context;
      File file = this.context.getFile();
      if (!file.exists()) {
         return;
      }
      if (!file.canRead()) {
         log.error(strings[18]);
         return;
      }
      if (!file.canWrite()) {
         log.error(strings[3]);
         return;
      }
      try {
         this.diagnostics = Diagnostics.load(this.getDeviceKey(), file.getAbsolutePath());
         if (this.diagnostics == null) {
            throw new Exception(strings[21]);
         }
         this.keyRecord = this.diagnostics.getKeyStore().getKey(this.context.getAlias());
         log.debug((Object) (strings[11] + (this.keyRecord != null ? this.keyRecord.getLabel() : strings[20])));
         log.debug((Object) (strings[12] + this.getExpiry()));
      } catch (Exception e) {
         log.error(strings[4] + e.getMessage());
         // An unreadable store file is removed so it can be recreated
         if (!file.delete()) {
            log.warn(strings[14]);
            throw new RuntimeException(strings[6] + file.getAbsolutePath());
         }
      }
   }

   public boolean isActivated() {
      if (this.context.getAlias() == null) {
         return false;
      }
      if (this.diagnostics == null) {
         return false;
      }
      if (!Diagnostics.isSupported()) {
         return false;
      }
      if (this.keyRecord == null) {
         return false;
      }
      return this.keyRecord.getSignature() != null;
   }

   public String getExpiry() {
      if (this.keyRecord != null && this.keyRecord.getLabel() != null) {
         return Long.toString(this.diagnostics.getKeyStore().getKey(this.keyRecord.getLabel()).getExpiryTime());
      }
      return strings[1];
   }

   public void activate() throws Exception {
      log.info((Object) strings[19]);
      File file = this.context.getFile();
      this.diagnostics = Diagnostics.load(this.getDeviceKey(), file.getAbsolutePath());
      this.diagnostics.getKeyStore().store(file.getAbsolutePath(), this.getDeviceKey());
      this.keyRecord = this.diagnostics.generate(this.context.getAlias());
      if (this.keyRecord == null) {
         throw new Exception(strings[8]);
      }
      log.debug((Object) (strings[0] + (this.keyRecord != null ? this.keyRecord.getLabel() : strings[20])));
   }

   // Generates a key in a temporary store, then reloads the real store if one was active
   public void revalidate() throws Exception {
      log.info((Object) strings[15]);
      File tempFile = File.createTempFile(UUID.randomUUID().toString(), (String) null);
      try {
         Diagnostics tempDiagnostics = Diagnostics.load(this.getDeviceKey(), tempFile.getAbsolutePath());
         tempDiagnostics.getKeyStore().store(tempFile.getAbsolutePath(), this.getDeviceKey());
         KeyRecord tempRecord = tempDiagnostics.generate(this.context.getAlias());
         if (tempRecord == null) {
            throw new Exception(strings[10]);
         }
         log.debug((Object) (strings[7] + (tempRecord != null ? tempRecord.getLabel() : strings[20])));
      } finally {
         tempFile.delete();
         if (this.keyRecord != null) {
            File file = this.context.getFile();
            this.diagnostics = Diagnostics.load(this.getDeviceKey(), file.getAbsolutePath());
            this.keyRecord = this.diagnostics.getKeyStore().getKey(this.context.getAlias());
         }
      }
   }

   public void deactivate() throws Exception {
      File file = this.context.getFile();
      if (file.exists() && !file.delete()) {
         log.error(strings[5] + file.getAbsolutePath());
      }
      this.diagnostics = null;
      this.keyRecord = null;
   }

   public String encrypt(String text) throws Exception {
      if (text.trim().length() < this.keyRecord.getVersion()) {
         throw new Exception(strings[13]);
      }
      String result = this.diagnostics.encrypt(this.keyRecord, text);
      this.diagnostics.save();
      return result;
   }

   public String decrypt(String text) throws Exception {
      if (this.diagnostics != null && this.keyRecord != null) {
         log.debug((Object) strings[16]);
         return ServerClient.decodeChars(text.toCharArray(), this.diagnostics.getKeyStore(), this.keyRecord);
      }
      log.warn(strings[17]);
      return strings[9];
   }

   public int getMaxLength() {
      return this.keyRecord.getType();
   }

   public int getMinLength() {
      return this.keyRecord.getVersion();
   }

   public boolean isOfflineAllowed() {
      return this.context.isOfflineAllowed();
   }

   private String getDeviceKey() {
      return DigestUtil.toHex(DigestUtil.digest(this.context.getDeviceId().getBytes(), strings[2]));
   }
}
