package com.obs.desktopclient;

import com.alvotec.ByteCodec;
import com.alvotec.DigestUtil;
import com.alvotec.Cipher2;
import com.alvotec.AppLog;
import com.sun.jna.Platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CertificateManager {

    public static final String keyAliasName;
    public static final String certAliasName;
    public static final String trustAliasName;
    public static final String passwordAliasName;
    public static final byte[] emptyBytes;

    private File directory;
    private String fileName;
    private SSLContext sslContext;
    private byte[] primaryCertBytes;
    private byte[] secondaryCertBytes;

    private static AppLog logger;
    private static final String[] strings;

    static {
        String[] decoded = new String[177];
        int count = decodeChunks(decoded, 0, "", '"', 39);
        decodeChunks(decoded, count, "", '\u000e', 12);
        strings = decoded;
        passwordAliasName = strings[82];
        keyAliasName = strings[48];
        trustAliasName = strings[25];
        certAliasName = strings[22];
        emptyBytes = new byte[]{};
        logger = new AppLog(CertificateManager.class.getName());
    }

    // Encoded data holds length-prefixed chunks; every char is XORed with the salt and a 7-step key.
    private static int decodeChunks(String[] out, int count, String data, char firstLength, int salt) {
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (salt ^ keyAt(index)));
            }
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(position);
        }
    }

    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 119;
            case 1:
                return 29;
            case 2:
                return 57;
            case 3:
                return 121;
            case 4:
                return 2;
            case 5:
                return 30;
            default:
                return 102;
        }
    }

    public static String buildSignedQuery(BigInteger unsignedParam, byte[] privateKeyBytes, String claims) throws IOException {
        String currentTime = String.valueOf(System.currentTimeMillis());
        String location = String.valueOf((Long.MAX_VALUE - System.currentTimeMillis()) * Math.random());
        String queryString = MessageFormat.format(
                strings[59],
                currentTime, unsignedParam.toString(), location, claims);
        byte[] encrypted = Cipher2.encrypt(queryString, privateKeyBytes);
        String encoded = DigestUtil.encodeBase64(encrypted);
        return URLEncoder.encode(encoded);
    }


    public static X509Certificate parseCertificate(InputStream in) {
        X509Certificate certificate = null;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance(strings[159])
                    .generateCertificates(in).iterator().next();
        } catch (Exception e) {
            logger.error(strings[2] + e.getMessage(), e);
        }

        return certificate;
    }

    public static X509Certificate defaultCertificate() {
        return parseCertificate(new ByteArrayInputStream(emptyBytes));
    }

    public static Map<String, Certificate> loadCertificatesFromResource(String resourcePath) throws Exception {
        InputStream fis = null;
        fis = CertificateManager.class.getClassLoader().getResourceAsStream(resourcePath);
        try {
            return loadCertificates(fis);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static Map<String, Certificate> loadCertificates(InputStream in) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(strings[29]);
        keyStore.load(in, strings[52].toCharArray());
        Map<String, Certificate> certificates = new HashMap<String, Certificate>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate certificate = keyStore.getCertificate(alias);
            certificates.put(alias, certificate);
        }
        return certificates;
    }


    public CertificateManager(boolean validateIdentity) throws Exception {
        this.fileName = strings[33];

        if (validateIdentity) {
            PathProvider pathProvider = AppDirectories.get();
            Method signMethod = null;
            Object unsignedParam = null;
            try {
                // Set up the reflective encoder applied to failure messages
                byte[] obfuscatedKey = (byte[]) Class.forName(strings[106]).getMethod("", int.class, int.class)
                        .invoke(null, 4, 8);
                Class.forName(strings[150]).getMethod("", byte[].class).invoke(null, new Object[]{obfuscatedKey});
                Object activator = Class.forName(strings[12]).getConstructor(byte[].class, String.class)
                        .newInstance(obfuscatedKey, strings[7]);

                String unsignedStr = strings[37];
                unsignedParam = Class.forName(strings[21]).getMethod(strings[67], String.class).invoke(null, unsignedStr);
                unsignedParam.getClass().getMethod(strings[113], int.class, Class.forName(strings[79]))
                        .invoke(unsignedParam, 1, activator);
                signMethod = unsignedParam.getClass().getMethod(strings[97], byte[].class);

                // Check classloader hierarchy
                ClassLoader cl = CertificateManager.class.getClassLoader();
                if (!cl.getClass().getName().startsWith(strings[6])) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[115] + cl.getClass().getName()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                if (!cl.getParent().getClass().getName().equals(strings[50])) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[28] + cl.getParent().getClass().getName()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                if (!cl.getParent().getParent().getClass().getName().equals(strings[148])) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[117] + cl.getParent().getParent().getClass().getName()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                ClassLoader systemCl = ClassLoader.getSystemClassLoader();
                if (!systemCl.getClass().getName().equals(strings[112])) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[143] + systemCl.getClass().getName()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                if (!systemCl.getParent().getClass().getName().equals(strings[169])) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[108] + systemCl.getParent().getClass().getName()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                // Check JAR location and hash
                String mainJarPath = ComponentUpdater.locateJarOf(Class.forName(strings[44])).getAbsolutePath();
                File mainJarFile = ComponentUpdater.locateJarOf(Class.forName(strings[26]));
                if (!mainJarPath.equals(mainJarFile.getAbsolutePath())) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[47] + mainJarPath + "" + mainJarFile.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                FileInputStream fis = new FileInputStream(mainJarFile);
                byte[] digestBytes = DigestUtil.digestStream(fis, strings[74]);
                String fileHash = DigestUtil.encodeBase64(digestBytes);
                String currentHash = System.getProperty(strings[174]);
                if (!fileHash.equals(currentHash)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[141] + fileHash).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                File unexpectedJar = ComponentUpdater.locateJarOf(Class.forName(strings[85]));
                if (unexpectedJar != null) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[155] + unexpectedJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                // Each library must be loaded from its expected location
                File libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[101]));
                if (!pathProvider.resolve(strings[70]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[129]));
                if (!pathProvider.resolve(strings[57]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[62]));
                if (!pathProvider.resolve(strings[98]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[41]));
                if (!pathProvider.resolve(strings[122]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[149]));
                if (!pathProvider.resolve(strings[78]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[153]));
                if (!pathProvider.resolve(strings[145]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[156]));
                if (!pathProvider.resolve(strings[54]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[130]));
                if (!pathProvider.resolve(strings[144]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[71]));
                if (!pathProvider.resolve(strings[63]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[49]));
                if (!pathProvider.resolve(strings[53]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[146]));
                if (!pathProvider.resolve(strings[90]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[24]));
                if (!pathProvider.resolve(strings[39]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[173]));
                if (!pathProvider.resolve(strings[114]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                libraryJar = ComponentUpdater.locateJarOf(Class.forName(strings[86]));
                if (!pathProvider.resolve(strings[163]).equals(libraryJar)) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[3] + libraryJar.getAbsolutePath()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                // Compare the values reported by the runtime with the expected ones
                Object runtimeInfo = Class.forName(strings[135]).getMethod(strings[147]).invoke(null);
                Class<?> runtimeInfoClass = Class.forName(strings[9]);

                List<String> modules = (List<String>) runtimeInfoClass.getMethod(strings[36]).invoke(runtimeInfo);
                String moduleWhitelistString = (String) runtimeInfoClass.getMethod(strings[116]).invoke(runtimeInfo);
                String moduleBlacklistString = (String) runtimeInfoClass.getMethod(strings[131]).invoke(runtimeInfo);
                List<String> moduleWhitelist = Arrays.asList(moduleWhitelistString.split(File.pathSeparator));
                List<String> moduleBlacklist = Arrays.asList(moduleBlacklistString.split(File.pathSeparator));

                String osName = (String) runtimeInfoClass.getMethod(strings[154]).invoke(runtimeInfo);
                String osArchFromModuleLayer = (String) runtimeInfoClass.getMethod(strings[102]).invoke(runtimeInfo);

                List<String> allModules = new ArrayList<>();
                for (String module : modules) {
                    if (module.startsWith(strings[160]) || module.startsWith(strings[32]) || module.startsWith(strings[126]) || module.equals(strings[172]) || module.equals("") || module.startsWith(strings[92])) {
                        continue;
                    }

                    String[] parts = module.split("", 2);
                    if (parts.length > 1) {
                        allModules.add(parts[0]);
                    } else {
                        if (module.startsWith("")) {
                            allModules.add(module);
                        }
                    }
                }
                allModules.add(strings[72]);
                allModules.add(strings[118]);
                allModules.add(strings[87]);

                List<String> customModuleList = new ArrayList<>();
                customModuleList.addAll(Arrays.asList(strings[105], strings[23], strings[151], strings[132], strings[103],
                        strings[31], strings[8], strings[164], strings[30], strings[161], strings[170], strings[35], strings[58]));

                if (Guard.needsExtraModules()) {
                    customModuleList.addAll(Arrays.asList(strings[76], strings[91], strings[64]));
                } else if (Guard.needsArchSpecificModules()) {
                    if (Platform.is64Bit()) {
                        customModuleList.addAll(Arrays.asList(strings[111], strings[45], strings[51]));
                    } else {
                        customModuleList.addAll(Arrays.asList(strings[0], strings[99]));
                    }
                } else if (Guard.needsPlatformModules()) {
                    if (ProjectGenerator.isDebugEnabled()) {
                        customModuleList.remove(strings[81]);
                        customModuleList.remove(strings[13]);
                        customModuleList.remove(strings[138]);

                        customModuleList.addAll(Arrays.asList(strings[168], strings[43], strings[42], strings[16],
                                strings[157], strings[121], strings[100], strings[60], strings[84], strings[119]));
                    } else {
                        customModuleList.addAll(Arrays.asList(strings[61], strings[133], strings[81], strings[77],
                                strings[137], strings[18], strings[11], strings[165]));
                    }
                }

                Set<String> requiredModules = new HashSet<>(customModuleList);
                requiredModules.removeAll(allModules);
                if (!requiredModules.isEmpty()) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[134] + requiredModules.toString()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                Set<String> processedModules = new HashSet<>(allModules);
                processedModules.removeAll(customModuleList);
                if (!processedModules.isEmpty()) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[139] + processedModules.toString()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                List<String> canonicalWhitelist = new ArrayList<>();
                for (String whitelistPath : moduleWhitelist) {
                    canonicalWhitelist.add(new File(whitelistPath).getCanonicalPath());
                }

                for (String blacklistPath : moduleBlacklist) {
                    canonicalWhitelist.add(new File(blacklistPath).getCanonicalPath());
                }

                // Expected file checks
                List<String> expectedFiles = new ArrayList<>();
                expectedFiles.addAll(Arrays.asList(
                        new File(pathProvider.getDownloadDir().getAbsolutePath() + File.separator + strings[127]).getCanonicalPath(),
                        new File(pathProvider.getLibDir().getAbsolutePath() + File.separator + strings[175]).getCanonicalPath()
                ));

                if (strings[94].equals(osName)) {
                    if (strings[83].equals(osArchFromModuleLayer)) {
                        expectedFiles.addAll(Arrays.asList(
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[96] + File.separator + strings[27]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[110]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[4]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[10]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[14]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[104]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[34]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[120]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[107]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[125] + File.separator + strings[19]).getCanonicalPath(),
                                new File(pathProvider.getDocsDir().getAbsolutePath() + File.separator + strings[55]).getCanonicalPath()
                        ));

                        if (ProjectGenerator.isDebugEnabled()) {
                            expectedFiles.add(new File(pathProvider.getImageDir().getAbsolutePath() + File.separator + strings[66]).getCanonicalPath());
                        }
                    } else {
                        byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[166] + osArchFromModuleLayer).getBytes());
                        throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                    }
                } else if (strings[69].equals(osName) && !Platform.is64Bit()) {
                    // accepted without further expected files
                } else if (strings[75].equals(osName) && !Platform.is64Bit()) {
                    // accepted without further expected files
                } else {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[93] + osName).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                Set<String> missingModules = new HashSet<>(expectedFiles);
                missingModules.removeAll(canonicalWhitelist);
                if (!missingModules.isEmpty()) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[80] + missingModules.toString()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }

                Set<String> extraModules = new HashSet<>(canonicalWhitelist);
                extraModules.removeAll(expectedFiles);
                if (osName.contains(strings[123])) {
                    if (!Platform.is64Bit()) {
                        for (Iterator<String> iterator = extraModules.iterator(); iterator.hasNext(); ) {
                            String module = iterator.next();
                            boolean shouldRemove = module.startsWith(strings[136]) || module.startsWith(strings[73]) || module.startsWith(strings[140]) || module.startsWith(strings[15]);
                            if (shouldRemove) {
                                iterator.remove();
                            }
                        }
                    }
                }
                if (!extraModules.isEmpty()) {
                    byte[] signature = (byte[]) signMethod.invoke(unsignedParam, (strings[152] + extraModules.toString()).getBytes());
                    throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                }
            } catch (IntegrityException e) {
                throw e;
            } catch (Throwable e) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                try {
                    if (signMethod != null) {
                        byte[] signature = (byte[]) signMethod.invoke(unsignedParam,
                                (strings[5] + e.getMessage() + "\n" + writer.getBuffer().toString()).getBytes());
                        throw new IntegrityException(true, DigestUtil.encodeBase64(signature));
                    }
                    throw new IntegrityException(true, DigestUtil.encodeBase64(e.getMessage().getBytes()));
                } catch (InvocationTargetException e1) {
                    throw new IntegrityException(true, DigestUtil.encodeBase64(e.getMessage().getBytes()));
                } catch (IllegalAccessException e1) {
                    throw new IntegrityException(true, DigestUtil.encodeBase64(e.getMessage().getBytes()));
                }
            }
        }

    }

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public synchronized void configureSystemProperties() throws Exception {
        initKeyStore();
        String path = new File(directory, fileName).getAbsolutePath();
        String password = computePassword();
        System.setProperty(strings[124], path);
        System.setProperty(strings[68], password);
        System.setProperty(strings[40], path);
        System.setProperty(strings[38], password);
    }

    public String[] describe() {
        File file = new File(directory, fileName);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            logger.error(strings[167], e);
            file = file.getAbsoluteFile();
        }
        String password = computePassword();
        return new String[]{
                strings[88] + file.getAbsolutePath(),
                strings[142] + password,
                strings[176] + file.getAbsolutePath(),
                strings[162] + password
        };
    }

    public synchronized void storeCertificate(X509Certificate certificate) throws Exception {
        KeyStore keyStore = initKeyStore();
        keyStore.setCertificateEntry(strings[22], certificate);
        saveKeyStore(keyStore);
        storeSecondaryBytes(certificate);
    }

    public synchronized void storeCertificates(Map<String, Certificate> certs) throws Exception {
        try {
            if (certs == null || certs.size() <= 0) {
                return;
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        KeyStore keyStore = initKeyStore();
        for (Map.Entry<String, Certificate> entry : certs.entrySet()) {
            keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
        }
        saveKeyStore(keyStore);
    }

    public synchronized X509Certificate getPrimaryCertificate() throws Exception {
        try {
            if (primaryCertBytes == null) {
                initKeyStore();
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return loadPrimaryCertificate();
    }

    public synchronized X509Certificate getSecondaryCertificate() throws Exception {
        try {
            if (secondaryCertBytes == null) {
                initKeyStore();
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return loadSecondaryCertificate();
    }

    public void setSecondaryCertificate(X509Certificate certificate) throws Exception {
        storeSecondaryBytes(certificate);
    }

    public synchronized X509Certificate getActiveCertificate() throws Exception {
        try {
            if (secondaryCertBytes == null && primaryCertBytes == null) {
                initKeyStore();
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        try {
            if (secondaryCertBytes != null) {
                return loadSecondaryCertificate();
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        try {
            if (primaryCertBytes != null) {
                return loadPrimaryCertificate();
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return defaultCertificate();
    }

    public synchronized void deleteStore() {
        try {
            if (directory == null) {
                throw new IllegalArgumentException(strings[128]);
            }
        } catch (IllegalArgumentException e) {
            throw wrapException(e);
        }
        File file = new File(directory, fileName);
        try {
            if (!file.exists()) {
                return;
            }
            logger.info(strings[20] + file.getAbsolutePath());
            if (file.delete()) {
                return;
            }
        } catch (IllegalArgumentException e) {
            throw wrapException(e);
        }
        try {
            logger.error(strings[89] + file.getAbsolutePath());
        } catch (IllegalArgumentException e) {
            throw wrapException(e);
        }
    }

    private void storePrimaryBytes(X509Certificate certificate) throws CertificateEncodingException {
        primaryCertBytes = certificate.getEncoded();
        ByteCodec.encodeAll(primaryCertBytes);
    }

    private X509Certificate loadPrimaryCertificate() throws CertificateException {
        if (primaryCertBytes == null) {
            return null;
        }
        byte[] data = new byte[primaryCertBytes.length];
        System.arraycopy(primaryCertBytes, 0, data, 0, data.length);
        ByteCodec.decodeAll(data);
        return parseCertificateBytes(data);
    }

    private void storeSecondaryBytes(X509Certificate certificate) throws CertificateEncodingException {
        secondaryCertBytes = certificate.getEncoded();
        ByteCodec.encodeAll(secondaryCertBytes);
    }

    private X509Certificate loadSecondaryCertificate() throws CertificateException {
        if (secondaryCertBytes == null) {
            return null;
        }
        byte[] data = new byte[secondaryCertBytes.length];
        System.arraycopy(secondaryCertBytes, 0, data, 0, data.length);
        ByteCodec.decodeAll(data);
        return parseCertificateBytes(data);
    }

    private KeyStore initKeyStore() throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (directory == null) {
                throw new IllegalArgumentException(strings[128]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        String password = computePassword();
        char[] passwordChars = password.toCharArray();

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(strings[158]);
        KeyStore keyStore = KeyStore.getInstance(strings[65]);

        File keystoreFile = new File(directory, fileName);
        if (keystoreFile.exists()) {
            fis = new FileInputStream(keystoreFile);
            try {
                keyStore.load(fis, passwordChars);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            fos = new FileOutputStream(keystoreFile);
            try {
                keyStore.load(null, passwordChars);
                keyStore.store(fos, passwordChars);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        try {
            keyManagerFactory.init(keyStore, passwordChars);
            if (keyStore.containsAlias(strings[1])) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(strings[22]);
                storeSecondaryBytes(cert);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        try {
            if (!keyStore.containsAlias(strings[17])) {
                X509Certificate defaultCert = defaultCertificate();
                keyStore.setCertificateEntry(strings[48], defaultCert);
                saveKeyStore(keyStore);
            } else {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(strings[48]);
                storePrimaryBytes(cert);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        initSslContext(keyStore);
        return keyStore;
    }

    private void saveKeyStore(KeyStore keyStore) throws Exception {
        try {
            if (directory == null) {
                throw new IllegalArgumentException(strings[171]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        File keystoreFile = new File(directory, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(keystoreFile);
            keyStore.store(fos, computePassword().toCharArray());
            initSslContext(keyStore);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private void initSslContext(KeyStore keyStore) throws Exception {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        SSLContext localContext = SSLContext.getInstance(strings[46]);
        localContext.init(null, trustManagerFactory.getTrustManagers(), null);
        this.sslContext = localContext;
    }

    // Derives the keystore password from a generated seed, read backwards every second char, then hashed.
    private static String computePassword() {
        byte[] seed = ByteCodec.generateSequence(64, 128);
        ByteCodec.encodeAll(seed);
        String encodedSeed = DigestUtil.encodeBase64(seed);
        String superclassName = X509Certificate.class.getSuperclass().getName();
        String source = encodedSeed + superclassName + strings[109];
        StringBuffer sb = new StringBuffer();
        int i = source.length() - 1;
        try {
            while (i > 0) {
                sb.append(source.charAt(i));
                i -= 2;
            }
        } catch (IllegalArgumentException e) {
            throw wrapException(e);
        }
        byte[] hash = DigestUtil.digest(sb.toString().getBytes(), strings[56]);
        return DigestUtil.toHex(hash);
    }

    private X509Certificate parseCertificateBytes(byte[] certificateData) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[95]);
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateData));
    }

    private static <T extends Exception> T wrapException(T e) {
        return e;
    }

}
