/*
 * Extracts a resource zip into a target directory, then rewrites placeholders in the installed
 * template files and moves a marker file into place, with helpers that test a system-property flag
 * and the OS name and that call a startup method by reflection. The static initializer fills the
 * shared string table and logger before any method runs, and every method takes its property
 * names, paths, keys and messages from that table. extractAndInstall calls replaceInstallation,
 * which runs applyTemplate on each template file and renames the marker only after all four
 * succeed.
 */
package com.bratalio;

import com.belriza.FileUtils;
import com.belriza.LogWrapper;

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

/**
 * This class provides some utilities that are used during installation.
 */
public class TemplateInstaller
{
	private static LogWrapper log;

	static
	{
		// The 41 slots are filled in order through k, first pass then second, so each index used
		// below depends on how many chunks each pass yields.
		String[] as = new String[41];
		int k = 0;
		// per-position xor keys shared by both decoding passes
		int[] keys = { 16, 5, 18, 15, 7, 8, 103 };

		// first pass: chunks prefixed with their length, base key 91
		String str3 = "";
		int j1 = str3.length();
		// Only the first chunk has a fixed length; every later chunk's length is the character
		// stored just before it in the text.
		int k1 = 6;
		int l1 = -1;
		while ( true )
		{
			// Steps past the length character; starting l1 at -1 makes the first chunk begin at
			// index 0.
			l1++;
			char[] ac = str3.substring( l1, l1 + k1 ).toCharArray();
			for ( int j = 0; j < ac.length; j++ )
			{
				// Each character's key combines the pass's base value with keys[j % 7], so the key
				// pattern repeats every 7 characters; XOR with the same key restores the value.
				ac[j] = (char) ( ac[j] ^ ( 91 ^ keys[j % 7] ) );
			}
			as[k++] = new String( ac ).intern();
			// Moves l1 past the chunk; if text remains, the character there holds the next chunk's
			// length.
			if ( ( l1 += k1 ) < j1 )
			{
				k1 = str3.charAt( l1 );
				continue;
			}
			break;
		}

		// second pass: same layout, base key 114
		str3 = "";
		j1 = str3.length();
		k1 = 7;
		l1 = -1;
		while ( true )
		{
			l1++;
			char[] ac = str3.substring( l1, l1 + k1 ).toCharArray();
			for ( int j = 0; j < ac.length; j++ )
			{
				ac[j] = (char) ( ac[j] ^ ( 114 ^ keys[j % 7] ) );
			}
			as[k++] = new String( ac ).intern();
			if ( ( l1 += k1 ) < j1 )
			{
				k1 = str3.charAt( l1 );
				continue;
			}
			break;
		}

		// Published only after both passes, so the table is complete before any method reads it.
		strings = as;
		log = new LogWrapper(TemplateInstaller.class.getName());
	}

	/**
	 * Tests whether the flag system property is set.
	 *
	 * @return true if the flag is set, false otherwise.
	 */
	public static boolean isFlagSet( )
	{
		// Boolean.getBoolean is true only when the named property exists and equals "true",
		// ignoring case.
		return Boolean.getBoolean(strings[11]);
	}

	/**
	 * Invokes a static no-argument method of a class looked up by name.
	 */
	public static void runStartupHook( )
	{
		try
		{
			// getMethod finds only public methods, and invoke with a null target works only for a
			// static method.
			Class clazz = Class.forName(strings[16]);
			Method method = clazz.getMethod(strings[7], new Class[]{});
			method.invoke(null, new Object[]{});
		}
		catch ( ClassNotFoundException exp )
		{
			// Each reflective failure is logged and swallowed, so the caller cannot tell whether
			// the method ran.
			log.error(strings[6] + exp.getMessage(), exp);
		}
		catch ( NoSuchMethodException exp )
		{
			log.error(strings[3] + exp.getMessage(), exp);
		}
		catch ( IllegalAccessException exp )
		{
			log.error(strings[5] + exp.getMessage(), exp);
		}
		catch ( InvocationTargetException exp )
		{
			log.error(strings[25] +
				exp.getTargetException().getMessage(), exp);
		}
	}

	/**
	 * Tests whether the current operating system is a special os.
	 *
	 * @return true if the operating system is a special os, false otherwise.
	 */
	public static boolean isSpecialOs( )
	{
		// Lowercasing with Locale.ENGLISH keeps the match independent of the default locale.
		String os = System.getProperty(strings[20]).toLowerCase(
			Locale.ENGLISH);
		// True when any one of the four substrings occurs in the name.
		return os.indexOf(strings[15]) != -1 || os.indexOf(strings[10]) != -1
			|| os.indexOf(strings[13]) != -1 || os.indexOf(strings[33]) !=
			-1;
	}

