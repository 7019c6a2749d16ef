/*
 * Launches an application's main class inside an IsolatedClassLoader. main picks a
 * platform-specific AppDataManager by operating system, sends stdout and stderr to files in its
 * lib directory, splits off the class name from the arguments, and launchApp loads that class and
 * starts its static main on a new worker thread through ReflectiveRunner. getAction is a second
 * entry path: it builds the same shared context and loader on first use and instantiates classes
 * through them, rejecting calls whose directory or license values differ from those already
 * recorded. Failures go to reportFatal, which logs, shows a dialog and exits.
 */
package com.obs.desktopclient.bootstrap;

import com.install4j.api.Util;
import com.obs.desktopclient.NoObfuscate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The main application launcher.
 */
public class Bootstrap {

    /**
     * Created by launchApp, or on first getAction if still null; ReflectiveRunner installs it as
     * the worker thread's context loader, so it must be set before that thread starts.
     */
    static IsolatedClassLoader classLoader;

    private static Thread worker;
    static String mainClassName;
    static AppDataManager context;
    // 메인 클래스로 넘겨줄 인자
    static String[] appArgs;
    /**
     * Both stay null until getAction first records them; from then on each call must pass equal
     * values.
     */
    private static String licenseKey;
    private static String licenseHash;

    /**
     * If true, {@link IsolatedClassLoader#cleanup(String)} is called after the application has been launched.
     */
    public static boolean cleanupEnabled = false;

    /**
     * Returns null until main or getAction has assigned context.
     */
    public static AppHost getLauncher() {
        return context;
    }

    private static void launchApp() {
        // The isolated loader is made the context loader while Class.forName runs with
        // initialize=true, so the main class's static initializers already see it; the caller's
        // loader is restored in finally.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            classLoader = new IsolatedClassLoader(context);
            Thread.currentThread().setContextClassLoader(classLoader);
            Class<?> clazz = Class.forName(mainClassName, true, classLoader);

            // 메인 메소드 찾기
            Method mainMethod = clazz.getMethod(messages[3], String[].class);

            // 별도의 스레드와 Runnable을 만들어서 메인 메소드를 호출
            ReflectiveRunner runner = new ReflectiveRunner(mainMethod);
            // launchApp returns as soon as the worker starts, so main does not wait for the
            // application to finish.
            worker = new Thread(runner, messages[16]);
            worker.start();
        } catch (java.lang.ClassNotFoundException e) {
            // fatal error!!
            reportFatal(messages[7] + mainClassName, e);
        } catch (java.lang.NoSuchMethodException e) {
            // fatal error!!
            reportFatal(messages[11] + mainClassName, e);
        } catch (IOException e) {
            // fatal error!!
            reportFatal(messages[4] + context.getCurrentDir(false), e);
        } catch (Throwable e) {
            // unknown error!!
            reportFatal(messages[15] + context.getInstallDir(), e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }

    }

    /**
     * Does not return: it ends the JVM with status 1, from whichever thread called it.
     */
    static void reportFatal(String message, Throwable e) {
        // if the launching of the main class went wrong, report this as
        // fatal error.
        System.err.println(messages[5] + message);
        System.err.println(e.getMessage());
        e.printStackTrace();

        // display error dialog
        JOptionPane.showMessageDialog(new JFrame(), messages[10], messages[12], JOptionPane.ERROR_MESSAGE);

        System.exit(1);
    }

    private static void redirectStreams() {
        // Both files live in the lib directory; FileOutputStream truncates any log left by an
        // earlier run.
        File out = new File(context.getLibDirectory(), messages[2]);
        File err = new File(context.getLibDirectory(), messages[13]);
        try {
            // Each redirect is tried separately, so a failure on one still lets the other proceed;
            // a failure here is reported on the original stderr.
            System.setOut(new PrintStream(new FileOutputStream(out)));
        } catch (Throwable t) {
            System.err.println(messages[6]);
            t.printStackTrace(System.err);
        }
        try {
            System.setErr(new PrintStream(new FileOutputStream(err)));
        } catch (Throwable t) {
            System.err.println(messages[1]);
            t.printStackTrace(System.err);
        }
    }

