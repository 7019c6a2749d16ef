/*
 * Launches the application through a BootstrapClassLoader, and also creates single classes from
 * that loader for callers in the same JVM. main picks a file system implementation for the
 * operating system and sends stdout and stderr to log files. It then loads the named main class
 * and runs its main method on a separate thread. getAction shares the same static file system and
 * loader, creating them on first use, and rejects later calls that give a different root
 * directory, name or version. Startup failures print details, show an error dialog and end the JVM
 * with status 1.
 */
package com.obs.desktopclient.bootstrap;

import com.install4j.api.Util;
import com.obs.desktopclient.NoObfuscate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Bootstrap {
    /**
     * Static state is set by main or by the first getAction call, and both paths share it.
     */
    private static BootstrapClassLoader _classLoader;
    private static Thread _thread;
    private static String _className;
    private static BaseBootstrapFileSystem _bootstrapFileSystem;
    private static String[] _args;
    /**
     * Only getAction sets these. main leaves them null, so the first getAction after main accepts
     * any name and version.
     */
    private static String _applicationName;
    private static String _applicationVersion;

    public static BootstrapFileSystem getBootstrapFileSystem()
    {
        return _bootstrapFileSystem;
    }

    /**
     * Class.forName with initialize true runs the main class's static initializers under the
     * bootstrap loader before main is looked up. The caller's context loader is restored in the
     * finally block.
     */
    private static void startApplication() {
        final ClassLoader curContextClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            _classLoader = new BootstrapClassLoader(_bootstrapFileSystem);

            Thread.currentThread().setContextClassLoader(_classLoader);
            Class clazz = Class.forName(_className, true, _classLoader);
            final Method main = clazz.getMethod("main", String[].class);
            _thread = new Thread(new Runnable() {
				public void run() {
                    ClassLoader curContextClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        Thread.currentThread().setContextClassLoader(_classLoader);
                        // The target is null because main is static. The array is wrapped in
                        // Object[] so it arrives as the single String[] argument instead of being
                        // spread as varargs.
                        main.invoke(null, new Object[]{_args});
                    }
                    catch (IllegalAccessException e) {
                        System.err.println("ERROR: Could not invoke main method on class: " + _className);
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        handleError("Error with application startup: " + _bootstrapFileSystem.getInstallDir(), e);
                    }
                    catch (InvocationTargetException e) {
                        System.err.println("ERROR: Error invoking main method on class: " + _className);
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        // Reports the cause, which is the exception thrown by the application's
                        // main itself.
                        handleError("Error with application startup: " + _bootstrapFileSystem.getInstallDir(), e.getCause());
                    }
					finally
					{
						Thread.currentThread().setContextClassLoader(curContextClassLoader);
					}
				}
            }, "Bootstrap");
            // startApplication returns right after starting the thread. Errors on that thread are
            // handled inside run.
            _thread.start();
        }
		catch (ClassNotFoundException e)
        {
            handleError("Main class not found: " + _className, e);
        }
        catch (NoSuchMethodException e)
        {
            handleError("No main method found on class: " + _className, e);
        }
		catch (IOException e)
		{
			handleError("Error with lib directory specification: " + _bootstrapFileSystem.getUserDataDir(false), e);
		}
        catch (Throwable t)
        {
            handleError("Error with application startup: " + _bootstrapFileSystem.getInstallDir(), t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(curContextClassLoader);
        }
    }

    /**
     * Never returns: after logging and a modal dialog, it exits with status 1.
     */
    private static void handleError(String message, Throwable t)
    {
        System.err.println("ERROR: " + message);
        System.err.println(t.getMessage());
        t.printStackTrace();

        JOptionPane.showMessageDialog(
            new JFrame(),
            "Error initializing application, please contact your system administrator",
            "Application Error",
            JOptionPane.ERROR_MESSAGE);

        System.exit(1);
    }

    /**
     * The files are opened without append, so each start truncates the previous logs. A failed
     * redirect leaves that stream unchanged. getLogDir creates the user data directory, so this
     * may also trigger the 3.9.0 settings copy.
     */
    private static void initOutput() {
        File stdOutFile = new File(_bootstrapFileSystem.getLogDir(), "output.log");
        File stdErrFile = new File(_bootstrapFileSystem.getLogDir(), "stderr.log");
        try
        {
            System.setOut(new PrintStream(new FileOutputStream(stdOutFile)));
        }
        catch (Throwable e)
        {
            System.err.println("Error: could redirect stdout.");
            e.printStackTrace(System.err);
        }
        try
        {
            System.setErr(new PrintStream(new FileOutputStream(stdErrFile)));
        }
        catch (Throwable e)
        {
            System.err.println("Error: could redirect stderr.");
            e.printStackTrace(System.err);
        }
    }
	/**
	 * Example: arguments "com.x.Main -a b" load com.x.Main and pass it {"-a", "b"}.
	 */
	public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("USAGE: java Bootstrap mainClass [args..]");
            System.exit(1);
        }

        if (Util.isWindows())
        {
            _bootstrapFileSystem = new WindowsBootstrapFileSystem();
        }
        else if (Util.isMacOS())
        {
            _bootstrapFileSystem = new OSXBootstrapFileSystem();
        }
        else
        {
            _bootstrapFileSystem = new BaseBootstrapFileSystem();
        }

        initOutput();
        _className = args[0];
        _args = new String[args.length - 1];
        if (_args.length > 0)
        {
            System.arraycopy(args, 1, _args, 0, _args.length);
        }

        startApplication();
    }

	/**
	 * Root directories are compared in canonical form, so the same directory written differently
	 * is accepted. The class is created through its no-argument constructor, with the context
	 * loader swapped only during loading and instantiation.
	 */
	@NoObfuscate
    public static Object getAction(String rootDirectory, String actionName, String appName, String applicationVersion) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (_bootstrapFileSystem != null && !_bootstrapFileSystem.getInstallDir().equals(new File(rootDirectory).getCanonicalFile())) {
            throw new IllegalStateException("Cannot change root directories");
        }
		if (_applicationName != null && !_applicationName.equals(appName)) {
			throw new IllegalStateException("Cannot change application name");
		}
		if (_applicationVersion != null && !_applicationVersion.equals(applicationVersion)) {
			throw new IllegalStateException("Cannot change application version");
		}
		_applicationName = appName;
		_applicationVersion = applicationVersion;
        if (_bootstrapFileSystem == null) {
            if (Util.isWindows()) {
                _bootstrapFileSystem = new WindowsBootstrapFileSystem(new File(rootDirectory).getCanonicalFile(), _applicationName, _applicationVersion);
            }
            else if (Util.isMacOS()) {
                _bootstrapFileSystem = new OSXBootstrapFileSystem(new File(rootDirectory).getCanonicalFile(), _applicationName, _applicationVersion);
            }
            else {
                _bootstrapFileSystem = new BaseBootstrapFileSystem(new File(rootDirectory).getCanonicalFile(), _applicationName, _applicationVersion);
            }
        }
        if (_classLoader == null)
        {
			// Reuses the loader built by startApplication when main ran first.
			_classLoader = new BootstrapClassLoader(_bootstrapFileSystem);
		}
        final ClassLoader curContextClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(_classLoader);
            Class clazz = Class.forName(actionName, true, _classLoader);
            return clazz.newInstance();
		}
        finally
        {
            Thread.currentThread().setContextClassLoader(curContextClassLoader);
        }
	}
}
