/*
 * Exchanges encrypted requests with a remote key server on behalf of a local Vault and its
 * KeyRecords. Each public operation packs a payload with DataOutputStream, encrypts it with a
 * cipher built from the record, and sends it through sendRequest. sendRequest builds the request
 * URL from the record's label and hands the body to post. The reply is then unwrapped, with
 * SecureCipher and the session key in most operations and then with the vault's keys. post writes
 * a raw request over a plain Socket when useProxy is set, or otherwise uses an HttpURLConnection
 * from CertificateUtils; the static protocol, host and port fields override the matching parts of
 * the URL it is given. Log text, request lines and URL pieces are looked up by fixed index in the
 * strings table, which the static initializer fills before any method can run.
 */
package com;

import com.alvotec.AppLog;
import com.alvotec.CertificateUtils;
import com.obs.desktopclient.ProxySettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class ServerClient {

   /**
    * Created at the end of the static initializer, after the strings table, so no code in that
    * initializer logs through it.
    */
   private static AppLog log;
   /**
    * Handed to CertificateUtils.openConnection on the HttpURLConnection path and logged when
    * enabled; post checks it for null before logging, but the socket path never reads it.
    */
   public static ProxySettings proxySettings;
   /**
    * When non-null, replaces the protocol of every address passed to post.
    */
   public static String protocol;
   /**
    * When non-null, replaces the host of every address passed to post, on both the socket and the
    * connection path.
    */
   public static String host;
   /**
    * post uses the address's own port only when this is -1; with the default of 80 every request
    * goes to port 80 whatever the address says.
    */
   public static int port;
   /**
    * When true, post skips HttpURLConnection and writes the request bytes itself over a Socket to
    * the target host and port.
    */
   public static boolean useProxy;
   /**
    * Captured once at class initialization, so later changes to the log level do not change these
    * checks; post also calls log.isDebugEnabled() directly in one place.
    */
   private static final boolean debugEnabled;
   private static String sessionId;
   /**
    * Holds 94 entries, addressed by fixed positions in every method below, so the order of entries
    * must not change.
    */
   private static final String[] strings;


   // Decodes the string table.
   static {
      String[] decoded = new String[94];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      setSessionId(null);
      // Chunks are read in sequence: the first chunk has this length, and the character that
      // follows each chunk gives the next chunk's length. Pre-incrementing offset skips that
      // length character.
      char chunkLength = 3;
      int offset = -1;

      while(true) {
         char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
         int key = 28;

         for(int pos = 0; chars.length > pos; ++pos) {
            char value = chars[pos];
            byte mask;
            switch(pos % 7) {
            case 0:
               mask = 16;
               break;
            case 1:
               mask = 14;
               break;
            case 2:
               mask = 46;
               break;
            case 3:
               mask = 16;
               break;
            case 4:
               mask = 49;
               break;
            case 5:
               mask = 101;
               break;
            default:
               mask = 10;
            }

            // Each character is XORed with the pass key (28 here, 101 in the second pass) and with
            // a mask picked by its position modulo 7. The mask cycles through seven values.
            chars[pos] = (char)(value ^ key ^ mask);
         }

         decoded[count++] = (new String(chars)).intern();
         if((offset += chunkLength) >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      // The second pass keeps filling the same array from where count stopped, with its own key
      // and a first chunk length of 40.
      encoded = "";
      encodedLength = "".length();
      chunkLength = 40;
      offset = -1;

      while(true) {
         char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
         int key = 101;

         for(int pos = 0; chars.length > pos; ++pos) {
            char value = chars[pos];
            byte mask;
            switch(pos % 7) {
            case 0:
               mask = 16;
               break;
            case 1:
               mask = 14;
               break;
            case 2:
               mask = 46;
               break;
            case 3:
               mask = 16;
               break;
            case 4:
               mask = 49;
               break;
            case 5:
               mask = 101;
               break;
            default:
               mask = 10;
            }

            chars[pos] = (char)(value ^ key ^ mask);
         }

         decoded[count++] = (new String(chars)).intern();
         if((offset += chunkLength) >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      strings = decoded;
      log = new AppLog(ServerClient.class.getName());
      protocol = null;
      host = null;
      // With 80 here, post's -1 fallback to the URL's port applies only if a caller sets port to
      // -1.
      port = 80;
      useProxy = false;
      debugEnabled = log.isDebugEnabled();
   }


   /**
    * Returns the response body, capped at 10240 bytes, or null after logging. Every exception is
    * caught inside, including the size-limit IOException and a non-200 status, so callers see null
    * rather than an exception.
    */
   private static byte[] post(String address, byte[] body) throws IOException {
      HttpURLConnection connection = null;
      Socket socket = null;
      InputStream input = null;

      try {
         URL url = new URL(address);
         byte[] received = new byte[0];
         String targetProtocol = protocol != null ? protocol : url.getProtocol();
         String targetHost = host != null ? host : url.getHost();
         int targetPort = port != -1 ? port : url.getPort();
         URL target = new URL(targetProtocol, targetHost, targetPort, url.getFile());

         if(log.isDebugEnabled()) {
            log.debug(strings[68] + targetHost + strings[37] + targetPort + strings[34] + targetProtocol + strings[58] + target.getFile());
            if(proxySettings != null && proxySettings.isProxyEnabled()) {
               log.debug(strings[80] + proxySettings.getProxyHost() + "" + proxySettings.getProxyPort());
            }
         }

         if(useProxy) {
            try {
               socket = new Socket();
            } catch (Exception e) {
               throw new IOException(strings[63]);
            }

            if(socket == null) {
               throw new IOException(strings[77]);
            }

            // Reads on the socket time out after 25 seconds, and the connect attempt after 5
            // seconds, both in milliseconds.
            socket.setSoTimeout(25000);
            socket.connect(new InetSocketAddress(target.getHost(), target.getPort()), 5000);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            if(debugEnabled) {
               System.out.println(strings[89] + target.getFile() + strings[25]);
            }

            // The request line, a fixed header and a content-length line are built from table
            // entries and body.length. They are flushed before the body so the headers go out
            // first.
            output.write((strings[39] + target.getFile() + strings[54]).getBytes());
            output.write(strings[30].getBytes());
            output.write((strings[20] + body.length + strings[62]).getBytes());
            output.flush();
            output.write(body);
            output.flush();
            if(debugEnabled) {
               System.out.println(strings[38] + body.length + strings[81]);
            }

            input = socket.getInputStream();
            // Leaves the stream at the start of the body. The status line is not examined on this
            // path, while the connection path requires status 200.
            skipHeaders(input);
         } else {
            connection = CertificateUtils.openConnection(target, proxySettings);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod(strings[12]);
            OutputStream output = connection.getOutputStream();

            // The output stream is closed before getResponseCode so that the whole body has been
            // sent when the status is read.
            try {
               output.write(body);
            } finally {
               try {
                  if(output != null) {
                     output.close();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if(connection.getResponseCode() != 200) {
               throw new IOException(strings[71] + connection.getResponseCode());
            }

            input = connection.getInputStream();
         }

         if(debugEnabled) {
            log.debug(strings[21]);
         }

         // Bytes are read one at a time, each into an array one longer than before. Once the array
         // reaches 10241 bytes an IOException is thrown, so at most 10240 bytes are ever returned.
         try {
            int read;
            while((read = input.read()) != -1) {
               byte[] grown = new byte[received.length + 1];
               System.arraycopy(received, 0, grown, 0, received.length);
               grown[grown.length - 1] = (byte)read;
               received = grown;
               if(received.length > 10240) {
                  throw new IOException(strings[55]);
               }
            }
         } catch (EOFException e) {
            e.printStackTrace();
         }

         input.close();
         if(input != null) {
            input.close();
         }

         if(debugEnabled) {
            log.debug(strings[69] + received.length + strings[44]);
         }

         return received;
      } catch (Exception e) {
         log.error(e.getMessage(), e);
      } finally {
         // Cleanup runs on success and on failure. Any error while closing the socket or the
         // stream is ignored.
         if(connection != null) {
            connection.disconnect();
         }

         if(socket != null) {
            try {
               socket.close();
            } catch (Exception e) {
               ;
            }
         }

         if(input != null) {
            try {
               input.close();
            } catch (Exception e) {
               ;
            }
         }
      }

      // Reached only after the catch block has logged an exception.
      if(debugEnabled) {
         log.debug(strings[85]);
      }

      return null;
   }

   // Reads past the response headers up to the first empty line.
   private static void skipHeaders(InputStream input) throws IOException {
      int previous = -1;

      while(true) {
         int read = input.read();
         // A CR followed by LF collapses to a single LF, so CRLF CRLF and LF LF both end the
         // headers. A CR followed by anything else is reported on stderr, and that following byte
         // is used. Example: bytes 13 10 13 10 yield 10 (previous -1), then 10 with previous 10,
         // and the method returns.
         if(read == 13) {
            read = input.read();
            if(read != 10) {
               System.err.println(strings[75] + read + strings[13]);
            }
         }

         if(previous == 10 && read == 10) {
            return;
         }

         previous = read;
         // End of stream also returns, so headers cut off early do not loop forever.
         if(read == -1) {
            return;
         }
      }
   }

   /**
    * Posts body to the URL formed from a table prefix, the first 12 characters of id and path.
    * path is extended with SecureCipher.requestSuffix when that suffix is not empty. An id shorter
    * than 12 characters throws StringIndexOutOfBoundsException, which is not caught here.
    */
   protected static byte[] sendRequest(String id, String path, byte[] body) throws LoaderException {
      if(SecureCipher.requestSuffix.length() > 0) {
         path = path + "" + SecureCipher.requestSuffix;
      }

      // The four 3-character slices are joined with empty strings, so idPath equals
      // id.substring(0, 12). For example, ABCDEFGHIJKLMN gives ABCDEFGHIJKL.
      String idPath = id.substring(0, 3) + "" + id.substring(3, 6) + "" + id.substring(6, 9) + "" + id.substring(9, 12);

      try {
         return post(strings[15] + idPath + path, body);
      } catch (IOException e) {
         if(debugEnabled) {
            e.printStackTrace();
         }

         // Any IOException becomes a LoaderException carrying the full id.
         throw new LoaderException(strings[3] + id);
      }
   }

   /**
    * Fetches and fills a KeyRecord for id. The request is the vault's public key followed by the
    * first 16 bytes of the session key, so a session key shorter than 16 bytes makes arraycopy
    * throw. The reply holds an int length, that many encrypted bytes, an int key length and the
    * key bytes. The encrypted block, once decrypted with the vault's keys, yields serial, version,
    * type, timestamp and an optional host.
    */
   public static KeyRecord downloadRecord(String id, Vault vault) throws LoaderException, IOException, ProcessException {
      KeyRecord record = new KeyRecord();

      try {
         byte[] sessionKey = SecureCipher.getSessionKey();
         byte[] publicKey = vault.getKeys().getPublicKeyBytes();
         byte[] request = new byte[publicKey.length + 16];
         System.arraycopy(publicKey, 0, request, 0, publicKey.length);
         System.arraycopy(sessionKey, 0, request, publicKey.length, 16);
         byte[] response = sendRequest(id, strings[65] + id, request);
         if(debugEnabled) {
            log.debug(strings[90] + (response == null ? strings[47] : String.valueOf(response.length)) + strings[76]);
         }

         // The reply begins with the length of the encrypted block (128).
         byte[] header = new byte[4];
         header[0] = 0;
         header[1] = 0;
         header[2] = 0;
         header[3] = -128;
         if(response == null || response.length == 0) {
            throw new LoaderException(strings[56]);
         }

         // A reply shorter than four bytes throws ArrayIndexOutOfBoundsException here. Any
         // mismatch throws LoaderException with the raw reply as text.
         for(int index = 0; index < header.length; ++index) {
            if(response[index] != header[index]) {
               throw new LoaderException(strings[72] + new String(response));
            }
         }

         System.out.flush();
         DataInputStream data = new DataInputStream(new ByteArrayInputStream(response));
         // The header check has fixed the bytes 00 00 00 80, so this readInt returns 128 and the
         // encrypted block is 128 bytes.
         byte[] encrypted = new byte[data.readInt()];
         if(debugEnabled) {
            log.debug(strings[18] + encrypted.length + strings[82]);
         }

         System.out.flush();
         data.read(encrypted);
         int keyLength = data.readInt();
         if(debugEnabled) {
            log.debug(strings[36] + keyLength + strings[86]);
         }

         byte[] keyBytes = new byte[keyLength];
         data.read(keyBytes, 0, keyLength);
         // The key bytes are decoded by SecureCipher.keyCodec and only their key data is stored in
         // the record.
         record.setPublicKey(SecureCipher.keyCodec.decodeKey(keyBytes, null).getKeyData());
         DataInputStream details = new DataInputStream(new ByteArrayInputStream(vault.getKeys().decrypt(encrypted)));
         // Fields are read in a fixed order that must match the server: UTF serial parsed by
         // Codec.parse, int version, int type, then a UTF timestamp parsed as a long.
         record.setSerial(Codec.parse(details.readUTF()));
         record.setVersion(details.readInt());
         record.setType(details.readInt());
         record.setTimestamp(Long.parseLong(details.readUTF()));
         record.setLabel(id);

         // Any failure to read the host sets it to an empty string and does not fail the whole
         // download.
         try {
            record.setHost(details.readUTF());
         } catch (Exception e) {
            record.setHost("");
         }

         if(debugEnabled) {
            log.debug(strings[14]);
            log.debug(record);
         }

         return record;
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }

      return record;
   }

   public static String encodeString(KeyRecord record, String value, Vault vault) throws LoaderException, IOException {
      return encodeChars(record, value.toCharArray(), vault);
   }

   /**
    * The payload is the value as UTF, the session key length and the session key. It is encrypted
    * with the record's cipher; if that fails the payload stays empty and is still sent. The reply
    * is decrypted first with the session key and then with the vault's keys, and holds a UTF reply
    * followed by signature bytes. The result is a code from a digest over the reply and the record
    * cipher's public key, and the signature is stored on the record.
    */
   public static String encodeChars(KeyRecord record, char[] value, Vault vault) throws LoaderException, IOException {
      byte[] sessionKey = SecureCipher.getSessionKey();
      ByteArrayInputStream replyInput = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      byte[] response = new byte[0];
      output.writeUTF(new String(value));
      output.writeInt(sessionKey.length);
      output.write(sessionKey);
      byte[] encrypted = new byte[0];

      try {
         encrypted = record.createCipher(1024).encrypt(buffer.toByteArray());
      } catch (ProcessException e) {
         e.printStackTrace();
      }

      if(debugEnabled) {
         log.debug(strings[29]);
      }

      String label = record.getLabel();
      response = SecureCipher.decrypt(sendRequest(label, strings[84] + record.getTimestamp() + strings[4] + record.getLabel(), encrypted), sessionKey);
      if(debugEnabled) {
         log.debug(strings[70] + response.length + strings[52]);
      }

      try {
         replyInput = new ByteArrayInputStream(vault.getKeys().decrypt(response));
      } catch (ProcessException e) {
         e.printStackTrace();
      }

      DataInputStream data = new DataInputStream(replyInput);
      String reply = data.readUTF();
      AsymmetricKeys cipher = record.createCipher(1024);
      MessageDigest digest = null;

      try {
         digest = MessageDigest.getInstance(strings[24]);
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      }

      // When the algorithm is unavailable the method returns an empty string and leaves the
      // record's signature unchanged.
      if(digest == null) {
         return "";
      }

      digest.update(reply.getBytes(), 0, reply.getBytes().length);
      if(debugEnabled) {
         log.debug(strings[40] + reply.getBytes().length);
      }

      digest.update(cipher.getPublicKeyBytes(), 0, cipher.getPublicKeyBytes().length);
      if(debugEnabled) {
         log.debug(strings[27] + cipher.getPublicKeyBytes().length);
      }

      byte[] hash = digest.digest();
      // The code starts at 1 and adds Codec.fold of each digest byte with argument 6. Codec.format
      // then turns the sum into the returned string.
      long total = 1L;

      for(int index = 0; index < hash.length; ++index) {
         total += Codec.fold(hash[index], 6);
      }

      String result = Codec.format(total);
      byte[] signature = SecureCipher.keyCodec.readBytes(data);
      record.setSignature(signature);
      if(debugEnabled) {
         log.debug(strings[79] + signature.length);
      }

      return result;
   }

   public static String buildChecksum(Vault vault, KeyRecord record) {
      // Checks the record's own host.
      return buildChecksumFor(vault, record, record.getHost());
   }

   /**
    * Returns value only when the server confirms it, otherwise null. Only the session key goes
    * into the encrypted payload; value travels in the URL after Codec.encode. Every exception is
    * printed to stderr and turns the result into null.
    */
   public static String buildChecksumFor(Vault vault, KeyRecord record, String value) {
      String result = null;
      if(debugEnabled) {
         System.err.println(strings[50]);
      }

      byte[] sessionKey = SecureCipher.getSessionKey();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      byte[] response = new byte[0];

      try {
         if(debugEnabled) {
            System.err.println(strings[6]);
         }

         if(debugEnabled) {
            System.err.println(strings[91] + sessionKey.length);
         }

         output.writeInt(sessionKey.length);
         if(debugEnabled) {
            System.err.println(strings[83]);
         }

         output.write(sessionKey);
         byte[] encrypted = new byte[0];

         try {
            encrypted = record.createCipher(1024).encrypt(buffer.toByteArray());
         } catch (ProcessException e) {
            e.printStackTrace();
         }

         if(debugEnabled) {
            System.err.println(strings[2] + value);
         }

         if(debugEnabled) {
            System.err.println(strings[92] + (value != null ? value : "") + strings[11]);
         }

         if(debugEnabled) {
            System.err.println(strings[26] + record.getLabel() + strings[48]);
         }

         response = sendRequest(record.getLabel(), strings[41] + Codec.encode(value) + strings[0] + record.getTimestamp() + strings[32] + record.getLabel(), encrypted);
         if(debugEnabled) {
            System.err.println(strings[17] + response.length + strings[78]);
         }

         // Only a reply whose length is a multiple of 16 is decrypted with the session key; any
         // other reply is dropped as empty. If that decryption throws, the raw reply is kept and
         // processing goes on.
         if(response.length % 16 == 0) {
            try {
               response = SecureCipher.decrypt(response, sessionKey);
            } catch (Exception e) {
               System.err.println(strings[87]);
            }
         } else {
            response = new byte[0];
         }

         if(debugEnabled) {
            System.err.println(strings[88] + response.length + strings[1]);
         }

         // Replies under 24 bytes, including a dropped one, give null without touching the vault's
         // keys.
         if(response.length < 24) {
            return null;
         }

         if(debugEnabled) {
            System.err.println(strings[66]);
         }

         DataInputStream data = new DataInputStream(new ByteArrayInputStream(vault.getKeys().decrypt(response)));
         // The first UTF field is parsed and then discarded; only the second one, the expected
         // hash, is compared.
         Codec.parse(data.readUTF());
         String expected = data.readUTF();
         if(debugEnabled) {
            System.err.println(strings[7] + expected);
         }

         String hash = Hashing.hash(value);
         if(debugEnabled) {
            System.err.println(strings[51] + hash);
         }

         // Prefixing "" turns null into the text null on both sides. For example, if both hashes
         // are null, null equals null and the result becomes value.
         if(("" + hash).equals("" + expected)) {
            result = value;
            if(debugEnabled) {
               System.err.println(strings[33] + result);
            }
         }
      } catch (Exception e) {
         System.err.println(strings[8] + e);
         e.printStackTrace(System.err);
         result = null;
      }

      if(debugEnabled) {
         System.err.println(strings[73] + result);
      }

      return result;
   }

   /**
    * Sends value in the same payload layout as encodeChars and reads back a string. result starts
    * as a table entry, which is returned when an IOException or ProcessException is caught.
    * Diagnostics status is cleared at each step; a ProcessException sets it to that exception's
    * message.
    */
   public static String decodeChars(char[] value, Vault vault, KeyRecord record) throws LoaderException {
      byte[] sessionKey = SecureCipher.getSessionKey();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      String result = strings[23];

      try {
         output.writeUTF(new String(value));
         output.writeInt(sessionKey.length);
         output.write(sessionKey);
         byte[] encrypted = new byte[0];

         try {
            encrypted = record.createCipher(1024).encrypt(buffer.toByteArray());
         } catch (ProcessException e) {
            e.printStackTrace();
         }

         byte[] reply = sendRequest(record.getLabel(), strings[19] + record.getLabel() + strings[35] + record.getTimestamp() + strings[57], encrypted);
         Diagnostics.setStatus("");
         byte[] decrypted = SecureCipher.decrypt(reply, sessionKey);
         Diagnostics.setStatus("");
         if(debugEnabled) {
            log.debug(strings[49] + decrypted.length + strings[1]);
         }

         if(decrypted == null || decrypted.length == 0) {
            // An empty decrypted reply returns its own table entry.
            return strings[64];
         }

         // Short replies carry a status code in their first byte.
         if(decrypted.length < 24) {
            Diagnostics.setStatus("");
            // The first byte is read as a signed byte, so -11 matches the byte 0xF5. Codes 105 and
            // 112 share one entry, and every other code maps to a third entry.
            int code = decrypted[0];
            if(code == -11) {
               result = strings[16];
            } else if(code == 105 || code == 112) {
               result = strings[45];
            } else {
               result = strings[5];
            }

            return result;
         }

         Diagnostics.setStatus("");
         // Replies of 24 bytes or more are decrypted with the vault's keys, and their first UTF
         // field is the result.
         ByteArrayInputStream replyInput = new ByteArrayInputStream(vault.getKeys().decrypt(decrypted));
         result = new DataInputStream(replyInput).readUTF();
         Diagnostics.setStatus("");
      } catch (IOException e) {
         Diagnostics.setStatus("");
         e.printStackTrace();
      } catch (ProcessException e) {
         Diagnostics.setStatus(e.getMessage());
         e.printStackTrace();
      }

      return result;
   }

   private static void noop() {
   }

   // Derives a numeric code from a digest over the vault key, the given values and the table entries.
   protected static String computeHash(String first, String second, Vault vault, Hashtable table) {
      // total stays 1 when the digest algorithm is missing or any step throws, for example a table
      // entry that is absent or has the wrong type. The result is then Codec.format(1).
      long total = 1L;

      try {
         if(debugEnabled) {
            log.debug(strings[53] + vault.getKeys().getPublicKeyBytes().length + strings[59] + first + "" + first.length() + strings[28] + second + "" + second.length() + strings[67] + ((byte[])table.get(strings[93])).length + strings[9] + (String)table.get(strings[31]) + "" + ((String)table.get(strings[22])).length() + strings[43] + ((AsymmetricKeys)table.get(strings[60])).getPublicKeyBytes().length);
         }

         MessageDigest digest = null;

         try {
            digest = MessageDigest.getInstance(strings[46]);
         } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
         }

         // The digest covers, in this order, the vault's public key, first, second, the byte array
         // stored under one table key, a string stored under another, and the public key of the
         // AsymmetricKeys entry. For the two strings, the length passed is the string's character
         // count.
         if(digest != null) {
            byte[] publicKey = vault.getKeys().getPublicKeyBytes();
            digest.update(publicKey, 0, publicKey.length);
            digest.update(first.getBytes(), 0, first.length());
            digest.update(second.getBytes(), 0, second.length());
            byte[] entry = (byte[])table.get(strings[74]);
            digest.update(entry, 0, entry.length);
            digest.update(((String)table.get(strings[22])).getBytes(), 0, ((String)table.get(strings[22])).length());
            byte[] otherKey = ((AsymmetricKeys)table.get(strings[61])).getPublicKeyBytes();
            digest.update(otherKey, 0, otherKey.length);
            byte[] hash = digest.digest();

            for(int index = 0; index < hash.length; ++index) {
               total += Codec.fold(hash[index], 6);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(debugEnabled) {
         log.debug(strings[10] + total);
      }

      return Codec.format(total);
   }

   /**
    * Cleared to null during class initialization and otherwise changed only through this setter.
    */
   public static void setSessionId(String value) {
      sessionId = value;
   }

   public static String getSessionId() {
      return sessionId;
   }
}