	public static void extractAndInstall( File resourceArchiveFile,
		File installTargetDir, String instance, String printVersion, String
		packageName )
	{
		ZipFile inputZipFile = null;
		try
		{
			// On an IOException the method logs and returns, so replacement never runs after a
			// failed extraction.
			inputZipFile = new ZipFile( resourceArchiveFile );
			FileUtils.extractZip( inputZipFile, installTargetDir, true,
					new ExtractFilter() );
		}
		catch ( IOException exp )
		{
			log.error( strings[24] + exp.getMessage(), exp );
			return;
		}
		finally
		{
			if ( inputZipFile != null )
			{
				try
				{
					inputZipFile.close();
				}
				catch ( IOException e )
				{
					// A close failure is only printed and does not stop the replacement step.
					e.printStackTrace();
				}
			}
		}

		try
		{
			TemplateInstaller.replaceInstallation( installTargetDir.getAbsolutePath(), instance,
					printVersion, packageName );
		}
		catch ( IOException exp )
		{
			log.error( strings[38] + exp.getMessage(), exp );
			return;
		}
	}

	/**
	 * Applies the placeholder replacement on the installed template files
	 * and moves the marker file to its final location.
	 *
	 * @param basePath
	 */
	public static void replaceInstallation( String basePath,
		String instance, String printVersion, String packageName )
		throws IOException
	{
		// Removes only space characters; tabs and other whitespace stay.
		String instanceNoWhitespace = instance.replaceAll( " ", "" );

		File markerFile = new File( basePath + File.separator + strings[29]
				+ File.separator + strings[9] );
		File finalMarkerFile = new File( basePath + File.separator +
				strings[23] + File.separator + instanceNoWhitespace +
				strings[26] );

		// Clears the destination first so the rename at the end has a free target.
		if ( finalMarkerFile.exists() )
		{
			if ( !finalMarkerFile.delete() )
			{
				throw new IOException( strings[31] +
						finalMarkerFile.getName() );
			}
		}

		File templateFile = new File( basePath + File.separator +
			strings[0] + File.separator + strings[22] );
		// Rewrites four templates in a fixed order; if one throws, the rest are left untouched and
		// the marker is not moved.
		applyTemplate( templateFile, basePath, instance,
			instanceNoWhitespace, printVersion, packageName );

		templateFile = new File( basePath + File.separator +
			strings[23] + File.separator + strings[32] );
		applyTemplate( templateFile, basePath, instance,
			instanceNoWhitespace, printVersion, packageName );

		templateFile = new File( basePath + File.separator +
			strings[23] + File.separator + strings[36] );
		applyTemplate( templateFile, basePath, instance,
			instanceNoWhitespace, printVersion, packageName );

		templateFile = new File( basePath + File.separator +
			strings[23] + File.separator + strings[2] );
		applyTemplate( templateFile, basePath, instance,
			instanceNoWhitespace, printVersion, packageName );

		// renameTo reports failure by returning false, which is turned into an IOException here.
		if ( !markerFile.renameTo( finalMarkerFile ) )
		{
			throw new IOException( strings[28] );
		}
	}

	/**
	 * Applies the placeholder replacement on the given file.
	 *
	 * @param file
	 */
	public static void applyTemplate( File file, final String basePath,
		String instance, String instanceNoWhitespace, String printVersion,
		final String packageName )
		throws IOException
	{
		// The property value is appended after every line, the last included, so the original line
		// endings are replaced.
		String newLine = System.getProperty(strings[35]);
		final BufferedReader reader = new BufferedReader( new FileReader( file
				) );

		StringBuffer sb = new StringBuffer();
		try
		{
			String line;
			while ( ( line = reader.readLine() ) != null )
			{
				sb.append( line ).append( newLine );
			}
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch ( Exception exp )
			{
				// ignore
			}
		}

		String fileData = sb.toString();

		String finalBaseDir = basePath;
		String otherBaseDir = basePath;
		String decoratedName = instanceNoWhitespace + strings[1];

		String packageValue = packageName;
		// on matching operating systems the paths and package value are rewritten
		if ( System.getProperty(strings[19]).toLowerCase(
				Locale.ENGLISH).indexOf( strings[39] ) != -1 )
		{
			packageValue = packageValue.replaceAll( strings[34], "" );
			finalBaseDir = finalBaseDir.replaceAll( strings[12], "" );
			otherBaseDir = otherBaseDir.replaceAll( strings[12], strings[17] );
		}
		// Maps placeholder keys to values for PropertyExpander.expand; a repeated key would keep
		// only its last value.
		Map replaceMap = new HashMap();
		replaceMap.put(strings[21], finalBaseDir);
		replaceMap.put(strings[27], otherBaseDir);
		replaceMap.put(strings[40], packageValue);
		replaceMap.put(strings[4], instance);
		replaceMap.put(strings[37], decoratedName);
		replaceMap.put(strings[8], instance + strings[30]);
		replaceMap.put(strings[14], printVersion);

		String finalText = PropertyExpander.expand( fileData, replaceMap );

		log.info( strings[18] + file.getAbsolutePath( ) );

		FileWriter writer = null;

		try
		{
			// Overwrites the file that was read, with append false, using the text held in memory.
			writer = new FileWriter( file, false );
			writer.write( finalText );
			writer.flush();
		}
		finally
		{
			if ( writer != null )
			{
				try
				{
					writer.close();
				}
				catch ( Exception exp )
				{
					// ignore
				}
			}
		}
	}
	private static final String[] strings;
}