    /**
     * Launches the main method of the class named by the first argument;
     * the remaining arguments are passed on to it.
     */
    public static void main(String[] args) {
        // With no arguments there is no class name, so it prints a message and exits with status
        // 1.
        if (args.length < 1) {
            System.out.println(messages[0]);
            System.exit(1);
        }

        // Windows is tested first, then macOS, with AppDataManager as the fallback; these
        // no-argument constructors carry no directory or license values, unlike the ones in
        // getAction.
        boolean jre15Check = Util.isWindows();
        if (jre15Check) {
            context = new WindowsAppContext();
        } else if (Util.isMacOS()) {
            context = new MacAppContext();
        } else {
            context = new AppDataManager();
        }

        // Redirection comes before launching, so errors printed by reportFatal and
        // ReflectiveRunner land in the lib-directory files.
        redirectStreams();
        mainClassName = args[0];

        // Example: args ["a.Main", "-x", "y"] give appArgs ["-x", "y"]; with a single argument an
        // empty array is passed to the launched main.
        appArgs = new String[args.length - 1];
        if (appArgs.length > 0) {
            // 첫번째 인자가 메인클래스 이름으로 쓰이기때문에 반환할 첫번째 인자값(appArgs)는 args[1]을 사용
            System.arraycopy(args, 1, appArgs, 0,
                    appArgs.length);
        }

        launchApp();

        // Checked right after launchApp returns, while the worker thread may still be running.
        if (cleanupEnabled) {
            IsolatedClassLoader.cleanup("");
        }
    }

    /**
     * Checks that the install directory and license data match those of earlier calls,
     * then instantiates the named class inside the isolated class loader.
     */
    @NoObfuscate
    public static Object getAction(String currentDir, String className,
            String license, String anotherLicense) throws IOException,
            ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Both sides are canonical files, so a relative path or one with ".." naming the same
        // directory passes the check.
        if (context != null) {
            if (!context.getInstallDir().equals(new File(currentDir).getCanonicalFile())) {
                throw new IllegalStateException(messages[8]);
            }
        }
        // Checks run before the fields are overwritten, so a mismatch throws and leaves the stored
        // values as they were.
        if (licenseKey != null) {
            if (!licenseKey.equals(license)) {
                throw new IllegalStateException(messages[9]);
            }
        }
        if (licenseHash != null) {
            if (!licenseHash.equals(anotherLicense)) {
                throw new IllegalStateException(messages[14]);
            }
        }

        // A first call that passes null keeps the matching check off, and a later call's values
        // are then stored instead.
        licenseKey = license;
        licenseHash = anotherLicense;

        // If main already created context, it is reused as is and these license values are not
        // handed to it.
        if (context == null) {
            if (Util.isWindows()) {
                context = new WindowsAppContext(new File(currentDir).getCanonicalFile(), licenseKey, licenseHash);
            } else if (Util.isMacOS()) {
                context = new MacAppContext(new File(currentDir).getCanonicalFile(), licenseKey, licenseHash);
            } else {
                context = new AppDataManager(new File(currentDir).getCanonicalFile(), licenseKey, licenseHash);
            }
        }

        // One loader is shared by all calls; it is created here only if launchApp has not made
        // one.
        if (classLoader == null) {
            classLoader = new IsolatedClassLoader(context);
        }
        ClassLoader trashThreadClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            // newInstance needs an accessible no-argument constructor; the class is initialized
            // within the isolated loader.
            return Class.forName(className, true, classLoader).newInstance();
        } finally {
            Thread.currentThread().setContextClassLoader(trashThreadClassLoader);
        }
    }

    /**
     * Filled once by the static block below; the other methods use these entries by fixed index.
     */
    private static final String[] messages = new String[17];
    static {
        {
            // Each pass cuts a chunk whose length comes from the character preceding it (the first
            // length is fixed), XORs every character with a key chosen by its index modulo 7,
            // interns the result and stores it in the next slot, stopping once the position
            // reaches the end of data.
            int count = 0;
            String data = "";
            int pos = -1;
            int dataLength = data.length();
            char partLength = '(';
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int n = chars.length;
                for (int i = 0; n > i; i++) {
                    int j = i % 7;
                    chars[i] = (char) (chars[i] ^ (83 ^ (j != 0 ? j != 1 ? j != 2 ? j != 3 ? j != 4 ? j != 5 ? 45 : 110 : 82 : 74 : 59 : 2 : 2)));
                }
                String str = new String(chars).intern();
                messages[count++] = str;
                if ((pos += partLength) >= dataLength)
                    break;
                partLength = data.charAt(pos);
            }
            // count is not reset, so this second block's entries follow those of the first.
            data = "";
            pos = -1;
            dataLength = data.length();
            partLength = ' ';
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int n = chars.length;
                for (int i = 0; n > i; i++) {
                    int j = i % 7;
                    chars[i] = (char) (chars[i] ^ (68 ^ (j != 0 ? j != 1 ? j != 2 ? j != 3 ? j != 4 ? j != 5 ? 45 : 110 : 82 : 74 : 59 : 2 : 2)));
                }
                String str = new String(chars).intern();
                messages[count++] = str;
                if ((pos += partLength) >= dataLength)
                    break;
                partLength = data.charAt(pos);
            }
        }
    }

}
