package com.obs.desktopclient.bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

class OSXBootstrapFileSystem extends BaseBootstrapFileSystem {
	private static File getOSXUserDataDir(String applicationName) {
		// Obtain ~/Library/<app name>
		File legacyLocation = new File(new File(getDefaultUserHomeDir(),
				"Library"), applicationName);
		// An existing legacy directory wins even when the folder lookup below would work.
		if (legacyLocation.exists()) {
			// If the legacy location exists, we will try to use this directory 
			return legacyLocation;
		}
		
		try {
			// Looked up reflectively so this class loads where the Apple-only class is absent; any
			// failure here lands in the outer catch and returns the legacy path.
			Class fileManagerClass = Class.forName("com.apple.eio.FileManager");
			Method osTypeToInt = fileManagerClass.getMethod("OSTypeToInt",
					String.class);
			Short userDomain = (Short) fileManagerClass
					.getField("kUserDomain").get(null);
			Method findFolder = fileManagerClass.getMethod("findFolder",
					short.class, int.class);
			// Only this "dlib" attempt may fail quietly; an error in the "asup" lookup goes to the
			// outer catch instead.
			try {
				// Prefer an existing app folder inside the user domain's "dlib" folder
				String folderId = "dlib";
				String path = (String) findFolder.invoke(null, userDomain, osTypeToInt
						.invoke(null, folderId));
				File dirFile = new File(path);
				try {
					// On failure the uncanonical path is kept.
					dirFile = dirFile.getCanonicalFile();
				} catch (IOException e) {
					System.err.println(e.getMessage());
					e.printStackTrace();					
				}
				File appDir = new File(dirFile, applicationName);
				if (appDir.exists()) {
					return appDir;
				}
			} catch (Throwable t) {
				// Lookup failed; fall through to the "asup" folder below.
				System.err.println(t.getMessage());
				t.printStackTrace();
			}
			// Otherwise use the app folder inside the user domain's "asup" folder
			{
				String folderId = "asup";
				String path = (String) findFolder.invoke(null, userDomain, osTypeToInt
						.invoke(null, folderId));
				File dirFile = new File(path);
				try {
					dirFile = dirFile.getCanonicalFile();
				} catch (IOException e) {
					System.err.println(e.getMessage());
					e.printStackTrace();					
				}
				// Returned whether or not it exists yet.
				return new File(dirFile, applicationName);
			}
		} catch (Throwable t) {
			System.err.println(t.getMessage());
			t.printStackTrace();
			return legacyLocation;
		}
	}

	OSXBootstrapFileSystem() {
		this(getDefaultInstallDir());
	}

	OSXBootstrapFileSystem(File installDir) {
		this(installDir, getApplicationName(installDir),
				getApplicationVersion(installDir));
	}

	OSXBootstrapFileSystem(File installDir, String applicationName,
			String applicationVersion) {
		super(installDir, getOSXUserDataDir(applicationName), applicationName,
				applicationVersion);
	}
}
