/*
 * Builds the client's class loader from the library directories that a BaseBootstrapFileSystem
 * supplies, then registers itself back with that file system. loadDirectory handles each file by
 * name. Zip archives are checked against an extracted copy under the ext directory, re-extracted
 * when they differ, verified, and their jars added to the class path. One named jar is read
 * through an AES/GCM decrypting stream, and its classes are kept in memory. Other jars are
 * verified and added directly. findClass decrypts a held class on first request and otherwise
 * falls back to the URL class path.
 */
package com.obs.desktopclient.bootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class BootstrapClassLoader extends URLClassLoader {

    /**
     * Parent directory under which each extracted zip gets its own subdirectory, named after the
     * zip file.
     */
    private File _extDirectory;
    /**
     * Class bytes from the encrypted jar, still encrypted, keyed by dotted class name; findClass
     * removes an entry when it defines that class.
     */
    private Map<String, byte[]> _encryptedClasses = new HashMap<>();
    /**
     * Maps a file name to the first file loaded under that name; loadDirectory skips any name
     * already present, and the constructor adds this loader's own jar.
     */
    private Map<String, File> _componentFiles = new HashMap<>();

    public BootstrapClassLoader(BaseBootstrapFileSystem fs) throws IOException {
        // Starts with no URLs; loadDirectory and loadExtDirectory add them as files are accepted.
        // The parent is this class's own loader, and URLClassLoader asks it before calling
        // findClass.
        super(new URL[0], BootstrapClassLoader.class.getClassLoader());
        _extDirectory = fs.getExtDir();

        System.currentTimeMillis();
        List<File> libDirectories = new ArrayList<>(fs.getLibraryDirectories());
        // Because names already in _componentFiles are skipped, reversing the list means a file in
        // a directory that comes later in the file system's list wins over a same-named file in an
        // earlier one.
        Collections.reverse(libDirectories);

        for (File f : libDirectories) {
            loadDirectory(f);
        }

        // Add bootstrap.jar as a retrievable component file
        _componentFiles.put("bootstrap.jar", getLoadedComponentLocation(this.getClass()));

        // Reached only if every directory loaded without throwing; an IOException above leaves the
        // file system without a loader.
        fs.setBootstrapClassLoader(this);
    }

    /**
     * Returns a copy, so callers can't alter the loader's own map.
     */
    public Map<String, File> getComponentFiles() {return new HashMap<>(_componentFiles);}

    /**
     * Returns null for a name that was never loaded.
     */
    public File getComponentFile(final String component) {return _componentFiles.get(component);}

    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
        // The entry is removed rather than read, so the encrypted bytes are dropped once the class
        // is defined; a later lookup of the same name goes to the URL path.
        byte[] bytes = _encryptedClasses.remove(name);
        if (bytes == null) {
            return super.findClass(name);
        }
        try {
            // The seed goes to getCipher to derive the salt and nonce; decrypt then runs each byte
            // through handleByte before the bytes reach defineClass.
            bytes = decrypt(bytes, 36);
        } catch (IOException e) {
            throw new ClassNotFoundException("Unable to decrypt: " + name + ": " + e.getMessage(), e);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static File getLoadedComponentLocation(final Class cls) {
        String name = cls.getName();
        int lastDot = name.lastIndexOf(".");
        if (lastDot != -1) {
            name = name.substring(lastDot + 1);
        }

        // Looked up relative to the class's package, so a class a.b.C asks for C.class next to
        // itself.
        URL url = cls.getResource(name + ".class");
        if (url == null) {
            throw new InternalError("Could not retrieve");
        }

        JarFile jf = null;
        try {
            // A class not loaded from a jar makes this cast throw; the empty catch then sends
            // control to the string parsing below, which rejects a non-jar URL with InternalError.
            jf = ((JarURLConnection) url.openConnection()).getJarFile();
            File f = new File(jf.getName());
            if (f.exists()) {
                return f;
            }
        } catch (Throwable t) {
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (Throwable t) {

                }
            }
        }

        name = url.toString();
        // Decoding turns escapes such as %20 back into plain path characters before the prefix
        // check.
        name = URLDecoder.decode(name);
        if (!name.startsWith("jar:file:")) {
            throw new InternalError("Invalid");
        }

        final String location = name.substring("jar:file:".length());

        // E.g. jar:file:/opt/app/bootstrap.jar!/pkg/C.class leaves
        // /opt/app/bootstrap.jar!/pkg/C.class after the prefix, and the text before '!' is
        // /opt/app/bootstrap.jar.
        String location2 = location.substring(0, location.indexOf("!"));
        // Drops one slash from a leading '//', e.g. //host/share/x.jar becomes /host/share/x.jar.
        if (location2.startsWith("//")) {
            location2 = location2.substring(1);
        }
        return new File(location2);
    }

    /**
     * Requires an existing, readable directory and throws IOException otherwise. Each file is then
     * handled by name, and only the first file seen under a given name is acted on.
     */
    private void loadDirectory(File libDirectory) throws IOException {
        if (!libDirectory.exists()) {
            throw new IOException("Invalid lib directory, directory does not exist: " + libDirectory);
        }
        if (!libDirectory.isDirectory()) {
            throw new IOException("Invalid lib directory, directory is not a directory: " + libDirectory);
        }
        if (!libDirectory.canRead()) {
            throw new IOException("Invalid lib directory, directory cannot be read: " + libDirectory);
        }

        File[] files = libDirectory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File jar = files[i];
                if (jar.isDirectory()) {
                    // Any subdirectory inside a library directory aborts the whole load.
                    throw new IOException("Invalid lib directory, is a  directory: " + jar.getAbsolutePath());
                }

                if (jar.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                    // Don't update component files that have already been loaded
                    if (!_componentFiles.containsKey(jar.getName())) {
                        _componentFiles.put(jar.getName(), jar);

                        // The prefixes are compared case-insensitively, so e.g. Branding-1.zip is
                        // recorded as a component but never extracted or verified.
                        if (!jar.getName().toLowerCase(Locale.ENGLISH).startsWith("branding") && !jar.getName().toLowerCase(Locale.ENGLISH).startsWith("tmp") && !jar.getName().toLowerCase(Locale.ENGLISH).startsWith("wrapper")) {
                            // This is a zip file needing to be extracted and not a "branding", "tmp" or "wrapper" file.
                            File expandedDirectory = new File(_extDirectory, jar.getName());
                            // Extraction or refresh happens before the zip is verified, so the ext
                            // directory may be rewritten even when verification then fails.
                            checkZipFile(jar, expandedDirectory);

                            JarInputStream in = null;
                            try {
                                in = new JarInputStream(new FileInputStream(jar), true);

                                // With false, nothing is cached; only the manifest and certificate
                                // checks apply.
                                verifyJarFile(in, false);
                            } catch (java.security.cert.CertificateException e) {
                                throw new IOException(e.getMessage(), e);
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }

                            // Reached only when verifyJarFile returned without throwing.
                            loadExtDirectory(expandedDirectory);
                        }
                    }
                } else if (jar.getName().equals("dclient2.jar")) {
                    // Encrypted jar: its classes are decrypted and cached instead of added to the class path
                    // Don't update component files that have already been loaded
                    if (!_componentFiles.containsKey(jar.getName())) {
                        _componentFiles.put(jar.getName(), jar);
                        // Both flags set: the file is verified through the decrypting stream, its
                        // classes go to _encryptedClasses, and no URL is added.
                        loadJarFile(jar, true, true);
                    }
                } else if (jar.getName().toLowerCase(Locale.ENGLISH).endsWith(".jar")) {
                    // Don't update component files that have already been loaded
                    if (!_componentFiles.containsKey(jar.getName())) {
                        _componentFiles.put(jar.getName(), jar);
                        // Verified as a plain jar, then added to the class path.
                        loadJarFile(jar, true, false);
                    }
                }
            }
        }
    }

    private void loadExtDirectory(File extDirectory) throws IOException {
        // The trailing slash makes URLClassLoader treat the URL as a directory root, so loose
        // classes and resources in the extracted tree load from it.
        super.addURL(new URL("file:" + extDirectory.getAbsolutePath() + "/"));
        File[] files = extDirectory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File jar = files[i];

                // Only jars directly inside the directory are added, and without verification;
                // subdirectories are not searched.
                if (jar.getName().toLowerCase(Locale.ENGLISH).endsWith(".jar")) {
                    loadJarFile(jar, false, false);
                }
            }
        }
    }

    /**
     * With verify set, the whole file is read through verifyJarFile, and any failure is rethrown
     * as IOException. With cacheEncryptedFile set, the bytes are decrypted before the jar
     * structure is parsed, and the file is kept off the class path because its classes are served
     * from _encryptedClasses.
     */
    private void loadJarFile(File jar, boolean verify, boolean cacheEncryptedFile) throws IOException {
        if (verify) {
            InputStream in = null;
            JarInputStream jarStream = null;
            try {
                in = new FileInputStream(jar);
                if (cacheEncryptedFile) {
                    in = new CipherInputStream(in, getCipher(12, 2));
                }
                jarStream = new JarInputStream(in, true);

                verifyJarFile(jarStream, cacheEncryptedFile);
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (jarStream != null) {
                    try {
                        jarStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (!cacheEncryptedFile) {
            super.addURL(new URL("file:" + jar.getAbsolutePath()));
        }
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void deleteDirectory(File directory) throws IOException {
        if (!directory.isDirectory()) {
            throw new IOException("Cannot delete, not a directory: " + directory.getAbsolutePath());
        }
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteDirectory(files[i]);
            } else {
                files[i].delete();
            }
        }
        directory.delete();
    }

    /**
     * Rebuilds targetZipDirectory from zipFile unless it already exists, its extracted manifest
     * and the zip's manifest have the same Component-Version, and the name-and-size fingerprints
     * match. When the extracted manifest is missing, expand stays true.
     */
    private static void checkZipFile(File zipFile, File targetZipDirectory) throws IOException {
        boolean expand = true;

        JarFile zip = null;
        FileInputStream mis = null;
        try {
            zip = new JarFile(zipFile);

            String jarVersion = null;
            String fileVersion = null;

            if (targetZipDirectory.exists()) {
                // check to see if the directory that is already present has the same version.
                File manifest = new File(targetZipDirectory.getAbsolutePath() + File.separator + "META-INF" + File.separator + "MANIFEST.MF");
                if (manifest.exists()) {
                    mis = new FileInputStream(manifest);

                    Manifest fileManifest = new Manifest(mis);
                    Attributes atts = fileManifest.getMainAttributes();
                    if (atts != null) {
                        fileVersion = atts.getValue("Component-Version");
                    }

                    atts = zip.getManifest().getMainAttributes();
                    if (atts != null) {
                        jarVersion = atts.getValue("Component-Version");
                    }

                    if (fileVersion != null && jarVersion != null && fileVersion.equals(jarVersion)) {
                        // Version matches let's check the file size of the zipped entries vs. directory hierachy
                        expand = false;
                    }
                }

                // Runs even when the versions match, so files changed in length, added or removed
                // after extraction still force a fresh extraction.
                String extFingerprint = generateHierarchyFingerprint(targetZipDirectory);
                String zipFingerprint = generateHierarchyFingerprint(zip);
                if (!extFingerprint.equals(zipFingerprint)) {
                    //The two do not match. This means the expanded file needs to be extracted again.
                    expand = true;
                }
            }

            if (expand) {
                // Either the file didn't exist or the version # didn't match. Let's refresh the contents.
                if (targetZipDirectory.exists()) {
                    deleteDirectory(targetZipDirectory);
                }
                extractZipFile(zip, targetZipDirectory);
            }
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mis != null) {
                try {
                    mis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Return an encoded string of entry names and their lengths of a directory heirachy. This fingerprint string
     * can then be compared with another fingerprint string from a recently downloaded zip file to see if the
     * contents are in fact different.
     *
     * @param rootDirectory The root directory.
     * @return A fingerprint string of the contents.
     */
    private static String generateHierarchyFingerprint(File rootDirectory) {
        ArrayList list = new ArrayList();
        generateHierarchyFingerprint(rootDirectory, list);
        // Sorting makes the string independent of traversal order; the zip variant sorts too, so
        // equal contents give equal strings.
        Collections.sort(list);
        return list.toString();
    }

    /**
     * Adds one token per regular file and none for directories. .dat files give name plus ".dat",
     * with no size; others give name plus byte length. E.g. a 1200-byte a.jar gives a.jar1200, and
     * x.dat gives x.dat.dat. Only base names are used, so the folder a file sits in doesn't count.
     */
    private static void generateHierarchyFingerprint(File rootDir, ArrayList list) {
        File[] contents = rootDir.listFiles();
        Arrays.sort(contents);
        for (int i = 0; i < contents.length; i++) {
            if (contents[i].isDirectory()) {
                generateHierarchyFingerprint(contents[i], list);
            } else {
                String name = contents[i].getName();
                if (name.endsWith(".dat")) {
                    list.add(name + ".dat");
                } else {
                    list.add(name + String.valueOf(contents[i].length()));
                }
            }
        }
    }

    /**
     * Return a fingerprint of a compressed file so that it can be compared with an hierarchal fingerprint
     * to see if the file contents are different from the contents of a downloaded file that could potentially
     * overwrite the existing directory of .dat files.
     *
     * @param jarFile The jarfile.
     * @return A fingerprint.
     */
    private static String generateHierarchyFingerprint(JarFile jarFile) {
        ArrayList list = new ArrayList();
        Enumeration e = jarFile.entries();
        JarEntry entry;
        String name;
        while (e.hasMoreElements()) {
            entry = (JarEntry) e.nextElement();
            name = entry.getName();
            // Keeps the text after the last slash so tokens match the directory variant's base
            // names; directory entries end in '/', become empty, and are skipped below.
            int index = name.lastIndexOf("/");
            if (index != -1) {
                name = name.substring(index + 1);
            }

            if (name.length() > 0) {
                if (name.endsWith(".dat")) {
                    list.add(name + ".dat");
                } else {
                    // ZipEntry.getSize returns -1 when the size is unknown, which then can't equal
                    // a file length.
                    list.add(name + String.valueOf(entry.getSize()));
                }
            }
        }
        Collections.sort(list);
        return list.toString();
    }

    /**
     * Writes every non-directory entry under targetDirectory and creates parent directories as
     * needed.
     */
    private static void extractZipFile(ZipFile zipFile, File targetDirectory) throws IOException {
        Enumeration zipEnum = zipFile.entries();
        while (zipEnum.hasMoreElements()) {
            ZipEntry zEntry = (ZipEntry) zipEnum.nextElement();
            if (!zEntry.isDirectory()) {
                String fileName = zEntry.getName();
                File targetFile = new File(targetDirectory + File.separator + fileName);
                // make sure the unpacking isn't being intialised outside of the targetDirectory
                if (!targetFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                    // E.g. for target /ext/foo the required prefix is /ext/foo/, so ../x.jar and a
                    // sibling path /ext/foo2/a are both rejected.
                    throw new IOException("Illegal zip directory name: " + fileName);
                }
                //Create the parent directories if it doesn't exist
                if (!targetFile.getParentFile().exists()) {
                    if (!targetFile.getParentFile().mkdirs()) {
                        throw new IOException("Unable to create required parent directories: " + targetFile.getParentFile().getAbsolutePath());
                    }
                }

                // An existing file is rewritten only when its length differs from the entry's
                // size; a file of the same length is left as it is.
                if (targetFile.exists()) {
                    if (targetFile.length() != zEntry.getSize()) {
                        InputStream in = zipFile.getInputStream(zEntry);

                        copy(in, targetFile);
                    }
                } else {
                    if (!targetFile.createNewFile()) {
                        throw new IOException("Unable to create directory: " + targetFile.getAbsolutePath());
                    }

                    InputStream in = zipFile.getInputStream(zEntry);

                    copy(in, targetFile);
                }

            }
        }
    }

    /**
     * Copies in 1 KB chunks, then closes both the input and the file, ignoring errors on close.
     */
    private static void copy(InputStream lIn, File targetFile) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            byte[] buff = new byte[1024];
            int read = 0;
            while ((read = lIn.read(buff)) != -1) {
                fos.write(buff, 0, read);
            }
            fos.flush();
        } finally {
            try {
                lIn.close();
            } catch (Throwable t) {
            }
            try {
                fos.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Reads each entry to its end, which is what lets the verifying stream check digests. It keeps
     * the bytes of the fixed-name certificate entry under META-INF and, for an encrypted jar, of
     * every class outside META-INF. It then requires a manifest and an X.509 certificate whose
     * subject starts with the expected common name. The stream is closed here on every path.
     */
    private void verifyJarFile(JarInputStream jf, boolean cacheEncryptedFile) throws IOException, java.security.cert.CertificateException, SecurityException {
        JarEntry certEntry = null;
        byte[] cert = null;

        try {
            byte[] buffer = new byte[8192];

            for (JarEntry je = jf.getNextJarEntry(); (je != null); je = jf.getNextJarEntry()) {
                // Directories and META-INF entries are never cached, even in an encrypted jar.
                boolean cacheEncryptedEntry = cacheEncryptedFile && (!je.isDirectory()) && (!je.getName().startsWith("META-INF"));

                ByteArrayOutputStream baos = null;
                // Only entries that are kept get a buffer; the others are still read in full
                // below, because verification happens as bytes are read.
                if (cacheEncryptedEntry || ("META-INF/OBSVERIS.RSA".equals(je.getName()))) {
                    baos = new ByteArrayOutputStream();
                }

                int n;
                while ((n = jf.read(buffer, 0, buffer.length)) != -1) {
                    if (baos != null) {
                        baos.write(buffer, 0, n);
                    }
                }

                if ("META-INF/OBSVERIS.RSA".equals(je.getName())) {
                    certEntry = je;
                    if (baos != null) {
                        cert = baos.toByteArray();
                    }
                }

                if (cacheEncryptedEntry) {
                    // Any non-class file outside META-INF makes the whole encrypted jar fail.
                    if (!je.getName().endsWith(".class")) {
                        throw new IOException("Encrypted jar file cannot contain resources: " + je.getName());
                    }

                    String className = je.getName();
                    // E.g. com/x/Foo.class becomes com.x.Foo; using the length of the slash form
                    // works because replacing '/' with '.' keeps the length.
                    className = className.replaceAll("/", ".").substring(0, className.length() - ".class".length());

                    if (baos != null) {
                        _encryptedClasses.put(className, baos.toByteArray());
                    }
                }
            }

            // Asked for only after every entry has been read.
            Manifest man = jf.getManifest();

            if (man == null) {
                throw new SecurityException("The jar file is not signed!");
            }
        } finally {
            if (jf != null) {
                jf.close();
            }
        }

        // cert is set whenever certEntry is, since a buffer is always created for that entry name.
        if ((certEntry == null) || (cert == null)) {
            throw new SecurityException("The jar file contains an invalid certificate.");
        }

        InputStream certStream = new ByteArrayInputStream(cert);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // generateCertificates also accepts a PKCS#7 block, such as a jar signature file, and
        // returns the certificates inside it.
        Collection certs = cf.generateCertificates(certStream);

        // The certificate list may hold several certificates; only one with the expected subject is accepted.
        X509Certificate signingCertificate = null;
        Iterator i = certs.iterator();
        while (i.hasNext()) {
            X509Certificate thisCert = (X509Certificate) i.next();
            if (thisCert.getSubjectX500Principal().getName().startsWith("CN=Online Banking Solutions")) {
                // If several certificates match, the last one is kept; only whether one was found
                // is used.
                signingCertificate = thisCert;
            }
        }

        if (signingCertificate == null) {
            throw new SecurityException("The jar file is not properly signed!");
        }
    }

    /**
     * Lowercase hex with two digits per byte, e.g. {0x0a, (byte) 0xff} gives 0aff.
     */
    private static String encodeFingerprint(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String s = Integer.toHexString(data[i] & 0xff);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static byte[] generateFingerprint(byte[] data, String algorithm) throws IOException {
        return generateFingerprint(new ByteArrayInputStream(data), algorithm);
    }

    /**
     * Reads the stream to its end through a DigestInputStream so every byte updates the digest,
     * then closes the input; e.g. SHA-256 yields 32 bytes.
     */
    private static byte[] generateFingerprint(InputStream data, String algorithm) throws IOException {
        byte[] fingerprint = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            DigestInputStream dis = new DigestInputStream(data, md);

            int read = 0;
            byte[] buf = new byte[32768];
            // The empty body is intended: reading is what feeds the digest.
            while ((read = dis.read(buf)) != -1) {
            }
            fingerprint = md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Could not generate fingerprint, algorithm not found: " + algorithm + ": " + e.getMessage(), e);
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return fingerprint;
    }

    public static void scrambleBytes(byte[] src) {
        scrambleBytes(src, 0, src.length);
    }

    /**
     * Changes bytes in place with handleByte's scramble mode. A null or empty array returns at
     * once; other out-of-range bounds throw ArrayIndexOutOfBoundsException.
     */
    public static void scrambleBytes(byte[] src, int offset, int length) {
        if (src == null || src.length == 0) {
            return;
        }
        for (int i = offset; i < offset + length; ++i) {
            src[i] = handleByte(src[i], true);
        }
    }

    /**
     * Builds an AES/GCM cipher in the given mode. The key comes from PBKDF2 with HMAC-SHA512 over
     * getPassword, 1000 iterations and 256 bits. The 64-byte salt and the 32-byte nonce both come
     * from a SHA1PRNG seeded with getSalt(seed), so with the usual SUN provider a given seed
     * yields the same key and nonce on every call.
     */
    private static Cipher getCipher(int seed, int mode) throws Exception {
        char[] password = getPassword();

        byte[] salt = new byte[64];
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] saltSeed = getSalt(seed);
        random.setSeed(saltSeed);
        random.nextBytes(salt);

        /* Derive the key, given password and salt. */
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        KeySpec passwordBasedEncryptionKeySpec = new PBEKeySpec(password, salt, 1000, 256);
        SecretKey secretKeyFromPBKDF2 = secretKeyFactory.generateSecret(passwordBasedEncryptionKeySpec);
        SecretKey key = new SecretKeySpec(secretKeyFromPBKDF2.getEncoded(), "AES");

        // Must be drawn after the salt: both come from the same generator, so reordering the calls
        // changes both values.
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);

        // 128-bit tag; doFinal throws AEADBadTagException when the data or tag doesn't match, and
        // decrypt rethrows that as IOException.
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, spec);

        return c;
    }

    /**
     * Computes the 8-char password by index arithmetic over the chars 0 to 127 on each call; it is
     * not stored anywhere.
     */
    private static char[] getPassword() {
        char[] src = new char[128];
        for (int i = 0; i < src.length; ++i) {
            src[i] = (char) i;
        }

        char[] dest = new char[8];
        for (int i = 0; i < dest.length; ++i) {
            dest[i] = src[(((i * 3) + 10 + (8 - i)) / 2 + 4 * i - 7) % 90 + 34];
        }

        return dest;
    }

    /**
     * Builds 16 bytes from the seed, scrambles them, and returns the 8 bytes at positions 2
     * through 9.
     */
    private static byte[] getSalt(int seed) {
        byte[] src, dest;

        src = defineBytesArray(seed, 16);

        scrambleBytes(src);

        dest = new byte[8];
        System.arraycopy(src, 2, dest, 0, dest.length);
        return dest;
    }

    /**
     * Returns 59 for length 0. Otherwise each round reduces i mod 17 and, unless that gives 0,
     * adds 1+2+3+4 = 10, so the result is 0 or lies in 11 to 26.
     */
    private static int getIterations(int length) {

        int i = 59;
        for (int j = 0; j < length; ++j) {
            i += j;
            i += 3;
            i %= 17;
            int x = 1;
            for (; (x < 5) && (i != 0); x++) {
                i += x;
            }
        }
        return i;
    }

    /**
     * Returns an empty array for nLen <= 0. After setting each byte, the inner loop rescans it and
     * every earlier byte, so earlier bytes can shift several times. Java's remainder keeps the
     * sign, so negative bytes, whose remainders are -1 or -3, are never adjusted.
     */
    private static byte[] defineBytesArray(int nSeed, int nLen) {
        if (nLen <= 0) {
            return new byte[0];
        }

        byte[] arrbytes = new byte[nLen];
        for (int nLenIndexL2R = 0; nLenIndexL2R < nLen; nLenIndexL2R++) {
            arrbytes[nLenIndexL2R] = (byte) (nLenIndexL2R * nSeed % 256 - -128);
            if ((arrbytes[nLenIndexL2R] >= (nSeed % 256 - -128)) && (arrbytes[nLenIndexL2R] <= (nSeed % 256))) //note short circuit advantage
            {
                arrbytes[nLenIndexL2R] += 5;
            }
            for (int nLenIndexR2L = nLenIndexL2R; nLenIndexR2L >= 0; nLenIndexR2L--) {
                if ((arrbytes[nLenIndexR2L] % 5 == 1) || (arrbytes[nLenIndexR2L] % 5 == 3)) {
                    arrbytes[nLenIndexR2L] -= (nSeed % 5);
                }
            }
        }
        return arrbytes;
    }

    /**
     * Null or empty input returns an empty array without building a cipher. Otherwise the bytes
     * are decrypted and then run through handleByte(false) in place; any failure is rethrown as
     * IOException.
     */
    private static byte[] decrypt(byte[] src, int seed) throws IOException {
        if (src == null || src.length == 0) {
            return new byte[0];
        }

        byte[] dest = null;
        try {
            Cipher c = getCipher(seed, Cipher.DECRYPT_MODE);

            dest = c.doFinal(src);

            int len = dest.length;
            for (int i = 0; i < len; ++i) {
                dest[i] = handleByte(dest[i], false);
            }
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        return dest;
    }

    /**
     * true gives the transform used by scrambleBytes and getSalt; false gives the different
     * sequence that decrypt applies. Both branches work in int and cast to byte after each step,
     * so only the low 8 bits carry forward.
     */
    private static byte handleByte(byte byteSrc, boolean bModeIsScramble) {
        byte byteDst = byteSrc;

        if (bModeIsScramble) {
            byteDst = (byte) ((byte) ((byte) ~((byte) (
                    (byteDst << 6 & 0xC0) | (byteDst << 2 & 0x30) | (byteDst >>> 2 & 0x0C) | (byteDst >>> 6 & 0x03)
            ) ^ 0x55) ^
                    (
                            byteDst & 0x03 ^ 8
                                    ^ byteDst & 0xC0 ^ 8
                                    ^ byteDst & 0x30 ^ 2
                                    ^ byteDst & 0x0C ^ 4
                                    ^ byteDst & 0x30 ^ 4
                                    ^ byteDst & 0x0C ^ 2
                                    ^ byteDst & 0x03
                                    ^ byteDst & 0xC0)) ^ 0x55);

            byteDst = (byte) ~(byte) ((byte) ((byte) (
                    (byteDst << 2 & 0x0C) | (byteDst << 4 & 0xC0) | (byteDst >> 4 & 0x03) | (byteDst >> 2 & 0x30)
            ) ^ 0xAA) ^
                    (
                            byteDst & 0x30 ^ 2
                                    ^ byteDst & 0x30 ^ 4
                                    ^ byteDst & 0x0C
                                    ^ byteDst & 0x0C ^ 4
                                    ^ 2 ^ byteDst & 0x03
                                    ^ byteDst & 0x03 ^ 8
                                    ^ byteDst & 0xC0 ^ 8
                                    ^ byteDst & 0xC0));
        } else {
            byteDst = (byte) ((byte) ((byte) (~byteSrc) ^
                    (
                            byteDst & 0x30 ^ 2
                                    ^ byteDst & 0x30 ^ 4
                                    ^ byteDst & 0x0C
                                    ^ byteDst & 0x0C ^ 4
                                    ^ 2 ^ byteDst & 0x03
                                    ^ byteDst & 0x03 ^ 8
                                    ^ byteDst & 0xC0 ^ 8
                                    ^ byteDst & 0xC0)) ^ 0xAA);

            byteDst = (byte) ((byte) ~(byte) ((byte) ((byte) (
                    (byteDst >> 2 & 0x03) | (byteDst >> 4 & 0x0C) | (byteDst << 4 & 0x30) | (byteDst << 2 & 0xC0)
            ) ^ 0x55) ^
                    (
                            byteDst & 0x03 ^ 8
                                    ^ byteDst & 0xC0 ^ 8
                                    ^ byteDst & 0x30 ^ 2
                                    ^ byteDst & 0x0C ^ 4
                                    ^ byteDst & 0x30 ^ 4
                                    ^ byteDst & 0x0C ^ 2
                                    ^ byteDst & 0x03
                                    ^ byteDst & 0xC0)) ^ 0x55);

            // Reverses the order of the four 2-bit groups, bits 7-6 with 1-0 and 5-4 with 3-2,
            // e.g. 0b11000000 becomes 0b00000011; the masks discard the sign bits that >> brings
            // in.
            byteDst = (byte) ((byteDst >> 6 & 0x03) | (byteDst >> 2 & 0x0C) | (byteDst << 2 & 0x30) | (byteDst << 6 & 0xC0));
        }

        return byteDst;
    }
}
