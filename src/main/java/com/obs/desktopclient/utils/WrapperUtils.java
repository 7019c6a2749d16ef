/*
 * Supports running the app under a service wrapper. It reads a system property to tell whether the
 * wrapper is active and restarts through the wrapper manager by reflection. It also unpacks a
 * wrapper zip into a folder. expandWrapper extracts the files and then calls customizeWrapper,
 * which runs customizeWrapperFile on the config file and three batch scripts and finally renames
 * the executable. customizeWrapperFile replaces product placeholders using
 * DesktopMacros.substituteEnvironment and rewrites each file in place.
 */
package com.obs.desktopclient.utils;

import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

public class WrapperUtils {
   private static Logger LOG = new Logger(WrapperUtils.class.getName());
   
   public static boolean isWrapperActive() {
      // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
      // property gives false.
      return Boolean.getBoolean("wrapper.service");
   }
   
   public static void restart() {
      try {
         // Reflection lets this run without the wrapper library on the classpath; each failure is
         // logged, not thrown.
         Class clazz = Class.forName("org.tanukisoftware.wrapper.WrapperManager");
         Method method = clazz.getMethod("restart");
         method.invoke(null);
      } catch (ClassNotFoundException e) {
         LOG.error("Error restarting wrapper, WrapperManager not found:" + e.getMessage(), e);
      } catch (NoSuchMethodException e) {
         LOG.error("Error restarting wrapper, no restart method found:" + e.getMessage(), e);
      } catch (IllegalAccessException e) {
         LOG.error("Error restarting wrapper, illegal access:" + e.getMessage(), e);
      } catch (InvocationTargetException e) {
         LOG.error("Error restarting wrapper, invocation errpr:" + e.getTargetException().getMessage(), e);
      }
   }
   
   public static boolean installNTService() {

      // Lower-casing with Locale.ENGLISH keeps the match independent of the default locale; the
      // method is true only for these four name fragments.
      String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

      return os.indexOf("windows xp") != -1 || os.indexOf("windows 2000") != -1 || os.indexOf("windows 2003") != -1
            || os.indexOf("windows nt") != -1;
   }
   
