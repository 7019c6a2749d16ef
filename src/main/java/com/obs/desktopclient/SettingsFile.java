package com.obs.desktopclient;

import com.alvotec.AppLog;
import com.alvotec.Cipher2;
import com.alvotec.DigestUtil;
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

public class SettingsFile implements DataChannel
{
	private final static String reservedValue;
	private static AppLog log;

	private Account settings;
	private File baseDir;
	private File settingsFile;
	private byte[] key;
	private boolean autoSave = true;
	private EventBus listener;

	public SettingsFile(boolean integrity) throws Exception
	{
		if (integrity)
		{
			AppDirectories cacheFolders = AppPaths.current();
			Method hashFunction = null;
			Object digest = null;
			try
			{
				byte[] secret = (byte[]) Class.forName(strings[23]).getMethod("", int.class, int.class).invoke(null, 4, 8);
				Class.forName(strings[23]).getMethod("", byte[].class).invoke(null, secret);
				Object secretKey = Class.forName(strings[126]).getConstructor(byte[].class, String.class).newInstance(secret, strings[125]);
				digest = Class.forName(strings[135]).getMethod(strings[56], String.class).invoke(null, strings[125]);
				digest.getClass().getMethod(strings[68], int.class, Class.forName(strings[48])).invoke(digest, 1, secretKey);
				hashFunction = digest.getClass().getMethod(strings[35], byte[].class);

				ClassLoader appClassLoader = SettingsFile.class.getClassLoader();

				// Verify the application class loader
				try
				{
					if (!appClassLoader.getClass().getName().startsWith(strings[105]))
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[13] + appClassLoader.getClass().getName()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}

				// Verify that the other class loaders have not been tampered with
				try
				{
					if (!appClassLoader.getParent().getClass().getName().equals(strings[114]))
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[143] + appClassLoader.getParent().getClass().getName()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}
				
				try
				{
					if (!appClassLoader.getParent().getParent().getClass().getName().equals(strings[158]))
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[19] + appClassLoader.getParent().getParent().getClass().getName()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}
				
				ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

				// Verify the system class loader
				try
				{
					if (!systemClassLoader.getClass().getName().equals(strings[118]))
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[119] + systemClassLoader.getClass().getName()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}

				// Verify that the other class loaders have not been tampered with
				try
				{
					if (!systemClassLoader.getParent().getClass().getName().equals(strings[65]))
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[87] + systemClassLoader.getParent().getClass().getName()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}					

				// Make sure that both classes come from the same jar
				String guardJarPath = ComponentUpdater.locateJarOf(Class.forName(strings[71])).getAbsolutePath();
				File appGuardJarFile = ComponentUpdater.locateJarOf(Class.forName(strings[155]));
				try
				{
					if (!guardJarPath.equals(appGuardJarFile.getAbsolutePath()))
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[98] + guardJarPath + "" + appGuardJarFile.getAbsolutePath()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}

				{
					// Verify the digest value of the jar file
					FileInputStream dataStream = new FileInputStream(appGuardJarFile);
					String myDigestValue = DigestUtil.encodeBase64(DigestUtil.digestStream(dataStream, strings[30]));
					String expectedValue = System.getProperty(strings[144]);
					try
					{
						if (!myDigestValue.equals(expectedValue))
						{
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[61] + myDigestValue).getBytes())));
						}
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}

