/*
 * Keeps a client settings map in an encrypted file and, when asked at construction, first checks
 * the running environment before the store is used. The constructor compares class loader types,
 * class locations, a file digest, the libraries reported by PathResolver, the JVM launch arguments
 * and the class path entries against expected values, and throws TamperException at the first
 * difference. After setDir and load, the file is decrypted with the given key and XStream turns
 * the XML back into a map; save runs the same steps in reverse. Most text values are read by index
 * from the strings table, which the static initializer fills before any instance exists.
 */
package com.bratalio;

import com.belriza.CryptoUtil;
import com.belriza.FileDigest;
import com.belriza.LogWrapper;
import com.sun.jna.Platform;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance needs setDir and then load before save, because validate rejects a missing file or
 * key.
 */
public class EncryptedConfigStore implements ConfigSource
{
   /**
    * Every check runs inside one try, so any unexpected Throwable, such as a class that cannot be
    * loaded, still ends as a TamperException. A failing check builds its message from a fixed
    * prefix plus the offending value, passes its bytes through guard and Base64-encodes the
    * result.
    */
   public EncryptedConfigStore(boolean integrity) throws Exception
   {
      // With integrity false no check runs and every field keeps its default, so the store can be
      // used at once.
      if (!integrity)
         return;

      // The resolver gives the expected library locations and the main, lib, runtime and optional
      // directories used further down.
      PathResolver pathResolver = PathResolverFactory.getInstance();
      Method guard = null;
      Object guardTarget = null;
      try
      {
         // Sets up guard reflectively. A byte array from a static call with the ints 4 and 8 goes,
         // with a fixed name, into a constructor. That object is then passed, with the int 1, to a
         // setup method on guardTarget.
         byte[] salt = (byte[])Class.forName(strings[27]).getMethod("", Integer.TYPE, Integer.TYPE).invoke(null, 4, 8);
         Class.forName(strings[66]).getMethod("", byte[].class).invoke(null, new Object[] { salt });
         Object guardKey = Class.forName(strings[96]).getConstructor(byte[].class, String.class).newInstance(salt, strings[32]);
         guardTarget = Class.forName(strings[22]).getMethod(strings[54], String.class).invoke(null, strings[10]);
         guardTarget.getClass().getMethod(strings[42], Integer.TYPE, Class.forName(strings[2])).invoke(guardTarget, 1, guardKey);
         // Only after this assignment can failure messages go through guard; an exception in the
         // steps above leaves it null, and the generic handler then encodes the plain message
         // instead.
         guard = guardTarget.getClass().getMethod(strings[60], byte[].class);

         // the class loader chain must be the expected one
         ClassLoader classLoader = EncryptedConfigStore.class.getClassLoader();
         // Class names are compared, not instances. This class's loader must start with an
         // expected prefix, and its parent and grandparent must match exact names, as must the
         // system loader and its parent. A loader of any other class fails even if it delegates
         // the same way.
         if (!classLoader.getClass().getName().startsWith(strings[7]))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[75] + classLoader.getClass().getName()).getBytes() })));

         if (!classLoader.getParent().getClass().getName().equals(strings[134]))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[65] + classLoader.getParent().getClass().getName()).getBytes() })));

         if (!classLoader.getParent().getParent().getClass().getName().equals(strings[100]))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[158] + classLoader.getParent().getParent().getClass().getName()).getBytes() })));

         ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
         if (!systemLoader.getClass().getName().equals(strings[30]))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[82] + systemLoader.getClass().getName()).getBytes() })));

         if (!systemLoader.getParent().getClass().getName().equals(strings[131]))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[86] + systemLoader.getParent().getClass().getName()).getBytes() })));

         // the classes must come from the expected locations
         String expectedPath = ClassLocator.locate(Class.forName(strings[18])).getAbsolutePath();
         // Two classes must resolve to the same absolute location; classes loaded from the same
         // place give equal paths, while one loaded from elsewhere does not.
         File location = ClassLocator.locate(Class.forName(strings[150]));
         if (!expectedPath.equals(location.getAbsolutePath()))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[24] + expectedPath + "" + location.getAbsolutePath()).getBytes() })));

         // The shared location file is hashed with the named digest algorithm, and its Base64 form
         // must equal a system property; an absent property is null, never equals the digest, and
         // so fails the check.
         FileInputStream locationStream = new FileInputStream(location);
         String locationDigest = FileDigest.toBase64(FileDigest.digest(locationStream, strings[4]));
         String expectedDigest = System.getProperty(strings[103]);
         if (!locationDigest.equals(expectedDigest))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[87] + locationDigest).getBytes() })));

         // This class must have no location; ClassLocator returning any file fails the check.
         File unexpected = ClassLocator.locate(Class.forName(strings[115]));
         if (unexpected != null)
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[73] + unexpected.getAbsolutePath()).getBytes() })));

         // For each of the following class and library name pairs, the located file must be equal,
         // by File.equals, to what PathResolver.findLibrary reports. All pairs share one message
         // prefix and report the located path.
         File library = ClassLocator.locate(Class.forName(strings[130]));
         if (!pathResolver.findLibrary(strings[13]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[97]));
         if (!pathResolver.findLibrary(strings[69]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[88]));
         if (!pathResolver.findLibrary(strings[135]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[80]));
         if (!pathResolver.findLibrary(strings[5]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[50]));
         if (!pathResolver.findLibrary(strings[43]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[76]));
         if (!pathResolver.findLibrary(strings[44]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[116]));
         if (!pathResolver.findLibrary(strings[111]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[105]));
         if (!pathResolver.findLibrary(strings[156]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[48]));
         if (!pathResolver.findLibrary(strings[142]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[119]));
         if (!pathResolver.findLibrary(strings[71]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[98]));
         if (!pathResolver.findLibrary(strings[81]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[34]));
         if (!pathResolver.findLibrary(strings[153]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[11]));
         if (!pathResolver.findLibrary(strings[143]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         library = ClassLocator.locate(Class.forName(strings[124]));
         if (!pathResolver.findLibrary(strings[149]).equals(library))
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[140] + library.getAbsolutePath()).getBytes() })));

         // Reads the launch arguments, two path lists split on the platform path separator, and
         // the operating system name and architecture through reflective calls on a runtime
         // object. The split lists feed the class path comparison further down.
         Object runtimeInfo = Class.forName(strings[28]).getMethod(strings[64]).invoke(null, (Object[])null);
         Class procClass = Class.forName(strings[83]);
         List inputArgs = (List)procClass.getMethod(strings[78]).invoke(runtimeInfo, (Object[])null);
         List disXml = Arrays.asList(((String)procClass.getMethod(strings[102]).invoke(runtimeInfo, (Object[])null)).split(File.pathSeparator));
         List webXml = Arrays.asList(((String)procClass.getMethod(strings[147]).invoke(runtimeInfo, (Object[])null)).split(File.pathSeparator));
         String snoopOS = (String)procClass.getMethod(strings[25]).invoke(runtimeInfo, (Object[])null);
         String snoopArch = (String)procClass.getMethod(strings[26]).invoke(runtimeInfo, (Object[])null);

         // collect the launch arguments that have to be checked
         List foundArgs = new ArrayList();
         Iterator argIterator = inputArgs.iterator();
         while (argIterator.hasNext())
         {
            String path = (String)argIterator.next();

            // Arguments matched by these tests are skipped and never reach foundArgs, so they are
            // neither required nor rejected.
            if (path.startsWith(strings[33]))
               continue;

            if (path.startsWith(strings[117]))
               continue;

            if (path.startsWith(strings[37]))
               continue;

            if (path.equals(strings[85]))
               continue;

            if (path.equals(""))
               continue;

            if (path.startsWith(strings[0]))
               continue;

            String name = path.split("", 2)[0];

            if (path.split("", 2).length > 1)
               foundArgs.add(name);
            else if (path.startsWith(""))
               foundArgs.add(path);
         }

         // These three entries are always added to foundArgs, so they count as present even when
         // the launch lacked them; the expected list must contain them too, or the reverse
         // comparison fails.
         foundArgs.add(strings[55]);
         foundArgs.add(strings[95]);
         foundArgs.add(strings[62]);

         // The thirteen base entries are extended by at most one platform branch; when none of
         // isMac, isLinux or isWindows holds, only the base list is used.
         List expectedArgs = new ArrayList();
         expectedArgs.addAll(Arrays.asList(new String[] { strings[121], strings[128], strings[146], strings[138], strings[39],
               strings[141], strings[106], strings[93], strings[104], strings[70], strings[21], strings[89], strings[79] }));
         if (Bootstrap.isMac())
            expectedArgs.addAll(Arrays.asList(new String[] { strings[136], strings[92], strings[67] }));
         else if (Bootstrap.isLinux())
         {
            // On Linux, Platform.is64Bit chooses between three extra entries and two.
            if (Platform.is64Bit())
               expectedArgs.addAll(Arrays.asList(new String[] { strings[19], strings[107], strings[118] }));
            else
               expectedArgs.addAll(Arrays.asList(new String[] { strings[125], strings[122] }));
         }
         else if (Bootstrap.isWindows())
         {
            // With TemplateInstaller installed, three entries are removed before the installed set
            // is added; List.remove leaves the list unchanged for an entry it does not contain.
            if (TemplateInstaller.isInstalled())
            {
               expectedArgs.remove(strings[157]);
               expectedArgs.remove(strings[109]);
               expectedArgs.remove(strings[108]);

               expectedArgs.addAll(Arrays.asList(new String[] { strings[90], strings[159], strings[29], strings[45], strings[145], strings[59], strings[120], strings[148], strings[57], strings[56] }));
            }
            else
               expectedArgs.addAll(Arrays.asList(new String[] { strings[101], strings[72], strings[157], strings[126], strings[112], strings[155], strings[3], strings[6] }));
         }

         // A two-way set difference: expected minus found must be empty, then found minus
         // expected. With expected {a, b, c} and found {a, b, d}, the first test fails with [c];
         // with found {a, b, c, d}, the first passes and the second fails with [d]. Both sides
         // become HashSets, so order and duplicates do not matter.
         Set jrebelSet = new HashSet(expectedArgs);
         jrebelSet.removeAll(foundArgs);

         if (!jrebelSet.isEmpty())
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[17] + jrebelSet.toString()).getBytes() })));

         jrebelSet = new HashSet(foundArgs);
         jrebelSet.removeAll(expectedArgs);

         if (!jrebelSet.isEmpty())
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[84] + jrebelSet.toString()).getBytes() })));

         // Each entry is canonicalized so that relative forms compare equal to the canonical
         // expected paths built below.
         List paths = new ArrayList();

         Iterator ite = disXml.iterator();
         while (ite.hasNext())
         {
            String path = (String)ite.next();
            paths.add((new File(path)).getCanonicalPath());
         }

         ite = webXml.iterator();
         while (ite.hasNext())
         {
            String path = (String)ite.next();
            paths.add((new File(path)).getCanonicalPath());
         }

         // Two entries are always expected, under the main and lib directories. Runtime directory
         // entries are added only for the one OS and architecture pair accepted in the next
         // branch.
         List ll = new ArrayList();
         ll.addAll(Arrays.asList(new String[] {	((new File(pathResolver.getMainDir().getAbsolutePath()
               + File.separator + strings[58])).getCanonicalPath()),
               ((new File(pathResolver.getLibDir().getAbsolutePath() + File.separator + strings[52]).getCanonicalPath()))}));

         // An unaccepted architecture for this OS fails with the architecture in the message. For
         // any other OS, only the two accepted names pass, and only when Platform.is64Bit is
         // false; no extra expected entries are added for them.
         if (strings[129].equals(snoopOS))
         {
            if (strings[46].equals(snoopArch)) {
               ll.addAll(Arrays.asList(new String[] {	(new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[15] + File.separator + strings[47]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[152]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[8]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[51]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[132]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[35]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[151]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[16]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[127]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[31] + File.separator + strings[38]).getCanonicalPath()),
                     (new File(pathResolver.getRuntimeDir().getAbsolutePath() + File.separator + strings[77]).getCanonicalPath())}));

               // The optional directory entry is expected only when TemplateInstaller reports
               // installed.
               if (TemplateInstaller.isInstalled()) {
                  ll.add((new File(pathResolver.getOptionalDir().getAbsolutePath() + File.separator + strings[94])).getCanonicalPath());
               }
            } else {
               throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[99] + snoopArch).getBytes() })));
            }
         } else {
            // only the 32 bit variants of the other systems are accepted
            boolean supported = (strings[144].equals(snoopOS) || strings[1].equals(snoopOS)) && !Platform.is64Bit();
            if (!supported)
               throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[20] + snoopOS).getBytes() })));
         }

         // Every expected entry must appear among the actual path entries; toolSet keeps the ones
         // that are missing.
         Set toolSet = new HashSet(ll);

         toolSet.removeAll(paths);

         if (!toolSet.isEmpty()) {
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[123] + toolSet.toString()).getBytes() })));
         }

         // classSet keeps the actual entries that were not expected; any left after the filter
         // below fail the check.
         Set classSet = new HashSet(paths);

         classSet.removeAll(ll);

         // On an OS whose name contains the given text, with Platform.is64Bit false, entries
         // starting with any of four prefixes are dropped. Iterator.remove is used because
         // removing through the set during iteration would throw ConcurrentModificationException.
         if ((snoopOS.contains(strings[23])) && (!Platform.is64Bit())) {
            Iterator iter = classSet.iterator();
            while (iter.hasNext())
            {
               String s = (String)iter.next();

               if ((s.startsWith(strings[41])) || (s.startsWith(strings[74])) || (s.startsWith(strings[40])) || (s.startsWith(strings[53])))
                  iter.remove();
            }

         }

         if (!classSet.isEmpty()) {
            throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[68] + classSet.toString()).getBytes() })));
         }
      }
      catch (TamperException e)
      {
         // A failure from the checks above is rethrown unchanged, so the generic handler below
         // does not wrap it again.
         throw e;
      }
      catch (Throwable e) {
         // The stack trace is captured as text so it can join the exception message in the guarded
         // report.
         StringWriter s = new StringWriter();
         e.printStackTrace(new PrintWriter(s));

         try
         {
            // When guard exists, the message and stack trace go through it; otherwise only the
            // plain message is Base64-encoded. If calling guard itself fails reflectively, the
            // handlers below fall back to the plain message.
            if (guard != null)
               throw new TamperException(true, FileDigest.toBase64((byte[])guard.invoke(guardTarget, new Object[] { (strings[49] + e.getMessage() + "\n" + s.getBuffer().toString()).getBytes() })));
            else
               throw new TamperException(true, FileDigest.toBase64(e.getMessage().getBytes()));
         }
         catch (InvocationTargetException ex) {
            throw new TamperException(true, FileDigest.toBase64(e.getMessage().getBytes()));
         }
         catch (IllegalAccessException ex) {
            throw new TamperException(true, FileDigest.toBase64(e.getMessage().getBytes()));
         }
      }
   }

   /**
    * The logger is named after ClientSettings and is created in the static initializer.
    */
   private static final LogWrapper log;

   private static final String label;

   /**
    * When false, save returns at once, without validating or writing.
    */
   private boolean autoSave = true;

   /**
    * The key comes from load and serves both decrypt and encrypt; validate rejects null.
    */
   private byte[] key;

   /**
    * Notified after each successful save; load replaces it only with a non-null value, so an
    * earlier listener stays when null is passed.
    */
   private ChangeListener listener;

   private File dir;
   private File file;
   /**
    * Null until load; once set, later load calls return early without rereading the file.
    */
   private ClientSettings data;

   public File getDir() {
      return this.dir; }

   /**
    * The file always has the fixed name inside dir; calling this again points the store at a new
    * file but keeps any data already loaded.
    */
   public void setDir(File dir) {
      this.dir = dir; this.file = new File(this.dir, strings[160]); }

   public ClientSettings getData() {
      return this.data;
   }

   /**
    * Deletes only an existing file; a failed delete is logged as fatal, not thrown, and data in
    * memory is untouched.
    */
   public void deleteFile() {
      if (this.file.exists()) {
         log.info((Object)strings[113]);

         if (!this.file.delete())
            log.fatal(strings[12]);
      }
   }

   public void setAutoSave(boolean autoSave) {
      this.autoSave = autoSave;
   }

   /**
    * The key is stored before validate, so a key passed here satisfies the check; the file must
    * already be set by setDir.
    */
   public void load(byte[] key, ChangeListener listener)
         throws IOException, TamperException
   {
      this.key = key;

      if (listener != null)
         this.listener = listener;

      // Validation runs after the key and listener are stored, so a call that fails here still
      // leaves them replaced.
      validate();

      // Data already loaded wins: the file is not reread even if the key changed.
      if (this.data != null) {
         return;
      }

      // A missing file is created empty and the store starts with an empty map; nothing is written
      // until save, so the new file stays empty on disk. If createNewFile returns false, an
      // IOException names the path.
      if (!this.file.exists()) {
         if (!this.file.createNewFile()) {
            throw new IOException(strings[114] + this.file.getAbsolutePath());
         }

         this.data = new ClientSettings(new HashMap());

         return;
      }

      FileInputStream fis = null;
      try
      {
         // The whole file is read into one byte array, decrypted with the key to XML text, and
         // deserialized by an XStream set up through XStreamConfig into the Map that backs
         // ClientSettings.
         fis = new FileInputStream(this.file);
         byte[] encrypted = new byte[fis.available()];
         fis.read(encrypted);

         String encoded = CryptoUtil.decrypt(encrypted, this.key);

         // Built per call with the same provider, driver, mode and XStreamConfig setup as in save,
         // so what save writes can be read back here.
         XStream xs = new XStream(new Sun14ReflectionProvider(), new JDomDriver());

         xs.setMode(1001);
         XStreamConfig.configure(xs);

         Map m = (Map)xs.fromXML(encoded);

         this.data = new ClientSettings(m);

         // Any exception from these reflective steps becomes a TamperException carrying the Base64
         // of its message.
         try
         {
            byte[] salt = (byte[])Class.forName(strings[66]).getMethod("", Integer.TYPE, Integer.TYPE).invoke(null, 4, 8);
            Class.forName(strings[66]).getMethod("", byte[].class).invoke(null, new Object[] { salt });

            Object iv = Class.forName(strings[36]).getConstructor(byte[].class, String.class).newInstance(salt, strings[10]);

            Object guardTarget = Class.forName(strings[61]).getMethod(strings[63], String.class).invoke(null, strings[10]);
            guardTarget.getClass().getMethod(strings[133], Integer.TYPE, Class.forName(strings[110])).invoke(guardTarget, 1, iv);
            guardTarget.getClass().getMethod(strings[91], byte[].class);

            if (this.data.getQuaternaryHost() != null) {
            }
         } catch (Exception e) {
            throw new TamperException(true, FileDigest.toBase64(e.getMessage().getBytes()));
         }
      } catch (TamperException e) {
         // TamperException passes through unchanged; IOException is logged with its message and
         // rethrown, while runtime exceptions propagate without logging.
         throw e;
      } catch (IOException e) {
         log.error(strings[139] + e.getMessage(), e);
         throw e;
      } finally {
         // The stream is closed on every path, and a failure to close is ignored so it cannot
         // replace an exception already in flight.
         if (fis != null)
            try {
               fis.close(); } catch (Exception ignoreexception) {
            } }
   }

   /**
    * Each call writes the whole map and replaces the file contents.
    */
   public void save() throws IOException { if (!this.autoSave) return;
      validate();

      FileOutputStream fos = null;
      try
      {
         XStream xs = new XStream(new Sun14ReflectionProvider(), new JDomDriver());

         xs.setMode(1001);
         XStreamConfig.configure(xs);
         // The backing map is serialized, not the ClientSettings wrapper, matching load, which
         // expects a Map back.
         String xml = xs.toXML(this.data.getBacking());

         byte[] stored = CryptoUtil.encrypt(xml, this.key);

         // With append false the file is truncated and rewritten; the listener hears of the save
         // only after write and flush succeed.
         fos = new FileOutputStream(this.file, false);
         fos.write(stored);
         fos.flush();

         if (this.listener != null)
            this.listener.onChange(new SaveEvent(this.data));
      }
      catch (IOException e) {
         log.error(strings[14] + e.getMessage(), e);
         throw e;
      } finally {
         if (fos != null)
            try {
               fos.close(); } catch (Exception ignoreexception) {
            }
      }
   }

   /**
    * Requires a file from setDir and a key from load; the file is checked first, so with neither
    * set, the file error is reported.
    */
   private void validate() throws IOException { if (this.file == null)
         throw new IOException(strings[137]);
      if (this.key == null) {
         throw new IOException(strings[154]);
      }
   }

   /**
    * Filled once by the static initializer with 161 entries; every strings index in the class
    * refers to this table.
    */
   private static final String[] strings;
   /**
    * Runs before any instance exists, so the constructor and all methods find the table filled;
    * label is set afterwards because it reads from the table.
    */
   static
   {
      String[] decoded = new String[161];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\r';
      int pos = -1;
      // Each pass decodes one chunk. The first length is the fixed initial value, and each later
      // length is the character that follows the previous chunk in packed; the increment at the
      // top of the loop steps past that length character. The loop ends when the next position
      // reaches the end of packed.
      while (true)
      {
         pos++;
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++)
         {
            int mask;
            // The mask cycles every seven positions within a chunk, so position 8 uses the same
            // mask as position 1; each character is XORed with that mask combined with a fixed
            // value for the block.
            switch (k % 7)
            {
            case 0:
               mask = 0x33;
               break;
            case 1:
               mask = 0x79;
               break;
            case 2:
               mask = 0x3E;
               break;
            case 3:
               mask = 0x2D;
               break;
            case 4:
               mask = 0x59;
               break;
            case 5:
               mask = 0x73;
               break;
            default:
               mask = 0x77;
               break;
            }
            chars[k] = (char)(chars[k] ^ (16 ^ mask));
         }
         // Each decoded chunk is interned and takes the next slot in order; count keeps running,
         // so the second block continues where the first stopped.
         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < packedLength)
         {
            chunkLength = packed.charAt(pos);
            continue;
         }
         break;
      }

      // A second block with its own initial length and its own fixed value runs the same loop and
      // appends to decoded.
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0011';
      pos = -1;
      while (true)
      {
         pos++;
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++)
         {
            int mask;
            switch (k % 7)
            {
            case 0:
               mask = 0x33;
               break;
            case 1:
               mask = 0x79;
               break;
            case 2:
               mask = 0x3E;
               break;
            case 3:
               mask = 0x2D;
               break;
            case 4:
               mask = 0x59;
               break;
            case 5:
               mask = 0x73;
               break;
            default:
               mask = 0x77;
               break;
            }
            chars[k] = (char)(chars[k] ^ (92 ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < packedLength)
         {
            chunkLength = packed.charAt(pos);
            continue;
         }
         break;
      }

      // The table is assigned only after both blocks have run.
      strings = decoded;
      label = strings[9];
      log = new LogWrapper(ClientSettings.class.getName());
   }
}
