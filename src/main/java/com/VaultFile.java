/*
 * Keeps an in-memory list of credential entries with lookup maps by name and by alias, and saves
 * or loads the whole set as one passphrase-encrypted XML document. Saving runs writeEncrypted,
 * then buildElements, XMLOutputter, encrypt and the file write; loading runs load, decrypt,
 * SAXBuilder, parseDocument, parseEntries and finally replaceEntries. Every change to the list
 * goes through replaceEntries, which rebuilds both maps and can switch the object into merge mode
 * for good when names repeat. The static initializer must fill the string table before the shared
 * keyFactory is built, because element, attribute and algorithm names all come from that table.
 */
package com;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class VaultFile {

   /**
    * Shared by all instances and created once when the class loads. It both generates fresh key
    * material and restores key material from stored bytes.
    */
   private static KeyFactory keyFactory;

   public static final int formatVersion = 3;

   private int revision = -1;
   private long timestamp = -1;
   private ByteBlob keyMaterial;
   /**
    * Holds Credentials objects in the order given, and writeEncrypted saves them in this order.
    */
   private final List entries = new ArrayList();
   
   /**
    * Keys are plain names normally and name plus alias in merge mode; the map is cleared and
    * refilled on every replaceEntries.
    */
   private final HashMap entriesByName = new HashMap();
   /**
    * Always keyed by alias; when aliases repeat, the later entry in the list wins.
    */
   private final HashMap entriesByAlias = new HashMap();
   
   /**
    * Only ever set to true, so once names repeat the object stays in merge mode for its lifetime.
    */
   private boolean mergeMode = false;
   private boolean locked;
   private String hint;

   private String note;

   private static final String[] strings;

   public int getRevision() {
      return revision;
   }

   public void setRevision(int revision) {
      this.revision = revision;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public ByteBlob getKeyMaterial() {
      return keyMaterial;
   }

   public void setKeyMaterial(ByteBlob keyMaterial) {
      this.keyMaterial = keyMaterial;
   }

   public List getEntries() {
      return entries;
   }

   /**
    * Copies into newEntries and clears entries only at the end, because callers such as addEntry
    * pass the entries list itself; clearing first would empty the input. Example: names bank,
    * mail, bank. The first pass stops at the second bank, sets merge mode and calls itself once.
    * The second pass keys each name with its alias, so bank with alias a1 becomes banka1, and
    * getEntryByName("bank") then finds nothing.
    */
   public void replaceEntries(List entryList) {
      
      List newEntries = new ArrayList();
      
      entriesByName.clear();
      entriesByAlias.clear();

      // detect duplicates - if true - set secondary mode and force a re-call
      if(!getMergeMode()) {
         for(Iterator e = entryList.iterator();e.hasNext();) {
            Credentials entry = (Credentials)e.next();
            if(entriesByName.containsKey(entry.getName())) {
               setMergeMode(true);
               break;
            }
            newEntries.add(entry);
            entriesByName.put(entry.getName(), entry);
            entriesByAlias.put(entry.getAlias(), entry);
         }
         if(getMergeMode()){
            replaceEntries(entryList);
            return;
         }
      }
      else {
         for(Iterator e = entryList.iterator();e.hasNext();) {
            Credentials entry = (Credentials)e.next();
            newEntries.add(entry);
            
            // names may repeat in merge mode, so the alias is appended to keep the keys distinct
            entriesByName.put(entry.getName()+""+entry.getAlias(), entry);
            entriesByAlias.put(entry.getAlias(), entry);
         }
      }

      entries.clear();
      entries.addAll(newEntries);
   }

   /**
    * Appends the entry and then rebuilds both maps, so adding a repeated name here switches merge
    * mode on.
    */
   public void addEntry(Credentials entry) {
      getEntries().add(entry);
      replaceEntries(getEntries());
   }

   public void removeEntry(Credentials entry) {
      getEntries().remove(entry);
      replaceEntries(getEntries());
   }

   /**
    * An unknown name yields null, and removing null from the list changes nothing, so the maps are
    * rebuilt unchanged.
    */
   public void removeEntryByName(String name) {
      Credentials entryToDelete = getEntryByName(name);
      removeEntry(entryToDelete);
   }

   /**
    * A null passphrase fails here, before any file is opened.
    */
   public void save(String fileName, String passphrase) {
      saveToPath(fileName, passphrase.toCharArray());
   }
   
   public void saveToPath(String fileName, char[] passphrase) {
      File file = new File(DebugLog.resolvePath(fileName));

      writeEncrypted(this, file, passphrase);
   }

   /**
    * An IOException from opening or writing the file is rethrown unchecked, while a failure in
    * close is ignored.
    */
   public static void writeEncrypted(VaultFile vaultFile, File file, char[] password) {
      try {

         Document doc = new Document();

         Element root = new Element(strings[25]);

         doc.setRootElement(root);

         root.setAttribute(strings[38], vaultFile.getRevision()+"");
         root.addContent(new Element(strings[23]).setText(vaultFile.getTimestamp()+""));

         // Key material must be set. Its payload and tag are stored as two separate Base64 texts.
         root.addContent(new Element(strings[7]).setText(new String(Base64.encode(vaultFile.getKeyMaterial().getPayload()))));
         root.addContent(new Element(strings[3]).setText(new String(Base64.encode(vaultFile.getKeyMaterial().getTag()))));

         Element stateExtraElement = new Element(strings[30]);
         stateExtraElement.setAttribute(strings[4], vaultFile.getLocked() + "");

         // A null hint or note is written as an empty attribute, so after a reload it comes back
         // as an empty string rather than null.
         stateExtraElement.setAttribute(strings[31], vaultFile.getHint() == null ? "" : vaultFile.getHint());
         stateExtraElement.setAttribute(strings[8], vaultFile.getNote() == null ? "" : vaultFile.getNote());

         root.addContent(stateExtraElement);
         root.addContent(new Element(strings[5]).addContent(buildElements(vaultFile)));

         String xml = new XMLOutputter().outputString(doc);

         byte[] vaultData = xml.getBytes();
         // The whole XML is encrypted in one call, and any failure there surfaces as a
         // RuntimeException from encrypt.
         byte[] encryptedVault = encrypt(vaultData, password);

         FileOutputStream fileWriter = new FileOutputStream(file);

         try {
            fileWriter.write(encryptedVault);
            fileWriter.flush();
         }
         catch(Exception f) {
            throw f;
         }
         finally {
            if(fileWriter != null) {
               try {
                  fileWriter.close();
               }
               catch(Exception g) {

               }
            }
         }
      }
      catch (IOException e) {
         throw new RuntimeException(e);
      }
   }


   /**
    * Returns one element per entry in list order; a null vault gives an empty list.
    */
   private static Collection buildElements(VaultFile f) {
      List l = new ArrayList();
      
      try{
         if(f == null) 
            return l;
         
         for (Iterator i = f.getEntries().iterator(); i.hasNext();) {
            Credentials entry = (Credentials) i.next();
   
            Element credElement = new Element(strings[42]);
   
            credElement.setAttribute(strings[0], entry.getAlias())
                       .setAttribute(strings[2], entry.getType() + "")
                       .setAttribute(strings[22], entry.getFlags() + "")
                       .setAttribute(strings[9], entry.getName());
   
   
            credElement.addContent(new Element(strings[23]).setText(entry.getTimestamp() + ""));
            credElement.addContent(new Element(strings[24]).setText(new String(Base64.encode(entry.getData()))));
            credElement.addContent(new Element(strings[29]).setText(entry.getComment()));
            // Only the key's encoded bytes are stored, and parseEntries restores them through
            // keyFactory with no tag.
            credElement.addContent(new Element(strings[40]).setText(new String(Base64.encode(entry.getKey().getEncoded()))));
   
            l.add(credElement);
         }
      } catch(RuntimeException  ex){
         throw ex;
      }
      return l;
   }

   /**
    * Builds a fresh VaultFile from the document instead of filling this one. A
    * DataConversionException is printed and the partly filled object is still returned. A missing
    * timestamp or a missing entries container ends in an unchecked exception instead.
    */
   public VaultFile parseDocument(Document doc) {
      VaultFile f = new VaultFile();

      Element root = doc.getRootElement();

      try {
         f.setRevision(root.getAttribute(strings[36]).getIntValue());
         f.setTimestamp(Long.parseLong(root.getChildText(strings[23])));
   
         f.setKeyMaterial(decodeKeyMaterial(root.getChildText(strings[46]), root.getChildText(strings[20])));
   
         Element stateExtraElement = root.getChild(strings[19]);
   
         // Without this element, locked stays false and hint and note stay null.
         if(stateExtraElement != null) {
            f.setLocked(Boolean.valueOf(stateExtraElement.getAttributeValue(strings[33])).booleanValue());
            f.setHint(stateExtraElement.getAttributeValue(strings[17]));
            f.setNote(stateExtraElement.getAttributeValue(strings[6]));
         }
   
         // Entries pass through replaceEntries, so both maps and merge mode are set exactly as
         // they are for entries added at runtime.
         f.replaceEntries(parseEntries(root.getChild(strings[21]).getChildren()));
            
      }
      catch (DataConversionException e) {
         e.printStackTrace();
      }

      return f;
   }

   /**
    * Spaces and newlines are stripped from both texts before decoding, and a CryptoException from
    * restoring is rethrown unchecked.
    */
   private static ByteBlob decodeKeyMaterial(String encodedPayload, String encodedTag) {
      try {
         byte[] payload = Base64.decode(stripWhitespace(encodedPayload));
         byte[] tag = Base64.decode(stripWhitespace(encodedTag));

         return keyFactory.restore(payload, tag);
      } catch (CryptoException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Each element yields one entry even when parsing fails partway: the error is printed and the
    * entry keeps only the fields set before the failing step.
    */
   private List parseEntries(List credElements) {
      List entries = new LinkedList();

      for (Iterator i = credElements.iterator(); i.hasNext();) {
         Element credElement = (Element) i.next();

         Credentials entry = new Credentials();

         try {
            entry.setAlias(credElement.getAttribute(strings[15]).getValue());
            entry.setType(credElement.getAttribute(strings[12]).getIntValue());
            entry.setFlags(credElement.getAttribute(strings[41]).getIntValue());
            entry.setName(credElement.getAttribute(strings[37]).getValue());
            entry.setTimestamp(Long.parseLong(credElement.getChildText(strings[34])));
            entry.setData(Base64.decode(stripWhitespace(credElement.getChildText(strings[39]))));
            entry.setComment(credElement.getChildText(strings[35]));
            byte[] payload = Base64.decode(stripWhitespace(credElement.getChildText(strings[14])));
            // Only the key of the restored material is kept. The tag is passed as null because
            // entries store none.
            entry.setKey(keyFactory.restore(payload, null).getKey());


         }
         catch (CryptoException e) {
            e.printStackTrace();
         }
         catch (DataConversionException e) {
            e.printStackTrace();
         }

         entries.add(entry);
      }

      return entries;
   }

   /**
    * Removes only spaces and line feeds, so tabs and carriage returns stay. A null input throws
    * NullPointerException, so every decoded child text must be present.
    */
   private static String stripWhitespace(String s) {
      return s.replaceAll(" ", "").replaceAll("\n", "");
   }

   /**
    * Returns a new VaultFile and leaves this one unchanged. A null or empty file gives a fresh
    * default vault instead of an error.
    */
   public VaultFile load(File file, char[] password) throws IOException, JDOMException, BadPaddingException,
         NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException {

      if(file == null || file.length() == 0) {
         return createDefault();
      }
      else {
         SAXBuilder builder = new SAXBuilder();
         // external entities are never resolved
         builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
               return new InputSource(new StringReader(""));
            }
         });
         Document doc = null;

         // The buffer is sized from the file length cast to int, and a single read call fills it.
         byte[] fileContents = new byte[(int)file.length()];
         
         FileInputStream fis = null;
         
         try {
            fis = new FileInputStream(file);
            int readBytes = fis.read(fileContents);
            // Decryption and parsing happen only when the read returned some bytes.
            if(readBytes > 0){
               byte[] plaintextXML = decrypt(fileContents, password);
               doc = builder.build(new ByteArrayInputStream(plaintextXML));
            }
         } finally {
            try {
               // If opening the file failed, fis is still null here. The NullPointerException from
               // close is swallowed, so the original exception reaches the caller.
               fis.close();
            } catch(Throwable e){
               
            }
         }

         DebugLog.setEnabled(false);
         return parseDocument(doc);
      }
   }

   /**
    * If the algorithm is missing or key generation fails, the error is printed and null is
    * returned, which load passes straight to its caller.
    */
   private VaultFile createDefault() {
      try {
         VaultFile f = new VaultFile();

         f.setRevision(formatVersion);
         // The timestamp starts as a random long rather than a clock value.
         f.setTimestamp(SecureRandom.getInstance(strings[13]).nextLong());         
         f.setKeyMaterial(keyFactory.generate());

         return f;
      }
      catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      }
      catch (CryptoException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Tries the current format first and falls back to the digest-keyed format on any Exception
    * from that path. This includes the RuntimeException thrown for a failed tag check, since it is
    * raised inside the outer try. Only a failure in the fallback reaches the caller, either as a
    * RuntimeException carrying just the message or as one of the declared checked exceptions.
    */
   public static byte[] decrypt(byte[] ciphertext, char[] passphrase)
                         throws NoSuchAlgorithmException, NoSuchPaddingException,
                         InvalidKeyException, IllegalBlockSizeException {
      byte[] cleartext = null;

      try {

         // current format: key and IV derived from a passphrase-seeded generator
         int KEYLENGTH = 256;

         int ITERATIONS = 10000;
         int SALTSIZE = 64;
         byte[] saltBytes = new byte[SALTSIZE];

         // Each char is cut to its low byte, so U+00E9 seeds 0xE9 and U+0141 seeds 0x41.
         // Passphrases that differ only in their high bytes therefore give the same seed.
         byte[] deterministicSeedBytes = new byte[passphrase.length];

         for (int i = 0; i < passphrase.length; i++)
            deterministicSeedBytes[i] = (byte) passphrase[i];

         // Decryption succeeds only if this generator yields the same salt and IV as the one in
         // encrypt. The seeding and the draw order, salt first and IV second, must therefore stay
         // the same in both methods.
         SecureRandom rand = SecureRandom.getInstance(strings[16]);
         rand.setSeed(deterministicSeedBytes);
         rand.nextBytes(saltBytes);

         SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[32]);

         // The key derivation uses derivePassphrase, not the caller's passphrase; the caller's
         // passphrase reaches the key only through the salt.
         SecretKey tmp = factory.generateSecret(new PBEKeySpec(derivePassphrase(), saltBytes, ITERATIONS, KEYLENGTH));

         SecretKey secret = new SecretKeySpec(tmp.getEncoded(), strings[11]);

         byte[] initializationVector = new byte[32];

         rand.nextBytes(initializationVector);

         // 128 is the tag length in bits, and the IV is the full 32 bytes drawn above.
         GCMParameterSpec aesSpec = new GCMParameterSpec(128, initializationVector);

         Cipher cipher = Cipher.getInstance(strings[27]);

         cipher.init(Cipher.DECRYPT_MODE, secret, aesSpec);

         try {
            cleartext = cipher.doFinal(ciphertext);
         }
         catch (BadPaddingException e) {
            throw new RuntimeException(e.getMessage());
         }

      }
      catch (Exception e) {
         // fallback: key is the digest of the passphrase
         System.out.println(strings[10]);
         // The fallback key is a digest over the same low bytes of the passphrase, and the cipher
         // is initialised without parameters.
         MessageDigest md = MessageDigest.getInstance(strings[1]);

         for (int i = 0; i < passphrase.length; i++)
            md.update((byte) passphrase[i]);
         byte[] key = md.digest();
         SecretKeySpec secretKey = new SecretKeySpec(key, strings[43]);

         Cipher cipher = Cipher.getInstance(strings[43]);
         cipher.init(Cipher.DECRYPT_MODE, secretKey);

         try {
            cleartext = cipher.doFinal(ciphertext);
         }
         catch (BadPaddingException b) {
            throw new RuntimeException(b.getMessage());
         }

      }

      return cleartext;
   }

   /**
    * Any failure is printed and rethrown as a RuntimeException, so a normal return always carries
    * ciphertext.
    */
   public static byte[] encrypt(byte[] plaintext, char[] passphrase) {
      byte[] ciphertext = null;

      try {

         int KEYLENGTH = 256;

         int ITERATIONS = 10000;
         int SALTSIZE = 64;
         byte[] saltBytes = new byte[SALTSIZE];

         byte[] deterministicSeedBytes = new byte[passphrase.length];

         for (int i = 0; i < passphrase.length; i++)
            deterministicSeedBytes[i] = (byte) passphrase[i];

         // Uses the same seed bytes, salt size and draw order as decrypt. Changing any of them
         // here makes files written before the change fail the primary path in decrypt.
         SecureRandom rand = SecureRandom.getInstance(strings[13]);
         rand.setSeed(deterministicSeedBytes);
         rand.nextBytes(saltBytes);

         SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[26]);

         SecretKey tmp = factory.generateSecret(new PBEKeySpec(derivePassphrase(), saltBytes, ITERATIONS, KEYLENGTH));

         SecretKey secret = new SecretKeySpec(tmp.getEncoded(), strings[43]);

         byte[] initializationVector = new byte[32];

         rand.nextBytes(initializationVector);

         GCMParameterSpec aesSpec = new GCMParameterSpec(128, initializationVector);

         Cipher cipher = Cipher.getInstance(strings[44]);

         cipher.init(Cipher.ENCRYPT_MODE, secret, aesSpec);


         ciphertext = cipher.doFinal(plaintext);

      }
      catch (Exception ex) {
         ex.printStackTrace();

         System.out.println(strings[18]);
         throw new RuntimeException(ex);
      }

      return ciphertext;

   }

   /**
    * Takes no input, so every call returns the same 8 chars. Each index is reduced modulo 90 and
    * offset by 34, so it stays between 34 and 123, inside the 128-entry table.
    */
   private static char[] derivePassphrase() {

      char[] chars = new char[128];
      for(int i=0; i<128; i++) {
         chars[i] = (char)i;
      }

      char[] out = new char[8];

      for(int x=0; x<8; x++) {
         out[x] = (char)(chars[(((x*3)+10+(8-x))/2+(x*4)-7)%90+34]);
      }

      return out;

   }

   /**
    * Null gives false, and a file that exists must also be readable.
    */
   public static boolean isAccessible(File file) {
      // a file that does not exist yet counts as accessible
      return file != null && (!file.exists() || file.canRead());
   }

   /**
    * In merge mode the map is keyed by name plus alias, so a lookup by plain name needs that
    * combined key.
    */
   public Credentials getEntryByName(String name) {
      return (Credentials)entriesByName.get(name);
   }

   /**
    * Returns null for an unknown alias.
    */
   public Credentials getEntryByAlias(String alias) {
      return (Credentials)entriesByAlias.get(alias);
   }

   public boolean getMergeMode() {
      return mergeMode;
   }

   private void setMergeMode(boolean mergeModeState) {
      mergeMode = mergeModeState;
   }

   public boolean getLocked() {
      return locked;
   }

   public void setLocked(boolean isLocked) {
      this.locked = isLocked;
   }

   public String getHint() {
      return hint;
   }

   public void setHint(String string) {
      this.hint = string;
   }

   public String getNote() {
      return note;
   }

   public void setNote(String string) {
      this.note = string;
   }

   // decodes the table of element, attribute and algorithm names
   static {
      // Each chunk's characters are XORed with a per-loop constant combined with mask[i % 7]. The
      // first chunk's length is the starting counter, and each later chunk's length is read from
      // the character right after the previous chunk.
      int[] mask = { 121, 71, 69, 44, 101, 41, 77 };
      int index = 0;
      // Holds 47 slots, which the two loops fill in sequence through the shared index.
      String[] _tempArray = new String[47];

      String string = "";
      int length = string.length();
      int counter = '\n';
      int _j = -1;
      while (true) {
         _j++;
         char c[] = string.substring(_j, _j + counter).toCharArray();
         for (int i = 0; i < c.length; i++) {
            c[i] = (char) (c[i] ^ (33 ^ mask[i % 7]));
         }
         _tempArray[index++] = new String(c).intern();
         if ((_j += counter) >= length) {
            break;
         }
         counter = string.charAt(_j);
      }

      string = "";
      length = string.length();
      counter = '\u0014';
      _j = -1;
      while (true) {
         _j++;
         char c[] = string.substring(_j, _j + counter).toCharArray();
         for (int i = 0; i < c.length; i++) {
            c[i] = (char) (c[i] ^ (117 ^ mask[i % 7]));
         }
         _tempArray[index++] = new String(c).intern();
         if ((_j += counter) >= length) {
            break;
         }
         counter = string.charAt(_j);
      }

      strings = _tempArray;
      // Built last, because its arguments come from the finished table.
      keyFactory = new SecureKeyFactory(strings[28], strings[45], 1024);
   }
}
