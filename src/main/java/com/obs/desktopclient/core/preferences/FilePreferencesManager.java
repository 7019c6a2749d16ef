/*
 * Stores the client's preferences map as an encrypted XML file and, when constructed with init
 * set, first checks the running JVM against an expected launch setup. With init set, the
 * constructor walks class-loader chains, component jar locations, a jar fingerprint, JVM input
 * arguments and the classpath. Any mismatch ends startup with a DesktopStartupException whose
 * message is Blowfish-encrypted and Base64-encoded. After construction, setConfigurationDirectory
 * must run before initialize or save, because it sets the file that validate requires, and
 * initialize supplies the key that validate also requires. initialize loads or creates the file,
 * and save serializes the map back and publishes a PreferencesSaveEvent.
 */
package com.obs.desktopclient.core.preferences;

import com.obs.channels.desktop.http.HttpDesktopChannelUtils;
import com.obs.desktopclient.core.DesktopStartupException;
import com.obs.desktopclient.core.event.EventQueue;
import com.obs.desktopclient.core.event.PreferencesSaveEvent;
import com.obs.desktopclient.core.file.AppFileSystem;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.update.UpdateManager;
import com.obs.desktopclient.utils.Environment;
import com.obs.desktopclient.utils.WrapperUtils;
import com.obs.utils.DigestUtils;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.Logger;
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
 * Implements PreferencesManager by holding one in-memory Preferences object backed by a single
 * file in the configuration directory; what save writes to that file is the output of
 * EncryptionUtils under the key passed to initialize, not plain XML.
 */
public class FilePreferencesManager implements PreferencesManager {
    private static Logger LOG = new Logger(Preferences.class.getName());
    /**
     * Name of the preferences file that setConfigurationDirectory places inside the configuration
     * directory.
     */
    private static final String FILENAME = ".~x";

    /**
     * When false, save returns at once, without validating, writing or publishing an event; it
     * starts out true.
     */
    private boolean _allowSave = true;

    /**
     * Key passed to EncryptionUtils both to decrypt on load and to encrypt on save; it is null
     * until initialize runs, and validate rejects null.
     */
    private byte[] _encryptionKey;
    private File _configurationDirectory;
    /**
     * Optional queue for save events; initialize replaces it only when given a non-null queue, so
     * a later call with null keeps the earlier one.
     */
    private EventQueue _eventQueue;
    /**
     * Null until initialize loads or creates it; initialize skips all file reading when this is
     * already set, so repeated calls keep the in-memory state.
     */
    private Preferences _preferences;
    /**
     * Derived from the configuration directory and null until setConfigurationDirectory runs;
     * validate treats null as a missing directory.
     */
    private File _file;