   public static void expandWrapper(File wrapperZipFile, File rootPath, String productName, String bootstrapSignature,
         String runWorkingDir) {

      ZipFile zip = null;
      try {
         zip = new ZipFile(wrapperZipFile);
         // The filter rejects any entry name that begins with META-INF or com.
         FileUtils.extractZipFile(zip, rootPath, true, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
               return !name.startsWith("META-INF") && !name.startsWith("com");
            }
         });
      } catch (IOException e) {
         LOG.error("Error expanding wrapper.zip: " + e.getMessage(), e);
         // When extraction fails, customization is skipped, but the finally block still closes the
         // zip.
         return;
      } finally {
         if (zip != null) {
            try {
               zip.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      try {
         // Customization errors are only logged, so callers get no signal that the files were left
         // unchanged.
         customizeWrapper(rootPath.getAbsolutePath(), productName, bootstrapSignature, runWorkingDir);
      } catch (IOException e) {
         LOG.error("Error customizing wrapper files: " + e.getMessage(), e);
      }

   }

   /**
    * Only spaces are replaced, so "My App" gives bin/My_App_Service.exe.
    */
   public static void customizeWrapper(String rootPath, String productName, String bootstrapSignature,
         String runWorkingDir) throws IOException {

      // rewrite wrapper.conf and the scripts for this product
      String escapedProductName = productName.replaceAll(" ", "_");

      File wrapperExecutable = new File(rootPath + File.separator + "bin" + File.separator + "Wrapper.exe");

      // be sure to rename the wrapper to a known ASCII name
      File wrapperNewExecutable = new File(rootPath + File.separator + "bin" + File.separator + escapedProductName
            + "_Service.exe");

      // sanity check
      if (wrapperNewExecutable.exists()) {
         // An existing target is removed so the rename at the end has a free destination.
         if (!wrapperNewExecutable.delete()) {
            throw new IOException("Could not delete " + wrapperNewExecutable.getName());
         } // end if
      } // end if

      // tweak wrapper.conf and the other scripts
      File wrapperConfigFile = new File(rootPath + File.separator + "config" + File.separator + "wrapper.conf");
      // The four files are rewritten in order; an IOException stops the sequence and leaves the
      // later files and the rename untouched.
      customizeWrapperFile(wrapperConfigFile, rootPath, productName, escapedProductName, bootstrapSignature,
            runWorkingDir);

      File wrapperInstallerFile = new File(rootPath + File.separator + "bin" + File.separator + "InstallNTService.bat");
      customizeWrapperFile(wrapperInstallerFile, rootPath, productName, escapedProductName, bootstrapSignature,
            runWorkingDir);

      File wrapperUninstallerFile = new File(rootPath + File.separator + "bin" + File.separator
            + "UninstallNTService.bat");
      customizeWrapperFile(wrapperUninstallerFile, rootPath, productName, escapedProductName, bootstrapSignature,
            runWorkingDir);

      File wrapperControllerFile = new File(rootPath + File.separator + "bin" + File.separator + "Service.bat");
      customizeWrapperFile(wrapperControllerFile, rootPath, productName, escapedProductName, bootstrapSignature,
            runWorkingDir);

      // The rename runs last, so if it fails the rewritten files stay in place.
      if (!wrapperExecutable.renameTo(wrapperNewExecutable)) {
         throw new IOException("Could not rename Wrapper.exe");
      }
   }

   public static void customizeWrapperFile(File wrapperFile, String path, String productName,
         String escapedProductName, String bootstrapSignature, String runWorkingDir) throws IOException {

      // map of string replacements
      Map parameters = new HashMap();

      // Lines are rejoined with the platform separator, which also adds one after the last line
      // even if the file had none.
      String lineSeparator = System.getProperty("line.separator");

      // FileReader and the FileWriter below both use the platform default charset, so the round
      // trip keeps it.
      BufferedReader reader = new BufferedReader(new FileReader(wrapperFile));

      // read the contents of the file in memory so that we can substitute
      StringBuffer fileContentsBuffer = new StringBuffer();
      String line;
      try {
         while ((line = reader.readLine()) != null) {
            fileContentsBuffer.append(line).append(lineSeparator);
         } // end while
      } finally {
         try {
            reader.close();
         } catch (Exception e) {
            // ignore
         } // end try
      } // end try finally

      // dump to string
      String fileContents = fileContentsBuffer.toString();
      String appRoot = path;
      String appRootBackwards = path;
      // Matches the renamed executable's name without the .exe extension.
      String appExecutableName = escapedProductName + "_Service";
      String workingDir = runWorkingDir;

      // handle win-ified path
      if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") != -1) {
         // On Windows, C:\App becomes C:/App for APP_ROOT and the working dir, while
         // APP_BACKWARDS_ROOT doubles each backslash to C:\\App; elsewhere all three stay as
         // given.
         workingDir = workingDir.replaceAll("\\\\", "/");

         appRoot = appRoot.replaceAll("\\\\", "/");
         appRootBackwards = appRootBackwards.replaceAll("\\\\", "\\\\\\\\");
      } // end if

      // set up parameters
      parameters.put("APP_ROOT", appRoot);
      parameters.put("APP_BACKWARDS_ROOT", appRootBackwards);
      parameters.put("APP_WORKING_DIR", workingDir);
      parameters.put("APP_TITLE", productName);
      parameters.put("APP_EXECUTABLE_NAME", appExecutableName);
      parameters.put("APP_DESCRIPTION", productName + " automated bank delivery service");
      parameters.put("BOOTSTRAP_SIGNATURE", bootstrapSignature);

      // substitute the parameters into the file contents
      fileContents = DesktopMacros.substituteEnvironment(fileContents, parameters);

      LOG.info("Rewriting wrapper file: " + wrapperFile.getAbsolutePath());

      // rewrite the file
      FileWriter writer = null;
      try {
         // Append is false, so the file is truncated before the substituted contents are written.
         writer = new FileWriter(wrapperFile, false); // overwrite
         writer.write(fileContents);
         writer.flush();
      } finally {
         if (writer != null) {
            try {
               writer.close();
            } catch (Exception e) {
               // ignore
            } // end try
         } // end if
      } // end try finally
   }

}
