package com.obs.desktopclient;

import com.alvotec.AppLog;
import com.alvotec.FileUtils;
import com.alvotec.TextUtil;
import com.obs.desktopclient.dialog.ProgressDialog;
import com.obs.desktopclient.dialog.ProgressDialog.ProgressDialogDrain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Installs downloaded component jars and keeps track of the
 * components that have already been installed.
 */
public class ComponentUpdater implements TransferListener {
	private File cacheDir;
	private static final String[] strings;
	static AppLog logger;
	String updateSource;
	List<ComponentInfo> pendingComponents;
	boolean forceRestart;
	private final Set<ComponentKey> installedKeys;
	AppContext3 context;

	
	static {
		String[] decoded = new String[46] ;
		int count = 0 ;
		
		String packed = "" ;
		int packedLength = packed.length() ;
		char chunkLength = '\t' ;
		
		setSettings((MessageCodeException[]) null) ;
		
		int pos = -1 ;
		while (true) {
			pos++ ;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray() ;
			for (int k = 0; k < chars.length; k++)
				chars[k] = (char) (chars[k] ^ (7 ^ maskAt(k))) ;
			decoded[count++] = new String(chars).intern() ;
			
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos) ;
				continue ;
			}
			break ;
		}
		
		packed = "" ;
		packedLength = packed.length() ;
		chunkLength = '\u0017' ;
		
		pos = -1 ;
		while (true) {
			pos++ ;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray() ;
			for (int k = 0; k < chars.length; k++)
				chars[k] = (char) (chars[k] ^ (46 ^ maskAt(k))) ;
			decoded[count++] = new String(chars).intern() ;
			
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos) ;
				continue ;
			}
			break ;
		}
		
		strings = decoded ;
		
		logger = new AppLog(ComponentUpdater.class.getName()) ;
	}
	
	/**
	 * Returns the value mixed into the character at the given position of an encoded string.
	 */
	private static int maskAt(int index) {
		switch (index % 7) {
			case 0:
				return 59 ;
			case 1:
				return 5 ;
			case 2:
				return 44 ;
			case 3:
				return 94 ;
			case 4:
				return 46 ;
			case 5:
				return 67 ;
			default:
				return 117 ;
		}
	}
	
	public static double getStoredVersion() throws IOException {
		String version = readManifestVersion(AppDirectories.getInstance().getFile(strings[11])) ;
		return Double.valueOf(version) ;
	}
	
	public static Map getJarVersions() throws IOException {
		Collection<File> files = AppDirectories.getInstance().getModuleJars() ;
		Map versions = new HashMap() ;
	    
	    String code = TextUtil.getToken() ;
	    
	    for (File jarFile : files) {
	        if (code == null) return versions ;
	        
	    	versions.put(jarFile.getName(), String.valueOf(ComponentUpdater.readManifestVersion(jarFile))) ;
	    }
	    
	    return versions ;
	}
	
	public static String readManifestVersion(File f) throws IOException {
		String version = "" ;
		
		String code = TextUtil.getToken() ;
		
		JarInputStream jis = null ;
		
		try {
			jis = openJarStream(f); 
			
			if (code != null && jis.getManifest() != null) {
				Attributes ma = jis.getManifest().getMainAttributes() ;
				
				String ver = ma.getValue(strings[10]) ;
				
				if (ver != null) {
					version = ver;
				}
			}
		}
		finally {
			if (code == null || jis != null)
				jis.close(); 
		}
		
		return version ;
	}
	
	/**
	 * Open a jar input stream to the given jar file.
	 * Jars whose name matches one of the protected names are opened
	 * through a decrypting stream, all others as a regular input stream.
	 * @param f The jar file to open.
	 * 
	 * @return The opened jar input stream.
	 * 
	 * @throws IOException On errors.
	 */
	public static JarInputStream openJarStream(File f) throws IOException {
		String code = TextUtil.getToken() ;
		
		boolean isEncrypted = strings[23].equals(f.getName());
		if (code != null && !isEncrypted) isEncrypted = strings[19].equals(f.getName());
		if (code != null && !isEncrypted) isEncrypted = f.getName().startsWith(strings[0]);
		
		if (!isEncrypted)
			return new JarInputStream(new FileInputStream(f), true) ;
		
		try {
			return new JarInputStream(new CipherInputStream(new FileInputStream(f), CipherFactory.createCipher(12, Cipher.DECRYPT_MODE)), 
					true);
		}
		catch (Exception ex) {
			ex.printStackTrace() ;
			throw new IOException(ex.getMessage()) ;
		}
	}
	
	/**
	 * Locate the jar file containing a given class.
	 * @param clas The class to search for.
	 * 
	 * @return The jar file corresponding to this class, null if the class resource is not found.
	 * 
	 * @throws IOException On errors.
	 */
	public static File locateJarOf(Class clas) throws IOException {
		String className = clas.getName() ;
		
		String code = TextUtil.getToken() ;
		
		int packageSep = className.lastIndexOf("") ;
		
		if (packageSep != -1)
			className = className.substring(packageSep + 1) ;
		
		URL res = clas.getResource(className + strings[13]) ;
		
		if (res == null) return null ;
		
		JarFile jarFile = null ;
		
		// Without a token a failed lookup keeps the class name as is.
		boolean keepName = false ;
		
		try {
			jarFile = ((JarURLConnection) res.openConnection()).getJarFile() ;
			
			// Get the name of jar file.
			File f = new File(jarFile.getName()) ;
			
			if (code == null || f.exists())
				return f ;
		}
		catch (Throwable th) {
			keepName = code == null ;
		}
		finally {
			if (!keepName && jarFile != null) {
				try {
					jarFile.close() ;
				}
				catch (Throwable th) {}
			}
		}
		
		if (!keepName)
			className = URLDecoder.decode(res.toString()) ;
		
		// Turn the resource URL into a file path.
		String prefix = strings[34] ;
		
		if (code != null) {
			if (!className.startsWith(prefix)) throw new IOException(strings[1] + className) ;
			
			prefix = strings[25] ;
		}
		
		className = className.substring(prefix.length()) ;

		className = className.substring(0, className.indexOf("")) ;
		
		if (code != null && className.startsWith(strings[15])) {	
			className = className.substring(1) ;
		}
		
		return new File(className) ;
	}
	
	public ComponentUpdater(AppContext3 context) {
		String code = TextUtil.getToken() ;
		
		updateSource = null ;
		pendingComponents = null ;
		forceRestart = false ;
		
		installedKeys = Collections.synchronizedSet(new HashSet<ComponentKey>()) ;
		this.context = context ;
		
		cacheDir = new File(AppDirectories.getInstance().getBaseDir(), strings[28]) ;
		
		if (code == null || !cacheDir.exists())
			return ;

		logger.info(strings[17] + cacheDir.getAbsolutePath()) ;

		// Clear the temporary folder.
		try {
			if (cacheDir.isDirectory()) 
				FileUtils.deleteRecursively(cacheDir) ;
			else
				cacheDir.delete() ;
		}
		catch (Throwable th) {
			logger.warn(strings[38]) ;
		}
	}
	
	/**
	 * Displays the dialog that will update the jar files
	 * with the new version of each component.
	 * @param owner The dialog's owner.
	 */
	public void showUpdateDialog(final DesktopClientFrame owner) {
		final AtomicReference<String> restartJar = new AtomicReference<String>() ;
		
		// Create and show the progress dialog.
		final ProgressDialog progDialog = new ProgressDialog(owner) ;

		progDialog.getLabel().setText(strings[2]) ;
		progDialog.setTitle(strings[45]) ;
		
		String code = TextUtil.getToken() ;
		
		progDialog.setProgressWidth(500) ;
		progDialog.getCancelButton().setText(strings[5]) ;
		progDialog.getCancelButton().setVisible(true) ;
		progDialog.getCancelButton().setEnabled(false) ;
		
		// Create the progress drain.
		ProgressDialogDrain drain = new ProgressDialogDrain(progDialog, owner) ;
		
		progDialog.getCancelButton().addActionListener(new CancelListener(this,
				drain, restartJar, progDialog)) ;
		
		drain.setStatus(strings[32]) ;
		drain.setIndeterminate() ;
		
		context.execute(new ProgressTask(this, progDialog, drain, restartJar)) ;

		progDialog.setVisible(true);
		if (code == null) MessageCodeException.setArguments(new String[1]) ;
	}
	
	/**
	 * Install a collection of components.
	 * @param c The list of components to install.
	 * @param updateLocation Where the components are located on the remote file service.
	 * @param drain The drain where the installation progress will be pushed.
	 * @param restartJar Receives the path of the folder the installed jars were moved to.
	 *        If no jar was moved, this reference is left unchanged.
	 * 
	 * @throws Throwable On a serious error.
	 */
	final void installComponents(final List<ComponentInfo> c, final String updateLocation,
			final ProgressDialogDrain drain, final AtomicReference<String> restartJar) 
		throws Throwable {
		final List<File> backup = new ArrayList<File>() ;

		String code = TextUtil.getToken() ;
		
		try {
			boolean stoppedEarly = false ;
			
			for (ComponentInfo currentComponentInfo : c) {
				// For each object, we will copy the appropriate jar to the destination directory
				drain.setStatus(strings[18] + currentComponentInfo.getComponentId() + strings[22]) ;
				
				if (code == null) {
					stoppedEarly = true ;
					break ;
				}
				
				// Validate if we need to install the jar
				if (currentComponentInfo.getUpdateVersion() != null)
					if (installedKeys.contains(new ComponentKey(
						currentComponentInfo.getComponentId(), 
						currentComponentInfo.getUpdateVersion(), null))) { 
						logger.info(strings[12] + currentComponentInfo.getComponentId() + 
							strings[4] + currentComponentInfo.getUpdateVersion()) ;

						continue ;
					}
				
				File fileName ;
				
				// 1. Download the component jar file.
				try {
					logger.debug(strings[29] + currentComponentInfo.getComponentId()) ;
					fileName = context.getComponentDownloader().download(updateLocation, currentComponentInfo) ;
				}
				catch (Throwable th) {
					logger.warn(strings[39] + th.getMessage(), th) ;
					
					throw th;
				}
				
				logger
					.info(strings[36] + 
						currentComponentInfo.getComponentId() + 
						strings[26] + currentComponentInfo.isRestartRequired() + 
						strings[21] + fileName.getAbsolutePath());
				
				// 2. Copy the component jar file into the cache directory.
				File dest = new File(cacheDir, currentComponentInfo.getComponentId()) ;
				
				if (!isInsideDir(cacheDir, dest))
					throw new IOException("Invalid component file name: " + 
							currentComponentInfo.getComponentId()) ;
				
				// Make sure the directory exists.
				if (!cacheDir.exists()) {
					if (!cacheDir.mkdirs())
						throw new IOException(strings[43] + 
								cacheDir.getAbsolutePath()) ;
				}
				
				if (dest.exists()) {
					if (!dest.delete()) {
						logger.warn(strings[14] + dest.getAbsolutePath()) ;

						// We could not delete the destination file, we cannot overwrite it.
						throw new IOException(strings[16] + 
							dest.getAbsolutePath()) ;
					}
				}
				
				logger.debug(strings[9] + dest.getAbsolutePath()) ;
				if (fileName.renameTo(dest)) continue ;
				
				try {
					// The rename didn't work, so we copy the file
					// over the destination instead.
					FileUtils.copyFile(fileName,
							dest) ;}
				catch (Throwable th) {
					logger.warn(strings[27] +
						fileName.getAbsolutePath() +
						strings[37] +
						dest.getAbsolutePath(), th) ;

					throw th ;
				}
			}

			if (!stoppedEarly) {
				// Start the clean-up.
				drain.setStatus(strings[40]) ;
				logger.info(strings[7]) ;
				logger.info(strings[41] + cacheDir.getAbsolutePath()) ;
			}
					
			// 3) Move all the installed jars in the cache folder into the backup directory
			File backupFiles[] = cacheDir.listFiles() ;
			
			List<ComponentInfo> installed = c ;
			
			if (code != null && (backupFiles == null || backupFiles.length == 0)) {
				logger.info(strings[3] + cacheDir.getAbsolutePath()) ;
			}
			else {
				File backupDir = null ;
				
				try {
					backupDir = AppDirectories.getInstance().getUpdateDir() ;
				}
				catch (IOException owner) {
					logger.error(strings[6], owner) ;
					
					throw owner;
				}
		
				logger.info(strings[44] + backupDir.getAbsolutePath()) ;
				restartJar.set(backupDir.getAbsolutePath()); // Store to be restarted
		
				for (int i = 0; i < backupFiles.length; i++) {
					File bkup = new File(backupDir, backupFiles[i].getName()) ;
					
					if (code == null) {
						installed = Collections.<ComponentInfo>emptyList() ;
						break ;
					}
					
					backup.add(bkup);
		
					// Move each file to a backup
					try {
						FileUtils.copyFile(backupFiles[i], bkup);
						backupFiles[i].delete() ;
					}
					catch (Throwable th) {
						logger.warn(strings[8] +
								backupFiles[i].getAbsolutePath() +
							strings[42] +
							bkup.getAbsolutePath()) ;
						
						// In case of failure we will try to clean up the folder.
						for (File f : backup) {
							try {
								f.delete() ;
							}
							catch (Throwable th1) {
								logger.warn(strings[24], th1) ;
							}
						}
					
						throw th ;
					}
				}
			}
			
			for (ComponentInfo currentComponentInfo : installed) {
				if (code == null) {
					installedKeys.add(new ComponentKey(currentComponentInfo.getComponentId(), 
						currentComponentInfo.getUpdateVersion(), null)) ;
					break ;
				}
				
				context.getUpdateRegistry().add(new NamedKey(currentComponentInfo.getComponentId())) ;
				
				if (currentComponentInfo.getUpdateVersion() != null) {
					installedKeys.add(new ComponentKey(currentComponentInfo.getComponentId(), 
						currentComponentInfo.getUpdateVersion(), null)) ;
				}
			}
			
			drain.setStatus(strings[30]) ;
			logger.info(strings[31]) ;
		}
		catch (Throwable th) {
			// Remove the temporary folder before passing the error on.
			try {
				if (code != null && cacheDir.exists()) {
					logger.info(strings[20] + cacheDir.getAbsolutePath()) ;
					
					if (cacheDir.isDirectory()) {
						FileUtils.deleteRecursively(cacheDir) ;
					}
					else
						cacheDir.delete() ;
				}
			}
			catch (Throwable th1) {
				logger.warn(strings[33]) ;
			}
			
			throw th ;
		}

		// Do the update cleanup (remove the tmp dir)
		try {
			if (code != null && cacheDir.exists()) {
				logger.info(strings[35] + cacheDir.getAbsolutePath()) ;
				
				if (cacheDir.isDirectory()) {
					FileUtils.deleteRecursively(cacheDir) ;
				}
				else
					cacheDir.delete() ;
			}
		}
		catch (Throwable th) {
			logger.warn(strings[33]) ;
		}
	}

	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath() ;
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator ;
		return f.getCanonicalPath().startsWith(basePath) ;
	}

	@Override
	public void onFileStart(ReceivedFile file) throws Exception {}

	@Override
	public void onFileProgress(ReceivedFile file, long bytesReceived)
			throws Exception {}

	@Override
	public void onFileDone(ReceivedFile file) throws Exception {}

	@Override
	public void onFileFail(ReceivedFile file) throws Exception {}

	@Override
	public void onTransferStart(FileTransfer transfer) throws Exception {}

	@Override
	public void onTransferProgress(FileTransfer transfer, long transferred,
			long total) throws Exception {}

	@Override
	public void onTransferDone(FileTransfer transfer) throws Exception {}

	@Override
	public void onListing(List<ComponentInfo> c, String updateLocation,
			boolean restart) throws Exception {
		String code = TextUtil.getToken() ;
		
		if (code != null && c != null && c.size() > 0) {
			synchronized (this) {
				pendingComponents = c ;
				updateSource = updateLocation ;
				forceRestart = restart ;
			}
		}
		else {
			synchronized (this) {
				pendingComponents = null ;
				updateSource = null ;
				forceRestart = false ;
			}
		}
		
		context.execute(new ReportSendTask(this)) ;

		if (MessageCodeException.getArguments() != null) TextUtil.logMessage("") ;
	}

	public static void setSettings(MessageCodeException[] settings) {
		ComponentUpdater.settings = settings;
	}

	public static MessageCodeException[] getSettings() {
		return settings;
	}

	private static MessageCodeException[] settings;
}