    /**
     * With init false, the constructor does nothing and no environment checks run. With init true,
     * each failed check throws DesktopStartupException with true as its first argument and, as its
     * message, the Base64 form of the encrypted reason text; each reason starts with a short tag
     * such as CL, SCL, IB, BS, WL, M, E or T.
     */
    public FilePreferencesManager(boolean init) throws Exception {
        super();
        if (init) {
            // verify class loaders, component jars, JVM arguments and classpath
            AppFileSystem fs = FileSystemManager.getFileSystem();
            // Declared outside the try so that the Throwable handler can tell whether the cipher
            // was already built and, if so, encrypt its error report too.
            Method doFinal = null;
            Object bfCipher = null;

            try {
                // Key bytes come from ByteUtils through reflection; the result of scrambleBytes is
                // discarded, so spec is used in whatever state that call leaves it.
                byte[] spec = (byte[]) Class.forName("com.obs.utils.ByteUtils").getMethod("defineBytesArray", new Class[] {int.class, int.class}).invoke(null, new Object[] {4, 8});
                Class.forName("com.obs.utils.ByteUtils").getMethod("scrambleBytes", new Class[] {byte[].class}).invoke(null, new Object[] {spec});

                Class<?> skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
                Object skey = skeyClass.getConstructor(byte[].class, String.class).newInstance(spec, "Blowfish");
                bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance", new Class[] {String.class}).invoke(null, new Object[] {"Blowfish"});
                // Mode 1 is Cipher.ENCRYPT_MODE, so doFinal below only encrypts the diagnostic
                // texts.
                bfCipher.getClass().getMethod("init", new Class[] {int.class, Class.forName("java.security.Key")}).invoke(bfCipher, new Object[] {1, skey});
                doFinal = bfCipher.getClass().getMethod("doFinal", new Class[] {byte[].class});

                ClassLoader classLoader = FilePreferencesManager.class.getClassLoader();
                // The loader of this class must belong to the bootstrap package, its parent must
                // be the launcher's application loader, and that loader's parent must be the
                // extension loader; because these names are sun.misc.Launcher classes, the checks
                // match only runtimes that use that launcher.
                if (!classLoader.getClass().getName().startsWith("com.obs.desktopclient.bootstrap")) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("CL[0]: " + classLoader.getClass().getName()).getBytes()})));
                }
                if (!classLoader.getParent().getClass().getName().equals("sun.misc.Launcher$AppClassLoader")) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("CL[1]: " + classLoader.getParent().getClass().getName()).getBytes()})));
                }
                if (!classLoader.getParent().getParent().getClass().getName().equals("sun.misc.Launcher$ExtClassLoader")) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("CL[2]: " + classLoader.getParent().getParent().getClass().getName()).getBytes()})));
                }
                // The same chain is checked again starting from the system class loader, under the
                // SCL tag, so a replaced system loader is reported even when this class's own
                // chain matches.
                classLoader = ClassLoader.getSystemClassLoader();
                if (!classLoader.getClass().getName().equals("sun.misc.Launcher$AppClassLoader")) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("SCL[0]: " + classLoader.getClass().getName()).getBytes()})));
                }
                if (!classLoader.getParent().getClass().getName().equals("sun.misc.Launcher$ExtClassLoader")) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("SCL[1]: " + classLoader.getParent().getClass().getName()).getBytes()})));
                }
                // Bootstrap and BootstrapClassLoader must resolve to the same file; otherwise both
                // paths are reported under IB.
                Class<?> cls = Class.forName("com.obs.desktopclient.bootstrap.Bootstrap");
                File clsFile = UpdateManager.getLoadedComponentLocation(cls);
                String bootstrap = clsFile.getAbsolutePath();
                cls = Class.forName("com.obs.desktopclient.bootstrap.BootstrapClassLoader");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!bootstrap.equals(clsFile.getAbsolutePath())) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("IB: " + bootstrap + "," + clsFile.getAbsolutePath()).getBytes()})));
                }
                // The SHA-256 of that shared jar, Base64-encoded, must equal the installid system
                // property; a missing property gives null, which fails the equals just as a wrong
                // hash does.
                String sig = DigestUtils.encodeBase64(DigestUtils.generateFingerprint(new FileInputStream(clsFile), "SHA256"));
                String suppliedSig = System.getProperty("installid");
                if (!sig.equals(suppliedSig)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("BS: " + sig).getBytes()})));
                }
                // application classes must not be loaded from a component jar
                cls = Class.forName("com.obs.desktopclient.core.DesktopClient");
                // A null location is the accepted case here, meaning DesktopClient did not come
                // from a component file; any returned file is reported under WL.
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (clsFile != null) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                // library classes must come from the expected component jars
                cls = Class.forName("com.obs.desktopclient.bootstrap.Bootstrap");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                // Each library class probed from here on must come from exactly the component file
                // that the file system names for it, compared with File.equals. The same block
                // repeats once per library, so adding a dependency means adding one more probe of
                // the same form.
                if (!fs.getComponentFile("bootstrap.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.jdom.Element");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("jdom.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("com.thoughtworks.xstream.XStream");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("xstream-1.4.21.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("bouncycastle.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.apache.log4j.Category");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("reload4j-1.2.25.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("com.btr.proxy.search.ProxySearch");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("proxy-vole.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.codehaus.jettison.Convention");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("jettison-1.5.4.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.apache.commons.logging.LogFactory");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("commons-logging.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.xhtmlrenderer.Version");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("xhtmlrenderer.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("derby.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("com.jidesoft.swing.JideTabbedPane");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("jide-commons.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("com.sun.jna.platform.FileUtils");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("platform.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("com.sun.jna.Callback");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("jna.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }
                cls = Class.forName("com.toedter.calendar.JCalendar");
                clsFile = UpdateManager.getLoadedComponentLocation(cls);
                if (!fs.getComponentFile("jcalendar.jar").equals(clsFile)) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("WL: " + clsFile.getAbsolutePath()).getBytes()})));
                }

                // The JVM's input arguments, class path, boot class path, VM vendor and VM version
                // are all read reflectively from the runtime management bean.
                Object runtimeMxBean = Class.forName("java.lang.management.ManagementFactory").getMethod("getRuntimeMXBean").invoke(null, null);
                Class<?> runtimeMxBeanClass = Class.forName("java.lang.management.RuntimeMXBean");
                @SuppressWarnings("unchecked")
                List<String> fulllnputArguments = (List<String>) runtimeMxBeanClass.getMethod("getInputArguments").invoke(runtimeMxBean, null);
                List<String> classPath = Arrays.asList(((String) runtimeMxBeanClass.getMethod("getClassPath").invoke(runtimeMxBean, null)).split(File.pathSeparator));
                List<String> bootClassPath = Arrays.asList(((String) runtimeMxBeanClass.getMethod("getBootClassPath").invoke(runtimeMxBean, null)).split(File.pathSeparator));
                String javaVendor = (String) runtimeMxBeanClass.getMethod("getVmVendor").invoke(runtimeMxBean, null);
                String javaVersion = (String) runtimeMxBeanClass.getMethod("getVmVersion").invoke(runtimeMxBean, null);

                List<String> inputArguments = new ArrayList<String>();
                // Arguments are reduced to their names. Heap sizes, the boot class path option,
                // -server, a lone dash and -DuserDataDir are skipped entirely. For key=value
                // arguments, only the part before the first equals sign is kept, and an argument
                // with neither an equals sign nor a leading dash is dropped. For example,
                // -Dfile.encoding=UTF-8 becomes -Dfile.encoding.
                for (String arg : fulllnputArguments) {
                    if (arg.startsWith("-Xbootclasspath") || arg.startsWith("-Xms") || arg.startsWith("-Xmx") || arg.equals("-server") || arg.equals("-") || arg.startsWith("-DuserDataDir")) {
                        continue;
                    }
                    String[] args = arg.split("=", 2);
                    if (args.length > 1) {
                        inputArguments.add(args[0]);
                    } else if (arg.startsWith("-")) {
                        inputArguments.add(arg);
                    }
                }

                // These three names are added as if always present, so they pass the missing check
                // even when the launch omitted them; duplicates do no harm because the comparisons
                // below use sets.
                inputArguments.add("-Ddebug");
                inputArguments.add("-Djava.net.preferIPv4Stack");
                inputArguments.add("-Dfile.encoding");

                List<String> allowedArguments = new ArrayList<String>();
                // These names must all be present on every launch, and the platform branches below
                // extend the list; on Windows with the service wrapper active, three launcher
                // names are removed before the wrapper-specific names are added.
                allowedArguments.addAll(Arrays.asList(new String[] {"-Dinstallid", "-Ddebug", "-Dfile.encoding", "-Djsse.enableSNIExtension", "-Djava.net.preferIPv4Stack", "-Dexe4j.moduleName", "-DlogfileName",
                        "-XX:-ManagementServer", "-XX:-HeapDumpOnOutOfMemoryError", "-XX:+DisableAttachMechanism", "-XX:-UsePerfData", "-Dinstall4j.swt", "-Dinstall4j.launcherId"}));
                if (Environment.isLinux()) {
                    allowedArguments.addAll(Arrays.asList(new String[] {"-Dinstall4j.jvmDir", "-Di4j.vmov", "-Di4j.vpt"}));
                } else if (Environment.isApple()) {
                    if (Platform.is64Bit()) {
                        allowedArguments.addAll(Arrays.asList(new String[] {"-Dcom.apple.macos.useScreenMenuBar", "-Di4j.ownBundlePath", "-Di4j.jreBundle"}));
                    } else {
                        allowedArguments.addAll(Arrays.asList(new String[] {"-Dcom.apple.macos.useScreenMenuBar", "-d32"}));
                    }
                } else if (Environment.isWindows()) {
                    if (WrapperUtils.isWrapperActive()) {
                        allowedArguments.remove("-Dexe4j.moduleName");
                        allowedArguments.remove("-Dinstall4j.swt");
                        allowedArguments.remove("-Dinstall4j.launcherId");
                        allowedArguments.addAll(Arrays.asList(new String[] {"-Dinstall4j.appDir", "-Dwrapper.version", "-Dwrapper.key", "-Dwrapper.cpu.timeout", "-Dwrapper.service",
                                "-Dwrapper.native_library", "-Dwrapper.port", "-Dwrapper.jvmid", "-Dwrapper.use_system_time", "-Djava.library.path"}));
                    } else {
                        allowedArguments.addAll(Arrays.asList(new String[] {"-Dexe4j.semaphoreName", "-Dexe4j.isInstall4j", "-Dexe4j.moduleName", "-Dexe4j.tempDir", "-Dexe4j.unextractedPosition",
                                "-Dexe4j.consoleCodepage", "-Djava.library.path", "-Dexe4j.processCommFile"}));
                    }
                }
                // The comparison runs both ways: any allowed name absent from the launch is
                // reported under M, then any launched name that is not allowed is reported under
                // E. Only names are compared, so values such as heap sizes never matter.
                Set<String> missingArguments = new HashSet<String>(allowedArguments);
                missingArguments.removeAll(inputArguments);
                if (!missingArguments.isEmpty()) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("M: " + missingArguments.toString()).getBytes()})));
                }
                Set<String> extraArguments = new HashSet<String>(inputArguments);
                extraArguments.removeAll(allowedArguments);
                if (!extraArguments.isEmpty()) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("E: " + extraArguments.toString()).getBytes()})));
                }

                // Class path and boot class path entries are merged and canonicalized, so that
                // relative paths and symbolic links compare equal to the expected canonical files.
                List<String> inputClasspath = new ArrayList<String>();
                for (String cp : classPath) {
                    inputClasspath.add(new File(cp).getCanonicalPath());
                }
                for (String cb : bootClassPath) {
                    inputClasspath.add(new File(cb).getCanonicalPath());
                }

                List<String> allowedClasspath = new ArrayList<String>();
                // The bootstrap jar in the install bin directory and the runtime jar in the
                // launcher directory are required whatever the vendor.
                allowedClasspath.addAll(Arrays.asList(new String[] {new File(fs.getInstallBinDir().getAbsolutePath() + File.separator + "bootstrap.jar").getCanonicalPath(),
                        new File(fs.getInstall4jDir().getAbsolutePath() + File.separator + "i4jruntime.jar").getCanonicalPath()}));

                // For this vendor, one exact VM version is required, and the bundled JRE's lib
                // jars and classes directory are added, plus the wrapper jar when the wrapper is
                // active. Two Apple vendor spellings, one containing literal quote characters, are
                // accepted only on 32-bit platforms and add nothing. Any other vendor ends
                // startup, with the vendor string in the message.
                if ("Oracle Corporation".equals(javaVendor)) {
                    if (!"25.192-b12".equals(javaVersion)) {
                        throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("Invalid java version: " + javaVersion).getBytes()})));
                    }
                    allowedClasspath.addAll(Arrays.asList(new String[] {
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "resources.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "rt.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "sunrsasign.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jsse.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jce.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "charsets.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "deploy.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "plugin.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "javaws.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jfr.jar").getCanonicalPath(),
                            new File(fs.getJreDir().getAbsolutePath() + File.separator + "classes").getCanonicalPath()}));
                    if (WrapperUtils.isWrapperActive()) {
                        allowedClasspath.add(new File(fs.getWrapperDir().getAbsolutePath() + File.separator + "wrapper.jar").getCanonicalPath());
                    }
                } else if ("\"Apple Computer, Inc.\"".equals(javaVendor) && !Platform.is64Bit()) {
                    // accepted; extra classpath entries are filtered below
                } else if ("Apple Inc.".equals(javaVendor) && !Platform.is64Bit()) {
                    // accepted; extra classpath entries are filtered below
                } else {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("Invalid java vendor: " + javaVendor).getBytes()})));
                }
                // The same two-way check as for arguments is done here over canonical paths:
                // allowed entries not on the path are reported under M, and path entries not
                // allowed under E.
                Set<String> missingClasspath = new HashSet<String>(allowedClasspath);
                missingClasspath.removeAll(inputClasspath);
                if (!missingClasspath.isEmpty()) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("M: " + missingClasspath.toString()).getBytes()})));
                }
                Set<String> extraClasspath = new HashSet<String>(inputClasspath);
                extraClasspath.removeAll(allowedClasspath);
                // The Apple branches add no system entries to allowedClasspath, so for those
                // 32-bit runtimes, extras under these system Java folders are dropped instead of
                // being reported.
                if (javaVendor.contains("Apple ") && !Platform.is64Bit()) {
                    for (Iterator<String> it = extraClasspath.iterator(); it.hasNext();) {
                        String cp = it.next();
                        if (cp.startsWith("/System/Library/Frameworks/JavaVM.framework") || cp.startsWith("/System/Library/Java") || cp.startsWith("/Library/Java")
                                || cp.startsWith("/System/Library/PrivateFrameworks/JavaApplicationLauncher.framework")) {
                            it.remove();
                        }
                    }
                }
                if (!extraClasspath.isEmpty()) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("E: " + extraClasspath.toString()).getBytes()})));
                }
            } catch (DesktopStartupException e) {
                // Startup exceptions are rethrown unchanged, so their already encrypted message is
                // not wrapped again.
                throw e;
            } catch (Throwable t) {
                // Any other failure is reported under T with its message and full stack trace; if
                // the cipher was not built yet, only the message is Base64-encoded, without
                // encryption.
                StringWriter w = new StringWriter();
                t.printStackTrace(new PrintWriter(w));
                try {
                    if (doFinal != null) {
                        throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] {("T: " + t.getMessage() + "\n" + w.getBuffer().toString()).getBytes()})));
                    } else {
                        throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
                    }
                } catch (InvocationTargetException e) {
                    // If the reflective encrypt call itself throws, the plain message is encoded
                    // instead of the encrypted report.
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
                } catch (IllegalAccessException e) {
                    throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
                }
            }
        }
    }

    /**
     * Returns the configuration directory.
     * 
     * @return Configuration directory.
     */
    public File getConfigurationDirectory() {
        return _configurationDirectory;
    }

    /**
     * Sets the configuration directory.
     * 
     * @param configurationDirectory The directory which contains (or will hold)
     *                               preferences.
     */
    public void setConfigurationDirectory(File configurationDirectory) {
        // Setting the directory only fixes the file path; preferences already loaded are neither
        // moved nor reloaded.
        _configurationDirectory = configurationDirectory;
        _file = new File(_configurationDirectory, FILENAME);
    }

    /**
     * @return Preferences.
     */
    public Preferences getPreferences() {
        return _preferences;
    }

    /**
     * Does a hard reset of all preferences (i.e. deletes them entirely).
     */
    public void reset() {
        // Only the file is deleted, and the in-memory preferences are kept, so a later save writes
        // them back. A failed delete is logged as fatal but not thrown, so callers cannot tell
        // that it failed.
        if (_file.exists()) {
            LOG.info("Deleting existing preferences file");
            if (!_file.delete()) {
                LOG.fatal("Unable to delete existing preferences file, may cause encryption problems!");
            }
        }
    }

    /**
     * Sets the flag that save checks before doing anything else.
     */
    public void setAllowSave(boolean allowSave) {
        _allowSave = allowSave;
    }

    /**
     * Initializes the preferences, loading them from the preferences file if it exists.
     * 
     * @throws IOException On error.
     */
    public void initialize(byte[] encryptionKey, EventQueue queue) throws IOException, DesktopStartupException {
        // The key is stored before validate runs, so the null-key check applies to this call's
        // argument.
        _encryptionKey = encryptionKey;
        if (queue != null) {
            _eventQueue = queue;
        }

        // Throws IOException if setConfigurationDirectory has not run or the key is null; nothing
        // is read or created in that case.
        validate();

        if (_preferences == null) {
            if (!_file.exists()) {
                // A missing file is created empty and paired with an empty map; it stays empty on
                // disk until save writes encrypted content into it.
                if (!_file.createNewFile()) {
                    throw new IOException("Unable to create preferences file: " + _file.getAbsolutePath());
                }
                _preferences = new Preferences(new HashMap<String, Object>());
            } else {
                FileInputStream fis = null;
                try {
                    // Read and decrypt

                    fis = new FileInputStream(_file);
                    // The buffer size comes from available(), a single read fills the buffer, and
                    // the bytes are decrypted to XML with the stored key.
                    byte[] data = new byte[fis.available()];
                    fis.read(data);
                    String xml = EncryptionUtils.decryptString(data, _encryptionKey);

                    // Deserialize

                    XStream xs = new XStream(new Sun14ReflectionProvider(), new JDomDriver());
                    // The XStream setup matches save, with the same reflection provider, JDOM
                    // driver, no-references mode and HttpDesktopChannelUtils aliases, so names
                    // written by save resolve here; on top of that, reading permits only types
                    // under the application's own package tree.
                    xs.setMode(XStream.NO_REFERENCES);
                    HttpDesktopChannelUtils.aliasXStream(xs);
                    xs.allowTypesByWildcard(new String[] {"com.obs.**"});
                    // The root object is cast to a map from name to value and wrapped in a new
                    // Preferences object.
                    _preferences = new Preferences((Map<String, Object>) xs.fromXML(xml));

                    Method doFinal = null;
                    Object bfCipher = null;

                    try {
                        byte[] spec = (byte[]) Class.forName("com.obs.utils.ByteUtils").getMethod("defineBytesArray", new Class[] {int.class, int.class}).invoke(null, new Object[] {4, 8});
                        Class.forName("com.obs.utils.ByteUtils").getMethod("scrambleBytes", new Class[] {byte[].class}).invoke(null, new Object[] {spec});

                        Class<?> skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
                        Object skey = skeyClass.getConstructor(byte[].class, String.class).newInstance(spec, "Blowfish");
                        bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance", new Class[] {String.class}).invoke(null, new Object[] {"Blowfish"});
                        bfCipher.getClass().getMethod("init", new Class[] {int.class, Class.forName("java.security.Key")}).invoke(bfCipher, new Object[] {1, skey});
                        doFinal = bfCipher.getClass().getMethod("doFinal", new Class[] {byte[].class});
                        if (_preferences.getClientId() != null) {}
                    } catch (Exception e) {
                        throw new DesktopStartupException(true, DigestUtils.encodeBase64(e.getMessage().getBytes()));
                    }
                } catch (DesktopStartupException e) {
                    // Startup exceptions pass through as they are, IOExceptions are logged and
                    // rethrown, and the stream is closed in finally with any close error ignored.
                    throw e;
                } catch (IOException e) {
                    LOG.error("Error loading preferences: " + e.getMessage(), e);
                    throw e;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * @see PreferencesManager#save
     */
    public void save() throws IOException {
        // This check comes before validate, so with saving disabled, a manager with no directory
        // or key does not throw here.
        if (!_allowSave) {
            return;
        }

        validate();

        FileOutputStream fos = null;
        try {
            // Serialize

            XStream xs = new XStream(new Sun14ReflectionProvider(), new JDomDriver());
            // No-references mode writes repeated objects in full, which keeps the XML in the form
            // initialize reads with the same mode.
            xs.setMode(XStream.NO_REFERENCES);
            HttpDesktopChannelUtils.aliasXStream(xs);
            // Only the data map is serialized, not the Preferences wrapper, which matches the map
            // that initialize casts and wraps when reading.
            String xml = xs.toXML(_preferences.getData());

            // Encrypt and write

            byte[] data = EncryptionUtils.encryptString(xml, _encryptionKey);
            // With append set to false the file is truncated, so each save replaces the whole
            // encrypted content.
            fos = new FileOutputStream(_file, false);
            fos.write(data);
            fos.flush();

            // The event is published only after the bytes are written and flushed; a failed write
            // throws before this point, so no event is sent.
            if (_eventQueue != null) {
                _eventQueue.publishEvent(new PreferencesSaveEvent(_preferences));
            }
        } catch (IOException e) {
            LOG.error("Error saving preferences: " + e.getMessage(), e);
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Checks that we have all the necessary information.
     * 
     * @throws IOException On error.
     */
    private void validate() throws IOException {
        // The directory is checked first, so when both the directory and the key are missing, the
        // directory message is the one thrown.
        if (_file == null) {
            throw new IOException("No configuration directory!");
        }
        if (_encryptionKey == null) {
            throw new IOException("No encryption key specified!");
        }
    }
}
