package com.obs.desktopclient;

import com.alvotec.AppLog;
import com.alvotec.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

public class ProjectGenerator {
	private static final String[] strings = ProjectGenerator.decryptStrings();

	private static final AppLog log = new AppLog(ProjectGenerator.class.getName());

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean(strings[6]);
    }

    public static boolean isUnixOs() {
        String s = System.getProperty(strings[5]).toLowerCase(Locale.ENGLISH);
        return s.indexOf(strings[16]) != -1 || s.indexOf(strings[0]) != -1
                || s.indexOf(strings[39]) != -1 || s.indexOf(strings[24]) != -1;
	}

	public static void launchHelper() {
		try {
			final Class<?> clazz = Class.forName(strings[36]);
			final Method method = clazz.getMethod(strings[11]);
			method.invoke(null, new Object[0]);
		} catch (final ClassNotFoundException e) {
			log.error2(strings[37] + e.getMessage(), e);
		} catch (final NoSuchMethodException e) {
			log.error2(strings[12] + e.getMessage(), e);
		} catch (final IllegalAccessException e) {
			log.error2(strings[30] + e.getMessage(), e);
		} catch (final InvocationTargetException e) {
			log.error2(strings[31] + e.getTargetException().getMessage(), e);
		}

	}

	/**
	 * Attempts to unpack the project template to the specified target
	 * directory, giving the created code the package and location specified.
	 * 
	 * @param templateZipFile
	 *            The zip-file containing the project template
	 * @param targetRootDir
	 *            The target directory where the complete project is to be
	 *            generated.
	 * @param projectName
	 *            The name to give to the new project. Spaces are removed from
	 *            it where a file name is built from it.
	 * @param projectPackage
	 *            The name to give to the root package for the new project.
	 * @param projectVersion
	 *            The version to give to the new project.
	 */
	public static void unpackTemplate(final File templateZipFile,
			final File targetRootDir, final String projectName,
			final String projectPackage, final String projectVersion) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(templateZipFile);
			// Extract to the desired target directory
			FileUtils.unzip(zipFile, targetRootDir, true,
					new ExcludeFilter());
		} catch (final IOException e) {
			log.error2(strings[40] + e.getMessage(), e);
			return;
		} finally {
			if (zipFile != null)
				try {
					zipFile.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
		}

		try {
			ProjectGenerator.generateProject(targetRootDir.getAbsolutePath(),
					projectName, projectPackage, projectVersion);
		} catch (final IOException e) {
			log.error2(strings[28] + e.getMessage(), e);
		}
	}

	/**
	 * Generates a project based on the specified parameters. Fills in the
	 * template files in the specified target directory and moves the
	 * template archive into place.
	 * 
	 * @param targetRootDir
	 *            Path of the root folder for the project to generate.
	 * @param projectName
	 *            The name to give to the project
	 * @param pkgName
	 *            The root package in the generated project.
	 * @throws IOException
	 */
	public static void generateProject(final String targetRootDir,
			final String projectName, final String pkgName,
			final String projectVersion) throws IOException {

		final String artifactId = projectName.replaceAll(" ", "");

		final File templateZip = new File(targetRootDir + File.separator
				+ strings[3] + File.separator
				+ strings[32]);

		final File targetZip = new File(targetRootDir + File.separator
				+ strings[13] + File.separator + artifactId + strings[4]);

		if (targetZip.exists()) {
			if (!targetZip.delete()) {
				throw new IOException(strings[38] + targetZip.getName());
			}
		}

		final File pomTemplate = new File(targetRootDir + File.separator
				+ strings[2] + File.separator
				+ strings[23]);
		replacePlaceholders(pomTemplate, targetRootDir, projectName, artifactId,
				pkgName, projectVersion);

		final File readmeFile = new File(targetRootDir + File.separator
				+ strings[13] + File.separator + strings[19]);
		replacePlaceholders(readmeFile, targetRootDir, projectName, artifactId,
				pkgName, projectVersion);

		final File propertiesFile = new File(targetRootDir + File.separator
				+ strings[13] + File.separator + strings[35]);
		replacePlaceholders(propertiesFile, targetRootDir, projectName,
				artifactId, pkgName, projectVersion);

		final File eclipseFile = new File(targetRootDir + File.separator
				+ strings[13] + File.separator + strings[20]);

		replacePlaceholders(eclipseFile, targetRootDir, projectName,
				artifactId, pkgName, projectVersion);

		if (templateZip.renameTo(targetZip) == false)
			throw new IOException(strings[33]);
	}

	/**
	 * Replaces the placeholders in the text data of the specified file and
	 * saves the result to the same file.
	 * 
	 * @param sourceFile
	 *            The file whose placeholders are replaced
	 * @param absoluteLocation
	 *            The absolute location value for the project being created.
	 * @throws IOException
	 *             If the replacement could not be performed.
	 */
	public static void replacePlaceholders(final File sourceFile,
			final String absoluteLocation, final String projectName,
			final String artifactId, final String pkgName,
			final String projectVersion) throws IOException {
		final String lineEnding = System.getProperty(strings[7]);
		final BufferedReader in = new BufferedReader(new FileReader(sourceFile));
		final StringBuffer buffer = new StringBuffer();
		String line;
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line).append(lineEnding);
			}
		} finally {
			try {
				in.close();
			} catch (final Exception e) {
				// Ignore this error
			}
		}
		final String body = buffer.toString();

		String locationValue = absoluteLocation;
		String escapedLocationValue = absoluteLocation;
		String pathLocValue = artifactId + strings[25];
		String versionValue = projectVersion;
		final String osName = System.getProperty(strings[8]);
		if (osName.toLowerCase(Locale.ENGLISH).indexOf(strings[18]) != -1) {
			versionValue = versionValue.replaceAll(strings[10], "");
			locationValue = locationValue.replaceAll(strings[27], "");
			escapedLocationValue = escapedLocationValue.replaceAll(
					strings[27], strings[22]);
		}

		final Map<String, String> valuesMap = new HashMap<String, String>();
		valuesMap.put(strings[14], locationValue);
		valuesMap.put(strings[9], escapedLocationValue);
		valuesMap.put(strings[15], versionValue);
		valuesMap.put(strings[17], projectName);
		valuesMap.put(strings[29], pathLocValue);
		valuesMap.put(strings[34], projectName + strings[21]);
		valuesMap.put(strings[1], pkgName);

		final String resolvedString = TemplateSubstitutor.substitute(body, valuesMap);

		log.info(strings[26] + sourceFile.getAbsolutePath());

		// Write the contents to the file
		FileWriter writer = null;
		try {
			writer = new FileWriter(sourceFile, false);
			writer.write(resolvedString);
			writer.flush();
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (final Exception e) {
					// Ignore this error
				}
		}
	}

	// Each packed part holds chunks: the first is 12 chars long, every later
	// chunk's length is the char before it. Chars are XOR-ed with the part's
	// seed and a key that rotates over 7 positions.
    private static String[] decryptStrings() {
        final String[] decrypted = new String[41];
        int index = 0;
        final String[] packedParts = { "", "" };
        final int[] seeds = { 72, 48 };
        for (int part = 0; part < packedParts.length; part++) {
            final String enc = packedParts[part];
            final int length = enc.length();
            int chunk = 12;
            int pos = -1;
            while (true) {
                pos++;
                final char[] in = enc.substring(pos, pos + chunk).toCharArray();
                for (int j = 0; j < in.length; j++) {
                    final int key;
                    switch (j % 7) {
                        case 0:
                            key = 57;
                            break;
                        case 1:
                            key = 84;
                            break;
                        case 2:
                            key = 25;
                            break;
                        case 3:
                            key = 19;
                            break;
                        case 4:
                            key = 51;
                            break;
                        case 5:
                            key = 14;
                            break;
                        default:
                            key = 120;
                            break;
                    }
                    in[j] = (char) (in[j] ^ (seeds[part] ^ key));
                }
                decrypted[index++] = new String(in).intern();
                if ((pos += chunk) >= length) {
                    break;
                }
                chunk = enc.charAt(pos);
            }
        }
        return decrypted;
    }}
