package com.bratalio;

import com.belriza.ByteUtils;
import com.belriza.CryptoUtil;
import com.belriza.EncodingUtil;
import com.belriza.LogWrapper;
import com.sun.jna.Platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
    public static final String certAlias;
    public static final String certAliasAlt;
    public static final String keyType;
    public static final String storeType;

    public static final byte[] emptyBytes;

    private File baseDir;
    private String fileName;
    private SSLContext sslContext;
    private byte[] primaryCertBytes;
    private byte[] backupCertBytes;

    private static LogWrapper logger;

    private static final SecureRandom nonceRandom = new SecureRandom();

    private static final String[] strings;

    public static String buildSignedUrl(BigInteger id, byte[] key, String data) throws IOException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = String.valueOf((Long.MAX_VALUE - System.currentTimeMillis()) * nonceRandom.nextDouble());
        String payload = MessageFormat.format(strings[58], timestamp, id.toString(), nonce, data);
        byte[] encrypted = CryptoUtil.encrypt(payload, key);
        String encoded = EncodingUtil.toBase64(encrypted);
        return URLEncoder.encode(encoded);
    }

    public static X509Certificate parseCertificate(InputStream is) {
        X509Certificate cert = null;
        try {
            CertificateFactory f = CertificateFactory.getInstance(strings[164]);
            Collection<? extends Certificate> certs = f.generateCertificates(is);
            Iterator<? extends Certificate> it = certs.iterator();
            cert = (X509Certificate) it.next();
        } catch (Exception e) {
            logger.error(strings[0] + e.getMessage(), e);
        }
        return cert;
    }

    public static X509Certificate getDefaultCertificate() {
        return parseCertificate(new ByteArrayInputStream(emptyBytes));
    }

    public static Map<String, Certificate> loadCertificatesFromResource(String resource) throws Exception {
        Map<String, Certificate> res;

        InputStream in = CertificateManager.class.getClassLoader().getResourceAsStream(resource);
        try {
            res = loadKeyStoreCertificates(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ign) {
                }
            }
        }

        return res;
    }

    public static Map<String, Certificate> loadKeyStoreCertificates(InputStream in) throws Exception {
        KeyStore key = KeyStore.getInstance(strings[68]);
        key.load(in, strings[134].toCharArray());
        Map<String, Certificate> res = new HashMap<String, Certificate>();
        Enumeration<String> aliases = key.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = key.getCertificate(alias);
            res.put(alias, cert);
        }
        return res;
    }

    public CertificateManager(boolean integrityCheckEnabled) throws Exception {
        fileName = strings[27];
        if (integrityCheckEnabled) {
            // do integrity check
            PathResolver pathResolver = PathResolverFactory.create();

            Object mac = null;
            Method signMethod = null;
            try {
                Class<?> keySourceClz = Class.forName(strings[45]);
                Method createKeyMethod = keySourceClz.getMethod("", int.class, int.class);
                byte[] macKey = (byte[]) createKeyMethod.invoke(null, new Object[]{4, 8});

                Class<?> keyTransformClz = Class.forName(strings[6]);
                Method transformKeyMethod = keyTransformClz.getMethod("", byte[].class);
                transformKeyMethod.invoke(null, new Object[]{macKey});
                Class<?> hmacClz = Class.forName(strings[25]);
                Constructor<?> hmacClzConst = hmacClz.getConstructor(byte[].class, String.class);
                Object hmac = hmacClzConst.newInstance(macKey, strings[91]);

                Class<?> macClz = Class.forName(strings[139]);
                Method macGetInstanceMethod = macClz.getMethod(strings[87], String.class);
                mac = macGetInstanceMethod.invoke(null, strings[76]);
                Method macInitMethod = mac.getClass().getMethod(strings[18], int.class, Class.forName(strings[150]));
                macInitMethod.invoke(mac, new Object[]{1, hmac});

                signMethod = mac.getClass().getMethod(strings[4], byte[].class);

                ClassLoader bootstrapLoader = CertificateManager.class.getClassLoader();

                if (!bootstrapLoader.getClass().getName().startsWith(strings[28])) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[95] + bootstrapLoader.getClass().getName()).getBytes())));
                }

                if (!bootstrapLoader.getParent().getClass().getName().equals(strings[120])) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[12] + bootstrapLoader.getParent().getClass().getName()).getBytes())));
                }

                if (!bootstrapLoader.getParent().getParent().getClass().getName().equals(strings[20])) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[15] + bootstrapLoader.getParent().getParent().getClass().getName()).getBytes())));
                }

                ClassLoader systemLoader = ClassLoader.getSystemClassLoader();

                if (!systemLoader.getClass().getName().equals(strings[166])) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[35] + systemLoader.getClass().getName()).getBytes())));
                }

                if (!systemLoader.getParent().getClass().getName().equals(strings[9])) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[172] + systemLoader.getParent().getClass().getName()).getBytes())));
                }

                File bootClassholderJar = ComponentUpdater.getJarLocation(Class.forName(strings[94]));
                File systemClassHolerJar = ComponentUpdater.getJarLocation(Class.forName(strings[122]));

                if (!bootClassholderJar.getAbsolutePath().equals(
                        systemClassHolerJar.getAbsolutePath())) {
                    throw new TamperException(true,
                            EncodingUtil.toBase64((byte[]) signMethod.invoke(
                                    mac, (strings[14] + bootClassholderJar.getAbsolutePath() + "" + systemClassHolerJar.getAbsolutePath()).getBytes())));
                }

                FileInputStream is = new FileInputStream(systemClassHolerJar);
                byte[] jarBytes = EncodingUtil.digestStream(is, strings[160]);
                String jarChecksum = EncodingUtil.toBase64(jarBytes);
                String prevChecksum = System.getProperty(strings[92]);
                if (!jarChecksum.equals(prevChecksum)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[136] + jarChecksum).getBytes())));
                }

                File strugglingJar = ComponentUpdater.getJarLocation(Class.forName(strings[26]));
                if (strugglingJar != null) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[85] + strugglingJar.getAbsolutePath()).getBytes())));
                }

                File certMgrJar = ComponentUpdater.getJarLocation(Class.forName(strings[167]));
                if (!pathResolver.getJarFile(strings[33]).equals(certMgrJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + certMgrJar.getAbsolutePath()).getBytes())));
                }

                File compUpdJar = ComponentUpdater.getJarLocation(Class.forName(strings[114]));
                if (!pathResolver.getJarFile(strings[72]).equals(compUpdJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + compUpdJar.getAbsolutePath()).getBytes())));
                }

                File dbAccessJar = ComponentUpdater.getJarLocation(Class.forName(strings[62]));
                if (!pathResolver.getJarFile(strings[61]).equals(dbAccessJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + dbAccessJar.getAbsolutePath()).getBytes())));
                }

                File stdAppJar = ComponentUpdater.getJarLocation(Class.forName(strings[81]));
                if (!pathResolver.getJarFile(strings[118]).equals(stdAppJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + stdAppJar.getAbsolutePath()).getBytes())));
                }

                File hashProcJar = ComponentUpdater.getJarLocation(Class.forName(strings[36]));
                if (!pathResolver.getJarFile(strings[38]).equals(hashProcJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + hashProcJar.getAbsolutePath()).getBytes())));
                }

                File mailClientJar = ComponentUpdater.getJarLocation(Class.forName(strings[115]));
                if (!pathResolver.getJarFile(strings[143]).equals(mailClientJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + mailClientJar.getAbsolutePath()).getBytes())));
                }

                File httpClientJar = ComponentUpdater.getJarLocation(Class.forName(strings[96]));
                if (!pathResolver.getJarFile(strings[121]).equals(httpClientJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + httpClientJar.getAbsolutePath()).getBytes())));
                }

                File httpServerJar = ComponentUpdater.getJarLocation(Class.forName(strings[86]));
                if (!pathResolver.getJarFile(strings[83]).equals(httpServerJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + httpServerJar.getAbsolutePath()).getBytes())));
                }

                File serverComJar = ComponentUpdater.getJarLocation(Class.forName(strings[161]));
                if (!pathResolver.getJarFile(strings[19]).equals(serverComJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + serverComJar.getAbsolutePath()).getBytes())));
                }

                File serverJar = ComponentUpdater.getJarLocation(Class.forName(strings[89]));
                if (!pathResolver.getJarFile(strings[40]).equals(serverJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + serverJar.getAbsolutePath()).getBytes())));
                }

                File smsServerJar = ComponentUpdater.getJarLocation(Class.forName(strings[129]));
                if (!pathResolver.getJarFile(strings[66]).equals(smsServerJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + smsServerJar.getAbsolutePath()).getBytes())));
                }

                File bootMgtJar = ComponentUpdater.getJarLocation(Class.forName(strings[141]));
                if (!pathResolver.getJarFile(strings[106]).equals(bootMgtJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + bootMgtJar.getAbsolutePath()).getBytes())));
                }

                File webInterfaceJar = ComponentUpdater.getJarLocation(Class.forName(strings[50]));
                if (!pathResolver.getJarFile(strings[116]).equals(webInterfaceJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + webInterfaceJar.getAbsolutePath()).getBytes())));
                }

                File cptClientJar = ComponentUpdater.getJarLocation(Class.forName(strings[117]));
                if (!pathResolver.getJarFile(strings[130]).equals(cptClientJar)) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[123] + cptClientJar.getAbsolutePath()).getBytes())));
                }

                Object manager = Class.forName(strings[145]).getMethod(strings[113]).invoke(null);

                Class<?> runtimeClass = Class.forName(strings[131]);
                List<String> inputArgs = (List<String>) runtimeClass.getMethod(strings[109]).invoke(manager);
                List<String> bootClasspath = Arrays.asList(((String) runtimeClass.getMethod(strings[148]).invoke(manager)).split(File.pathSeparator));
                List<String> classpath = Arrays.asList(((String) runtimeClass.getMethod(strings[159]).invoke(manager)).split(File.pathSeparator));
                String vmName = (String) runtimeClass.getMethod(strings[44]).invoke(manager);
                String vmCodeName = (String) runtimeClass.getMethod(strings[132]).invoke(manager);

                List<String> actualInputArgs = new ArrayList<String>();
                for (String inputArg : inputArgs) {
                    if (inputArg.startsWith(strings[43])) {
                        continue;
                    }

                    if (inputArg.startsWith(strings[84])) {
                        continue;
                    }
                    if (inputArg.startsWith(strings[155])) {
                        continue;
                    }

                    if (inputArg.equals(strings[151])) {
                        continue;
                    }

                    if (inputArg.equals("")) {
                        continue;
                    }

                    if (inputArg.startsWith(strings[77])) {
                        continue;
                    }

                    String[] parts = inputArg.split("", 2);
                    if (parts.length > 1) {
                        actualInputArgs.add(parts[0]);
                        continue;
                    }

                    if (inputArg.startsWith("")) {
                        actualInputArgs.add(inputArg);
                        continue;
                    }
                }

                actualInputArgs.add(strings[111]);
                actualInputArgs.add(strings[112]);
                actualInputArgs.add(strings[23]);

                List<String> allowedInputArgs = new ArrayList<String>();

                allowedInputArgs.addAll(Arrays.asList(new String[]{
                        strings[149],
                        strings[133],
                        strings[173],
                        strings[144],
                        strings[124],
                        strings[70],
                        strings[102],
                        strings[37],
                        strings[47],
                        strings[39],
                        strings[75],
                        strings[165],
                        strings[142]
                }));

                // platform-specific launcher arguments
                if (Bootstrap.isMac()) {
                    allowedInputArgs.addAll(Arrays.asList(new String[]{
                            strings[79],
                            strings[2],
                            strings[126],
                    }));
                } else if (Bootstrap.isWindows()) {
                    if (Platform.is64Bit()) {
                        allowedInputArgs.addAll(Arrays.asList(new String[]{
                                strings[174],
                                strings[162],
                                strings[171],
                        }));
                    } else {
                        allowedInputArgs.addAll(Arrays.asList(new String[]{
                                strings[52],
                                strings[13],
                        }));
                    }
                } else if (Bootstrap.isLinux()) {
                    if (TemplateInstaller.isFlagSet()) {
                        allowedInputArgs.remove(strings[103]);
                        allowedInputArgs.remove(strings[152]);
                        allowedInputArgs.remove(strings[69]);
                        allowedInputArgs.addAll(Arrays.asList(new String[]{
                                strings[101],
                                strings[90],
                                strings[170],
                                strings[3],
                                strings[88],
                                strings[127],
                                strings[107],
                                strings[82],
                                strings[59],
                                strings[140],
                        }));
                    } else {
                        allowedInputArgs.addAll(Arrays.asList(new String[]{
                                strings[1],
                                strings[67],
                                strings[103],
                                strings[93],
                                strings[53],
                                strings[22],
                                strings[5],
                                strings[98],
                        }));
                    }

                }

                Set<String> diff = new HashSet<String>(allowedInputArgs);
                diff.removeAll(actualInputArgs);
                if (!diff.isEmpty()) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[146] + diff.toString()).getBytes())));
                }

                diff = new HashSet<String>(actualInputArgs);
                diff.removeAll(allowedInputArgs);
                if (!diff.isEmpty()) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[157] + diff.toString()).getBytes())));
                }

                List<String> actualFullBootClasspath = new ArrayList<String>();
                for (String bootCp : bootClasspath) {
                    actualFullBootClasspath.add(new File(bootCp).getCanonicalPath());
                }
                for (String cp : classpath) {
                    actualFullBootClasspath.add(new File(cp).getCanonicalPath());
                }

                List<String> expectedFullBootClasspath = new ArrayList<String>();
                expectedFullBootClasspath.addAll(Arrays.asList(new String[]{
                        new File(pathResolver.getApplicationDir().getAbsolutePath() + File.separator + strings[105]).getCanonicalPath(),
                        new File(pathResolver.getLibraryDir().getAbsolutePath() + File.separator + strings[56]).getCanonicalPath()
                }));

                if (strings[31].equals(vmName)) {
                    if (strings[163].equals(vmCodeName)) {
                        expectedFullBootClasspath.addAll(Arrays.asList(new String[]{
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[60] + File.separator + strings[7]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[80]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[153]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[64]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[10]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[108]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[119]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[16]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[158]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[97] + File.separator + strings[65]).getCanonicalPath(),
                                new File(pathResolver.getJreDir().getAbsolutePath() + File.separator + strings[128]).getCanonicalPath(),
                        }));

                        if (TemplateInstaller.isFlagSet()) {
                            expectedFullBootClasspath.add(new File(pathResolver.getExtensionDir().getAbsolutePath() + File.separator + strings[78]).getCanonicalPath());
                        }
                    } else {
                        throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[71] + vmCodeName).getBytes())));
                    }
                } else if (!(strings[51].equals(vmName) || strings[156].equals(vmName)) || Platform.is64Bit()) {
                    // only 32-bit VMs of the two other known kinds are accepted, without extra entries
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[63] + vmName).getBytes())));
                }

                diff = new HashSet<String>(expectedFullBootClasspath);
                diff.removeAll(actualFullBootClasspath);
                if (!diff.isEmpty()) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[48] + diff.toString()).getBytes())));
                }

                diff = new HashSet<String>(actualFullBootClasspath);
                diff.removeAll(expectedFullBootClasspath);

                // on matching 32-bit VMs, drop unexpected entries under the known prefixes
                boolean filterVmPaths = vmName.contains(strings[17]) && !Platform.is64Bit();
                if (filterVmPaths) {
                    for (Iterator<String> it = diff.iterator(); it.hasNext(); ) {
                        String path = it.next();
                        if (path.startsWith(strings[74])) {
                            it.remove();
                            continue;
                        }

                        if (path.startsWith(strings[41])) {
                            it.remove();
                            continue;
                        }

                        if (path.startsWith(strings[54])) {
                            it.remove();
                            continue;
                        }

                        if (path.startsWith(strings[137])) {
                            it.remove();
                            continue;
                        }
                    }
                }

                if (!diff.isEmpty()) {
                    throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[135] + diff.toString()).getBytes())));
                }
            } catch (TamperException tex) {
                throw tex;
            } catch (Throwable ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                try {
                    if (signMethod != null) {
                        // signMethod will not be null if the exception occurred after its initialization
                        throw new TamperException(true, EncodingUtil.toBase64((byte[]) signMethod.invoke(mac, (strings[21] + ex.getMessage() + "\n" + sw.getBuffer().toString()).getBytes())));
                    } else {
                        throw new TamperException(true, EncodingUtil.toBase64(ex.getMessage().getBytes()));
                    }
                } catch (InvocationTargetException ignore) {
                    throw new TamperException(true, EncodingUtil.toBase64(ex.getMessage().getBytes()));
                } catch (IllegalAccessException ignore) {
                    throw new TamperException(true, EncodingUtil.toBase64(ex.getMessage().getBytes()));
                }
            }
        }
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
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

    public synchronized void applySystemProperties() throws Exception {
        openKeyStore();

        File store = new File(baseDir, fileName);
        String storePath = store.getAbsolutePath();
        String storePass = generatePassword();

        System.setProperty(strings[24], storePath);
        System.setProperty(strings[55], storePass);
        System.setProperty(strings[147], storePath);
        System.setProperty(strings[30], storePass);
    }

    public String[] getJvmOptions() {
        File keyStore = new File(baseDir, fileName);
        try {
            keyStore = keyStore.getCanonicalFile();
        } catch (IOException ioex) {
            logger.error(strings[49], ioex);
            keyStore = keyStore.getAbsoluteFile();
        }

        String pass = generatePassword();

        return new String[]{
                strings[138] + keyStore.getAbsolutePath(),
                strings[125] + pass,
                strings[29] + keyStore.getAbsolutePath(),
                strings[176] + pass,
        };
    }

    public synchronized void installCertificate(X509Certificate cert) throws Exception {
        KeyStore key = openKeyStore();
        key.setCertificateEntry(certAliasAlt, cert);
        saveKeyStore(key);
        storeBackupCertificate(cert);
    }

    public synchronized void installCertificates(Map<String, Certificate> certs) throws Exception {
        if (certs == null || certs.size() <= 0) {
            return;
        }

        KeyStore key = openKeyStore();
        for (Map.Entry<String, Certificate> entry : certs.entrySet()) {
            key.setCertificateEntry(entry.getKey(), entry.getValue());
        }
        saveKeyStore(key);
    }

    public synchronized X509Certificate getPrimaryCertificate() throws Exception {
        if (primaryCertBytes == null) {
            openKeyStore();
        }

        return readPrimaryCertificate();
    }

    public synchronized X509Certificate getBackupCertificate() throws Exception {
        if (backupCertBytes == null) {
            openKeyStore();
        }

        return readBackupCertificate();
    }

    public void storeCertificate(X509Certificate cert) throws Exception {
        storeBackupCertificate(cert);
    }

    public synchronized X509Certificate getActiveCertificate() throws Exception {
        if (backupCertBytes == null && primaryCertBytes == null) {
            openKeyStore();
        }

        if (backupCertBytes != null) {
            return readBackupCertificate();
        }

        if (primaryCertBytes != null) {
            return readPrimaryCertificate();
        }

        return getDefaultCertificate();
    }

    public synchronized void deleteKeyStoreFile() {
        if (baseDir == null) {
            throw new IllegalArgumentException(strings[110]);
        }

        File storeFile = new File(baseDir, fileName);
        if (!storeFile.exists()) {
            return;
        }

        logger.info((Object) (strings[42] + storeFile.getAbsolutePath()));
        boolean deleted = storeFile.delete();
        if (deleted) {
            return;
        }

        logger.logError(strings[32] + storeFile.getAbsolutePath());
    }

    private void storePrimaryCertificate(X509Certificate cert) throws CertificateEncodingException {
        primaryCertBytes = cert.getEncoded();
        ByteUtils.decodeBytes(primaryCertBytes);
    }

    private X509Certificate readPrimaryCertificate() throws CertificateException {
        if (primaryCertBytes == null) {
            return null;
        }

        byte[] copy = new byte[primaryCertBytes.length];
        System.arraycopy(primaryCertBytes, 0, copy, 0, copy.length);
        ByteUtils.encodeBytes(copy);

        return parseCertificateBytes(copy);
    }

    private void storeBackupCertificate(X509Certificate cert) throws CertificateEncodingException {
        backupCertBytes = cert.getEncoded();
        ByteUtils.decodeBytes(backupCertBytes);
    }

    private X509Certificate readBackupCertificate() throws CertificateException {
        if (backupCertBytes == null) {
            return null;
        }

        byte[] copy = new byte[backupCertBytes.length];
        System.arraycopy(backupCertBytes, 0, copy, 0, copy.length);
        ByteUtils.encodeBytes(copy);

        return parseCertificateBytes(copy);
    }

    private KeyStore openKeyStore() throws Exception {
        if (baseDir == null) {
            throw new IllegalArgumentException(strings[73]);
        }

        char[] clrPass = generatePassword().toCharArray();

        KeyManagerFactory km = KeyManagerFactory.getInstance(strings[8]);
        KeyStore key = KeyStore.getInstance(strings[175]);
        File storeFile = new File(baseDir, fileName);
        if (storeFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(storeFile);
                key.load(in, clrPass);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ign) {
                    }
                }
            }
        } else {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(storeFile);

                // init blank store
                key.load(null, clrPass);
                key.store(out, clrPass);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ign) {
                    }
                }
            }
        }

        km.init(key, clrPass);

        if (key.containsAlias(strings[154])) {
            storeBackupCertificate((X509Certificate) key.getCertificate(certAliasAlt));
        }

        if (key.containsAlias(strings[46])) {
            storePrimaryCertificate((X509Certificate) key.getCertificate(certAlias));
        } else {
            X509Certificate defaultCert = getDefaultCertificate();
            key.setCertificateEntry(certAlias, defaultCert);
            saveKeyStore(key);
        }

        initSslContext(key);

        return key;
    }

    private void saveKeyStore(KeyStore key) throws Exception {
        if (baseDir == null) {
            throw new IllegalArgumentException(strings[110]);
        }

        File keyStoreFile = new File(baseDir, fileName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(keyStoreFile);
            key.store(out, generatePassword().toCharArray());
            initSslContext(key);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ign) {
                }
            }
        }
    }

    private void initSslContext(KeyStore key) throws Exception {
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(key);
        SSLContext ssl = SSLContext.getInstance(strings[57]);
        ssl.init(null, tm.getTrustManagers(), null);
        sslContext = ssl;
    }

    private static String generatePassword() {
        byte[] seed = ByteUtils.generateBytes(64, 128);
        ByteUtils.decodeBytes(seed);
        String tempPw = EncodingUtil.toBase64(seed) + X509Certificate.class.getSuperclass().getName() + strings[11];
        StringBuffer clrPw = new StringBuffer();
        // every second character, walking backwards
        for (int i = tempPw.length() - 1; i > 0; i -= 2) {
            clrPw.append(tempPw.charAt(i));
        }

        byte[] digest = EncodingUtil.digest(clrPw.toString().getBytes(), strings[104]);
        return EncodingUtil.toHex(digest);
    }

    private X509Certificate parseCertificateBytes(byte[] encoded) throws CertificateException {
        CertificateFactory f = CertificateFactory.getInstance(strings[169]);
        return (X509Certificate) f.generateCertificate(new ByteArrayInputStream(encoded));
    }

    static {
        // decode the string table: length-prefixed parts, each XOR-masked
        String[] decoded = new String[177];
        int count = 0;

        String packed = "";
        int packedLength = packed.length();
        char partLength = '4';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 95;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (97 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) >= packedLength) {
                break;
            }
            partLength = packed.charAt(pos);
        }

        packed = "";
        packedLength = packed.length();
        partLength = '\u0003';
        pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 95;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (44 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) >= packedLength) {
                break;
            }
            partLength = packed.charAt(pos);
        }

        strings = decoded;
        keyType = strings[34];
        certAliasAlt = strings[99];
        storeType = strings[168];
        certAlias = strings[100];
        emptyBytes = new byte[]{};
        logger = new LogWrapper(CertificateManager.class.getName());
    }
}
