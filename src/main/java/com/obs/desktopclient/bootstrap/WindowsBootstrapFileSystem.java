/*
 * Builds the Windows bootstrap file system by resolving the user's APPDATA special folder through
 * install4j and appending the application name. The constructors chain so that the install
 * directory, defaulted when omitted, also supplies the name and version passed to the base class.
 */
package com.obs.desktopclient.bootstrap;

import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;
import java.io.IOException;

class WindowsBootstrapFileSystem extends BaseBootstrapFileSystem {
	private static File getWindowsUserDataDir(String applicationName) {		
		File dirFile = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA,
				false);
		try {
			// If canonicalization fails, the error is printed and the unresolved APPDATA path is
			// kept.
			dirFile = dirFile.getCanonicalFile();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		dirFile = new File(dirFile, applicationName);
		return dirFile;
	}

	WindowsBootstrapFileSystem() {
		this(getDefaultInstallDir());
	}

	WindowsBootstrapFileSystem(File installDir) {
		this(installDir, getApplicationName(installDir),
				getApplicationVersion(installDir));
	}

	WindowsBootstrapFileSystem(File installDir, String applicationName,
			String applicationVersion) {
		super(installDir, getWindowsUserDataDir(applicationName),
				applicationName, applicationVersion);
	}
}