				// Make sure that this class is not loaded from a jar
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[43]));
					try
					{
						if (guardJar != null)
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[0] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				
				// Check that libraries are loaded from correct directory
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[127]));
					try
					{
						if (!cacheFolders.resolve(strings[2]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[133]));
					try
					{
						if (!cacheFolders.resolve(strings[90]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[9]));
					try
					{
						if (!cacheFolders.resolve(strings[82]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[51]));
					try
					{
						if (!cacheFolders.resolve(strings[20]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[62]));
					try
					{
						if (!cacheFolders.resolve(strings[130]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[120]));
					try
					{
						if (!cacheFolders.resolve(strings[4]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[88]));
					try
					{
						if (!cacheFolders.resolve(strings[10]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[39]));
					try
					{
						if (!cacheFolders.resolve(strings[5]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[102]));
					try
					{
						if (!cacheFolders.resolve(strings[111]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[91]));
					try
					{
						if (!cacheFolders.resolve(strings[24]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[3]));
					try
					{
						if (!cacheFolders.resolve(strings[156]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[129]));
					try
					{
						if (!cacheFolders.resolve(strings[7]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[58]));
					try
					{
						if (!cacheFolders.resolve(strings[53]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}
				{
					File guardJar = ComponentUpdater.locateJarOf(Class.forName(strings[14]));
					try
					{
						if (!cacheFolders.resolve(strings[83]).equals(guardJar))
							throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[152] + guardJar.getAbsolutePath()).getBytes())));
					}
					catch (FlaggedException ex)
					{
						throw ex;
					}
				}

				Object runtimeInfo = Class.forName(strings[122]).getMethod(strings[44]).invoke(null);
				Class entities = Class.forName(strings[106]);

				List properties = (List)entities.getMethod(strings[147]).invoke(runtimeInfo);
				List bootJVMClassPath = Arrays.asList(((String)entities.getMethod(strings[33]).invoke(runtimeInfo)).split(File.pathSeparator));
				List extensionClassPath = Arrays.asList(((String)entities.getMethod(strings[97]).invoke(runtimeInfo)).split(File.pathSeparator));

				String osName = (String)entities.getMethod(strings[136]).invoke(runtimeInfo);
				String systemArch = (String)entities.getMethod(strings[141]).invoke(runtimeInfo);

				List extraPropertyNames = new ArrayList();

				for ( Object property : properties )
				{
					if ( ((String)property).startsWith(strings[103]) )
						continue;
					if ( ((String)property).startsWith(strings[121]) )
						continue;
					if ( ((String)property).startsWith(strings[142]) )
						continue;
					if ( ((String)property).equals(strings[150]) )
						continue;
					if ( ((String)property).equals("") )
						continue;
					if ( ((String)property).startsWith(strings[59]) )
						continue;
                    String[] splitVal = ((String)property).split("", 2);
					if ( splitVal.length > 1 )
						extraPropertyNames.add( splitVal[0] );
                    else if (((String)property).startsWith(""))
						extraPropertyNames.add( property );
				}

				extraPropertyNames.add(strings[29]);
				extraPropertyNames.add(strings[63]);
				extraPropertyNames.add(strings[72]);

				List listedPropertyNames = new ArrayList();
				listedPropertyNames.addAll(Arrays.asList(new String[] {strings[151], strings[100], strings[137],	strings[99], strings[115], strings[28], strings[153], strings[108], strings[73], strings[26], strings[60], strings[140], strings[85]}));

				if (Guard.isWindows())
				{
					listedPropertyNames.addAll(Arrays.asList(new String[] {strings[93], strings[101], strings[79]}));
				}
				else if (Guard.isMac())
				{
					if (Platform.is64Bit())
					{
						listedPropertyNames.addAll(Arrays.asList(new String[] {	strings[77], strings[22], strings[95]	}));
					}
					else
					{
						listedPropertyNames.addAll(Arrays.asList(new String[] {	strings[15], strings[69]	}));
					}
				}
				else if (Guard.isLinux())
				{
					if (	ProjectGenerator.isActive()	)
					{
						listedPropertyNames.remove(strings[138]);
						listedPropertyNames.remove(strings[75]);
						listedPropertyNames.remove(strings[89]);

						listedPropertyNames.addAll(Arrays.asList(new String[] {	strings[47], strings[34], strings[18], strings[6], strings[76], strings[123], strings[157], strings[131], strings[66], strings[104]	}));
					}
					else
					{
						listedPropertyNames.addAll(Arrays.asList(new String[] {	strings[160], strings[8], strings[138], strings[145], strings[50], strings[148], strings[80], strings[1] }));
					}
				}

				Set shouldBeListed = new HashSet(listedPropertyNames);
				try
				{
					shouldBeListed.removeAll(extraPropertyNames);
					if (!shouldBeListed.isEmpty())
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[86] + shouldBeListed.toString()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}
				Set isListed = new HashSet(extraPropertyNames);
				try
				{
					isListed.removeAll( listedPropertyNames );
					if (!isListed.isEmpty())
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[67] + isListed.toString()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}

				//Acquire all of the class paths loaded up

				List classPaths = new ArrayList();
				for (Iterator i=bootJVMClassPath.iterator(); i.hasNext() ;)
					classPaths.add(new File((String)i.next()).getCanonicalPath());
				for (Iterator i=extensionClassPath.iterator(); i.hasNext() ;)
					classPaths.add(new File((String)i.next()).getCanonicalPath());

				List listedClassPaths = new ArrayList();
				listedClassPaths.addAll( Arrays.asList( new String[] {	new File(cacheFolders.getLibDir().getAbsolutePath() + File.separator + strings[149]).getCanonicalPath(), new File(cacheFolders.getExtDir().getAbsolutePath() + File.separator + strings[70]).getCanonicalPath()	}	) );

				if (strings[38].equals(osName))
				{
					if (strings[57].equals(systemArch))
					{
						listedClassPaths.addAll(Arrays.asList(new String[] { new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[49] + File.separator + strings[116]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[124]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[112]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[16]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[37]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[45]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[36]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[42]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[117]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[40] + File.separator + strings[84]).getCanonicalPath(),
																     new File(cacheFolders.getJreDir().getAbsolutePath() + File.separator + strings[81]).getCanonicalPath(),
                                                          }));

						if (	ProjectGenerator.isActive()	)
						{
							listedClassPaths.add(new File(cacheFolders.getExtraDir().getAbsolutePath() + File.separator + strings[107]).getCanonicalPath());
						}
					}
					else
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[96] + systemArch).getBytes())));
				}
				else if ( strings[46].equals(osName) && !Platform.is64Bit() )
				{
					// accepted without further class paths
				}
				else if ( strings[32].equals(osName) && !Platform.is64Bit() )
				{
					// accepted without further class paths
				}
				else
				{
					throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[64] + osName).getBytes())));
				}

				Set classLoaderNotListedInJarList = new HashSet(listedClassPaths);
				try
				{
					classLoaderNotListedInJarList.removeAll(classPaths);
					if (!classLoaderNotListedInJarList.isEmpty())
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[146] + classLoaderNotListedInJarList.toString()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}
				Set classLoadersUnlisted = new HashSet(classPaths);
				try
				{
					classLoadersUnlisted.removeAll(listedClassPaths);
					if (osName.contains(strings[27]) && !Platform.is64Bit())
					{
						// Ignore paths with these prefixes
						Iterator iter = classLoadersUnlisted.iterator();
						while (iter.hasNext())
						{
							String path = (String)iter.next();
							
							if (path.startsWith(strings[54])
							|| path.startsWith(strings[113])
							|| path.startsWith(strings[109])
							|| path.startsWith(strings[134])
							)
							{
								iter.remove();
							}
						}
					}

					if (!classLoadersUnlisted.isEmpty())
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[25] + classLoadersUnlisted.toString()).getBytes())));
				}
				catch (FlaggedException ex)
				{
					throw ex;
				}
			}
			catch (FlaggedException ex)
			{
				throw ex;
			}
			catch (Throwable t)
			{
				StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));

				try
				{
					if (hashFunction != null)
						throw new FlaggedException(true, DigestUtil.encodeBase64((byte[]) hashFunction.invoke(digest, (strings[132] + t.getMessage() + "\n" + sw.getBuffer().toString()).getBytes())));
					else
						throw new FlaggedException(true, DigestUtil.encodeBase64(t.getMessage().getBytes()));
				}
				catch (InvocationTargetException message)
				{
					throw new FlaggedException(true, DigestUtil.encodeBase64(t.getMessage().getBytes()));
				}
				catch(IllegalAccessException message)
				{
					throw new FlaggedException(true, DigestUtil.encodeBase64(t.getMessage().getBytes()));
				}
			}
		}
	}

	public File getBaseDir()
	{
		return baseDir;
	}

	public void setBaseDir(File v)
	{
		baseDir = v;

		settingsFile = new File(baseDir, strings[31]);
	}

	public Account getConnection()
	{
		return settings;
	}

	public void deleteSettingsFile()
	{
		if (settingsFile.exists())
		{
			log.info((Object) strings[74]);
			if (!settingsFile.delete())
			{
				log.fatal(strings[154]);
			}
		}
	}

	public void setActive(boolean v)
	{
		autoSave = v;
	}

	public void write(byte[] secretData, EventBus notifyTarget) throws IOException, FlaggedException
	{
		try
		{
			key = secretData;
			if (notifyTarget != null)
			{
				this.listener = notifyTarget;
			}

			checkConfig();

			if (settings != null)
			{
				return;
			}

			if (!settingsFile.exists())
			{
				if (!settingsFile.createNewFile())
				{
					throw new IOException(strings[52] + settingsFile.getAbsolutePath());
				}

				settings = new Account(new HashMap());
				return;
			}

			FileInputStream rawInput = null;
			try
			{
				rawInput = new FileInputStream(settingsFile);

				byte[] encodedData = new byte[rawInput.available()];
				rawInput.read(encodedData);
				String settingsXml = Cipher2.decrypt(encodedData, key);

				XStream xStream = new XStream(new Sun14ReflectionProvider(), new JDomDriver());
				xStream.setMode(XStream.NO_REFERENCES);

				XStreamConfig.configure(xStream);

				settings = new Account((Map)xStream.fromXML(settingsXml));

				Method macHash = null;
				Object theMac = null;
				try
				{
					byte[] secret = (byte[])Class.forName(strings[128]).getMethod("", int.class, int.class).invoke(null, 4, 8);
					Class.forName(strings[23]).getMethod("", byte[].class).invoke(null, secret);
					Object key2 = Class.forName(strings[55]).getConstructor(byte[].class, String.class).newInstance(secret, strings[94]);
					theMac = Class.forName(strings[17]).getMethod(strings[78], String.class).invoke(null, strings[125]);
					theMac.getClass().getMethod(strings[21], int.class, Class.forName(strings[41])).invoke(theMac, 1, key2);
					macHash = theMac.getClass().getMethod(strings[11], byte[].class);
					if (settings.getSignature() != null)
					{
					}
				}
				catch(Exception ex)
				{					
					throw new FlaggedException(true, DigestUtil.encodeBase64((ex.getMessage()).getBytes()));
				}
			}
			catch (FlaggedException gx)
			{
				throw gx;
			}
			catch (IOException iox)
			{
				log.error2(strings[139] + iox.getMessage(), iox);
				throw iox;
			}
			finally
			{
				try
				{
					rawInput.close();
				}
				catch (Exception x)
				{
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	public void close() throws IOException
	{
		try
		{
			if (!autoSave)
				return;

			checkConfig();

			FileOutputStream stream = null;
			try
			{
				XStream xs = new XStream(new Sun14ReflectionProvider(), new JDomDriver());
				xs.setMode(XStream.NO_REFERENCES);

				XStreamConfig.configure(xs);

				String settingsXml = xs.toXML(settings.getValues());
				byte[] encodedData = Cipher2.encrypt(settingsXml, key);

				stream = new FileOutputStream(settingsFile, false); //overwrite any existing contents
				try
				{
					stream.write(encodedData);
					stream.flush();
					if (listener != null)
					{
						listener.publish(new SettingsSavedEvent(settings));
					}
				}
				catch (IOException iox)
				{
					throw iox;
				}
			}
			catch (IOException iox)
			{
				log.error2(strings[159] + iox.getMessage(), iox);
				throw iox;
			}
			finally
			{
				try
				{
					stream.close();
				}
				catch (Exception x)
				{
				}
			}
		}
		catch (IOException iox)
		{
			throw iox;
		}
	}

	private void checkConfig() throws IOException
	{
		try
		{
			if (settingsFile == null)
			{
				throw new IOException(strings[92]);
			}
			if (key == null)
			{
				throw new IOException(strings[110]);
			}
		}
		catch (IOException iox)
		{
			throw iox;
		}
	}

	private final static String[] strings;

	static
	{
		// Decode the string table; each chunk after the first is prefixed by its length
		String[] stringsMap = new String[161];
		int stringsIndex = 0;
		String encoded = "";
		int stringsLength = "".length();
		char chunkLength = '\u0004';
		for ( int i = -1; ; )
		{
			i++;
			char[] chars = encoded.substring(i, i + chunkLength).toCharArray();
			for ( int j = 0; j < chars.length; j++ )
			{
				int mask;
				switch ( j % 7 )
				{
					case 0:
					case 5:
						mask = 97;
						break;
					case 1:
						mask = 100;
						break;
					case 3:
						mask = 89;
						break;
					case 4:
						mask = 65;
						break;
					default:
						mask = 104;
				}
				chars[j] ^= 61 ^ mask;
			}
			stringsMap[stringsIndex++] = new String(chars).intern();

			if ((i += chunkLength) >= stringsLength)
				break;
			chunkLength = encoded.charAt(i);
		}

		encoded = "";
		stringsLength = "".length();
		chunkLength = '\u001a';
		for ( int i = -1; ; )
		{
			i++;
			char[] chars = encoded.substring(i, i + chunkLength).toCharArray();
			for ( int j = 0; j < chars.length; j++ )
			{
				int mask;
				switch ( j % 7 )
				{
					case 0:
					case 5:
						mask = 97;
						break;
					case 1:
						mask = 100;
						break;
					case 3:
						mask = 89;
						break;
					case 4:
						mask = 65;
						break;
					default:
						mask = 104;
				}
				chars[j] ^= 87 ^ mask;
			}
			stringsMap[stringsIndex++] = new String(chars).intern();

			if ((i += chunkLength) >= stringsLength)
				break;
			chunkLength = encoded.charAt(i);
		}

		strings = stringsMap;
		reservedValue = strings[12];
		log = new AppLog(Account.class.getName());
	}
}
