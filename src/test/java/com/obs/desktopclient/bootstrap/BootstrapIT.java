/*
 * Runs Bootstrap in a separate JVM against a temporary install directory and user data directory,
 * then reads the logs it leaves under the user data's 1.0/log folder. setUp gives every test an
 * install folder with an empty lib directory and a .v file. launch passes EchoMain with the
 * arguments a and b through start and returns the child's exit code. read returns a log's trimmed
 * text, or an empty string before the file exists, so the polling loop can call it at any time.
 */
package com.obs.desktopclient.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the launcher from the built jar in its own JVM, as the README's start command does. */
public class BootstrapIT {

    /** The main class the launcher starts: it reports its arguments and its context class loader. */
    public static class EchoMain {
        /**
         * The expected stdout line is the arguments joined by commas, a space, then the simple
         * name of the context class loader the launcher set, so a,b on the command line gives "a,b
         * BootstrapClassLoader".
         */
        public static void main(String[] args) {
            System.out.println(String.join(",", args) + " "
                    + Thread.currentThread().getContextClassLoader().getClass().getSimpleName());
            // A separate stderr line lets the test check that the two streams end up in different
            // log files.
            System.err.println("stderr line");
        }
    }

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File _install;
    private File _userData;

    @Before
    public void setUp() throws Exception {
        _install = _tmp.newFolder("install");
        new File(_install, "lib").mkdir();
        Files.write(new File(_install, ".v").toPath(), "1.0 | it\n".getBytes(StandardCharsets.UTF_8));
        _userData = _tmp.newFolder("user");
    }

    @Test
    public void launcherRunsMainClassAndWritesLogs() throws Exception {
        // Exit code 0, with stdout in output.log and stderr in stderr.log.
        assertEquals(0, launch());
        assertEquals("a,b BootstrapClassLoader", read("output.log"));
        assertEquals("stderr line", read("stderr.log"));
    }

    @Test
    public void unsignedJarInLibStopsTheStart() throws Exception {
        // A jar with only an empty manifest carries no signature; the launcher is expected to end
        // with a nonzero code and this message in stderr.log.
        new JarOutputStream(new FileOutputStream(new File(_install, "lib/extra.jar")), new Manifest()).close();
        assertNotEquals(0, launch());
        assertTrue(read("stderr.log").contains("ERROR: Error with lib directory specification"));
    }

    /**
     * The client's own start (run under an X server): on this machine DesktopClient's installation
     * check refuses the start, and its message is shown and logged.
     */
    @Test
    public void clientStartEndsAtTheInstallationCheckWithItsMessage() throws Exception {
        new File(_install, ".install4j").mkdir();
        // The BANKID and SERVER_URL variables are written where the client's installation check
        // reads its install parameters.
        Files.write(new File(_install, ".install4j/i4jparams.conf").toPath(),
                "compilerVariable.BANKID=DEMO\ncompilerVariable.SERVER_URL=http://127.0.0.1:1\n".getBytes(StandardCharsets.UTF_8));
        File log4j = _tmp.newFile("log4j.properties");
        Files.write(log4j.toPath(), ("log4j.rootLogger=INFO, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.A.layout=org.apache.log4j.SimpleLayout\n").getBytes(StandardCharsets.UTF_8));
        // With ConsoleAppender and SimpleLayout, log lines read "LEVEL - message", which is the
        // "FATAL - Unable to start" form checked below; console output lands in output.log.
        Process process = start("-Dlog4j.configuration=" + log4j.toURI(), "com.obs.desktopclient.DesktopClientFrame");
        try {
            // Polls for at most 600 × 100 ms = 60 s, because the GUI client is not waited for like
            // EchoMain.
            for (int i = 0; i < 600 && !read("output.log").contains("Unable to start"); i++) {
                Thread.sleep(100);
            }
            assertTrue(read("output.log").contains("FATAL - Unable to start"));
            assertTrue(read("output.log").contains("DesktopStartupException"));
        } finally {
            // The client may still be running with its message shown, so it is killed rather than
            // awaited.
            process.destroyForcibly();
        }
    }

    private int launch() throws Exception {
        Process process = start("-Djava.awt.headless=true", EchoMain.class.getName(), "a", "b");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private Process start(String option, String... mainClassAndArgs) throws Exception {
        // Paths are resolved from user.dir, so the test needs the project root as working
        // directory and the packaged jar plus target/lib already built.
        String target = System.getProperty("user.dir") + "/target";
        String classPath = target + "/desktopclient-1.0-SNAPSHOT.jar" + File.pathSeparator + target + "/lib/*"
                + File.pathSeparator + target + "/test-classes";
        // The JVM from java.home matches the one running the test; the --add-opens and
        // --add-exports options open the listed JDK internals to class path code.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", option,
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "-DuserDataDir=" + _userData,
                "-Dinstall4j.appDir=" + _install, "-Dinstall4j.appName=Test App", "-Dinstall4j.appVersion=1.0", "-cp",
                classPath, Bootstrap.class.getName()));
        command.addAll(Arrays.asList(mainClassAndArgs));
        // inheritIO sends the child's own console streams to the test's console; the assertions
        // read only the log files.
        return new ProcessBuilder(command).inheritIO().start();
    }

    private String read(String logName) throws Exception {
        File log = new File(_userData, "1.0/log/" + logName);
        if (!log.exists()) {
            return "";
        }
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
    }
}
