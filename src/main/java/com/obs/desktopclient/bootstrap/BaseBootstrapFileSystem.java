/*
 * Locates and manages the application's on-disk layout: the install directory, a per-user base
 * data directory and, inside it, one user data directory per install id. Install ids come from the
 * install directory's .v file, one per line, and the last line is the current id. Each user data
 * directory records its own id in the first line of its .vx file. At construction, findUserDataDir
 * either finds the directory whose .vx matches the current id or picks an unused path named after
 * the version. getUserDataDir creates that directory lazily, seeding it from a 3.9.0 directory
 * where that applies. Extra library directories are listed in .vp, which getLibraryDirectories
 * reads back after the install's own lib directory.
 */
package com.obs.desktopclient.bootstrap;

import com.install4j.api.ApplicationRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

class BaseBootstrapFileSystem implements BootstrapFileSystem {

	private final File _installDir;

	/**
	 * Parent of all per-version user data directories. The userDataDir system property, when
	 * non-empty, replaces the value passed to the constructor.
	 */
	private final File _baseUserDataDir;

	/**
	 * Chosen once at construction and never reassigned. The directory may not exist until
	 * getUserDataDir(true) creates it.
	 */
	private final File _userDataDir;

	private final String _applicationVersion;

	private final String _applicationName;

	/**
	 * Null until setBootstrapClassLoader is called, and the component lookups depend on it.
	 */
	private BootstrapClassLoader _bootstrapClassLoader;
    /**
     * Uses the install4j.appDir system property or, without it, the current working directory. If
     * canonicalizing fails, the error is printed and the path is returned as given.
     */
    protected static File getDefaultInstallDir() {
        // first see if it was passed in as a system property
        String dir = System.getProperty("install4j.appDir");
		if (dir == null)
        {
			try
            {
				dir = new File(".").getCanonicalPath();
			}
            catch (IOException e)
            {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
        }
        File dirFile = new File(dir);
		try {
			dirFile = dirFile.getCanonicalFile();
		}
        catch (IOException e)
        {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		return dirFile;
    }

	/**
	 * Whitespace in the name becomes dots, so "My App" gives a hidden directory ".My.App" under
	 * the user's home directory.
	 */
	protected static File getDefaultBaseUserDataDir(String applicationName) {
		File dirFile = getDefaultUserHomeDir();
		dirFile = new File(dirFile, "." + applicationName.replaceAll("\\s", "."));
		return dirFile;
	}

    /**
     * Works like getDefaultInstallDir but starts from the user.home property.
     */
    protected static File getDefaultUserHomeDir() {
        String dir = System.getProperty("user.home");
        if (dir == null) {
            try {
                dir = new File(".").getCanonicalPath();
            }
            catch (IOException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
        File dirFile = new File(dir);
        try {
            dirFile = dirFile.getCanonicalFile();
        }
        catch (IOException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        return dirFile;
    }

    /**
     * Asks the install4j registry for the application registered at installDir and throws
     * IllegalStateException when none is found. getApplicationVersion below does the same lookup.
     */
    protected static String getApplicationName(File installDir) {
        ApplicationRegistry.ApplicationInfo info = ApplicationRegistry.getApplicationInfoByDir(installDir);
        if (info == null) {
            throw new IllegalStateException("Unable to get application info");
        }
        return info.getName();
    }

    protected static String getApplicationVersion(File installDir) {
        ApplicationRegistry.ApplicationInfo info = ApplicationRegistry.getApplicationInfoByDir(installDir);
        if (info == null) {
            throw new IllegalStateException("Unable to get application info");
        }
        return info.getVersion();
    }

    /**
     * The constructors chain downwards, filling each missing argument from its default: the
     * install dir, then the name and version from the registry, then the base user data directory
     * from the name.
     */
    BaseBootstrapFileSystem() {
		this(getDefaultInstallDir());
	}

	BaseBootstrapFileSystem(File installDir) {
		this(installDir, getApplicationName(installDir), getApplicationVersion(installDir));
	}

	BaseBootstrapFileSystem(File installDir, String applicationName, String applicationVersion) {
		this(installDir, getDefaultBaseUserDataDir(applicationName), applicationName, applicationVersion);
	}

    /**
     * _userDataDir must be assigned last, because findUserDataDir reads _installDir,
     * _baseUserDataDir and _applicationVersion.
     */
    protected BaseBootstrapFileSystem(File installDir, File baseUserDataDir, String applicationName, String applicationVersion) {
        _installDir = installDir;
        String userDirOverride = System.getProperty("userDataDir");
        if (userDirOverride != null && userDirOverride.length() > 0) {
            _baseUserDataDir = new File(userDirOverride);
        }
        else {
            _baseUserDataDir = baseUserDataDir;
        }
        _applicationName = applicationName;
        _applicationVersion = applicationVersion;
        _userDataDir = findUserDataDir();
    }

    /**
     * If we are in version 4.0.0 or 4.1.0, the user data directory has just been created and there's
     * a 3.9.0 user data directory, copy its settings over to the new directory.
     * If several 3.9.0 user data directories are found, the last one listed is used.
     */
	private boolean copied390Settings = false;
    private void copyPrevious390Settings() {
        if ("4.0.0".equalsIgnoreCase(_applicationVersion) || "4.1.0".equalsIgnoreCase(_applicationVersion)) {
            FilenameFilter oldVersionFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith("3.9.0")) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            };

            // listFiles returns null when the base directory is missing or cannot be listed, and
            // the next check treats that as nothing to copy.
            File[] files = _baseUserDataDir.listFiles(oldVersionFilter);
            if (files != null && files.length > 0) {
                // Set before the copy is attempted, so a failed copy still makes
                // doesUserDataNeedUpgrade return false for the rest of this run.
                copied390Settings = true;
				File latestDir = files[files.length - 1];
                try {
                    copyFolder(latestDir, _userDataDir, true);
                }
                catch (IOException e) {
                    System.out.println("Could not copy version 3.9.0 settings: " + latestDir);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies recursively. rootFolder is true only for the top call, so the ext, lib* and .vx
     * special cases apply only to the source's direct children. A plain file is copied with
     * REPLACE_EXISTING, overwriting any file of the same name at the destination.
     */
    private void copyFolder(File sourceFolder, File destinationFolder, boolean rootFolder) throws IOException {
        //Check if sourceFolder is a directory or file
        //If sourceFolder is file; then copy the file directly to new location
        if (sourceFolder.isDirectory()) {
            //Verify if destinationFolder is already present; If not then create it
            if (!destinationFolder.exists()){
                destinationFolder.mkdir();
            }

            //Get all files from source sourceFolder
            String files[] = sourceFolder.list();

            //Iterate over all files and copy them to destinationFolder one by one
            for (String file : files){
                File srcFile = new File(sourceFolder, file);
                File destFile = new File(destinationFolder, file);

                //Exclude ext and lib folders
				if (rootFolder && "ext".equalsIgnoreCase(srcFile.getName())) {
					continue;
				}
                // Any top-level entry whose name merely starts with lib is skipped, including the
                // lib_ directories created by addLibraryDirectory.
                if (rootFolder && srcFile.getName().startsWith("lib")) {
                    continue;
                }
				// for the .vx file, we will write it with the values of the bundled .v
				// file. this way, we can be sure that we have all the install ids up to that point.
				else if (rootFolder && ".vx".equalsIgnoreCase(srcFile.getName())) {
					// getUserDataInstallId reads only the first line, so the ids are written
					// newest first and the directory reports the last id of .v.
					String[] installIds = getInstallIds();
					// Example: with .v lines a, b, c, the new .vx gets c, b, a.
					String[] versions = new String[installIds.length];
					for (int i = 0; i < installIds.length; i++) {
						versions[i] = installIds[installIds.length - 1 - i];
					}
					writeInstallIdsFile(versions, destFile);
				}
				else {
                    //Recursive function call
                    copyFolder(srcFile, destFile, false);
                }
            }
        }
        else{
            Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public final File getInstallDir() {
        return _installDir;
    }

    public final File getUserDataDir() {
        return getUserDataDir(true);
    }

    /**
     * With create false, the path is returned whether or not it exists. Settings from 3.9.0 are
     * copied only in the call that actually creates the directory, so a directory that already
     * existed is never seeded.
     */
    final File getUserDataDir(boolean create) {
        if (create && !_userDataDir.exists()) {
            if (!_userDataDir.mkdirs()) {
                throw new IllegalStateException("Cannot create user data dir: " + _userDataDir.getAbsolutePath());
            }
            else {
                copyPrevious390Settings();
            }
        }
        return _userDataDir;
    }

	/**
	 * If no .vx matches, the result is a new path. Example: with version 4.1.0, if 4.1.0 and
	 * 4.1.0_1 both exist, the result is 4.1.0_2. The directory is not created here.
	 */
	private File findUserDataDir() {
        String[] installIds = getInstallIds();
        // readInstallIdsFile never returns an empty array, so the last element, the current
        // install id, always exists.
        String installId = installIds[installIds.length - 1];
		// first look for an existing user data directory
		if (_baseUserDataDir.exists() && !_baseUserDataDir.isDirectory()) {
			throw new IllegalStateException(_baseUserDataDir.getAbsolutePath() + " is not a directory.");
		}
        // A missing base directory gives null here and falls through to picking a new path. A
        // subdirectory without a readable, non-empty .vx gives null from getUserDataInstallId and
        // never matches.
        File[] subFiles = _baseUserDataDir.listFiles();
        if (subFiles != null) {
            for (File f : subFiles) {
                if (f.isDirectory()) {
                    if (installId.equals(getUserDataInstallId(new File(f, ".vx")))) {
                        return f;
                    }
                }
            }
        }
		// a user data directory doesn't exist for this version yet, so pick an unused one
        File userDir = new File(_baseUserDataDir, _applicationVersion);
        int counter = 1;
        while (userDir.exists()) {
            userDir = new File(_baseUserDataDir, _applicationVersion + "_" + (counter++));
        }
        return userDir;
	}

	/**
	 * Walks the install ids from the second-to-last back to the first, so the current id is
	 * skipped and the newest older id with a matching directory wins. Returns null when nothing
	 * matches or the base directory cannot be listed.
	 */
	@Override
	public File getPreviousUserDataDir() {
        File[] subFiles = _baseUserDataDir.listFiles();
        if (subFiles != null) {
            String[] installIds = getInstallIds();
            for (int x = installIds.length - 2; x >= 0; x--) {
                String installId = installIds[x];
                for (File f : subFiles) {
                    if (f.isDirectory()) {
                        if (installId.equals(getUserDataInstallId(new File(f, ".vx")))) {
                            return f;
                        }
                    }
                }
            }
        }
        return null;
    }

	/**
	 * A failure to create the log directory is only printed, so the returned path may not exist.
	 */
	public File getLogDir() {
		File logDir = new File(getUserDataDir(), "log");
		if ((!logDir.exists()) && (!logDir.mkdirs())) {
			System.err.println("Error: could not create log dir: " + logDir.getAbsolutePath());
		}
		return logDir;
	}

    /**
     * As with the log directory, a failure to create ext is only printed, and the returned path
     * may not exist.
     */
    public File getExtDir() {
        File extDir = new File(getUserDataDir(), "ext");
        if (!(extDir.exists()) && !extDir.mkdirs()) {
            System.err.println("Error: could not create ext dir: " + extDir.getAbsolutePath());
        }
        return extDir;
    }

    /**
     * Uses getUserDataDir(false), so asking for the id never creates the directory. Returns null
     * when its .vx is absent.
     */
    public String getUserDataInstallId() {
        return getUserDataInstallId(new File(getUserDataDir(false), ".vx"));
    }
	/**
	 * Returns only the first line, or null when the file is missing, unreadable or empty. Read
	 * errors are rethrown as IllegalStateException.
	 */
	private String getUserDataInstallId(File versionFile) {
		if ((versionFile.exists()) && (versionFile.canRead())) {
			BufferedReader reader = null;
			FileReader fr = null;
			try {
				fr = new FileReader(versionFile);
				reader = new BufferedReader(fr);

				String versionName = null;
                if ((versionName = reader.readLine()) != null) {
					return versionName;
				}
			}
            catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
            catch (IOException e) {
				throw new IllegalStateException(e);
			}
            finally {
				try {
					if (reader != null) {
						reader.close();
					}
				}
                catch (Throwable e) {
				}

				try {
					if (fr != null) {
						fr.close();
					}
				}
                catch (Throwable e) {
				}
			}
		}

		return null;
	}

    /**
     * Keeps the text after the first " | " in the current install id, or the whole id when the
     * separator is absent. Example: "a | b" gives "b".
     */
    public String getInstallUid() {
        String[] installIds = getInstallIds();
        String installId = installIds[installIds.length - 1];
        int index = installId.indexOf(" | ");
        if (index >= 0) {
            installId = installId.substring(index + 3);
        }
        return installId;
    }

    /**
     * A failure to read .v surfaces as IllegalStateException, so the constructor fails outright
     * when the install has no valid .v.
     */
    public String[] getInstallIds() {
        try {
            return readInstallIdsFile(new File(getInstallDir(), ".v"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing, unreadable or empty file throws IOException, which guarantees callers a non-empty
     * array.
     */
    public String[] readInstallIdsFile(File versionsFile) throws IOException {
        List<String> versions = new ArrayList<String>();
        if ((versionsFile.exists()) && (versionsFile.canRead())) {
            BufferedReader reader = null;
            FileReader fr = null;
            try {
                fr = new FileReader(versionsFile);
                reader = new BufferedReader(fr);

                String versionName = null;
                while ((versionName = reader.readLine()) != null) {
                    versions.add(versionName);
                }
            } finally {
                try {
                    reader.close();
                }
                catch (Throwable e) {
                }

                try {
                    fr.close();
                }
                catch (Throwable e) {
                }
            }
        }
        if (versions.size() == 0) {
            throw new IOException("File is not valid: " + versionsFile.getAbsolutePath());
        }
        return versions.toArray(new String[versions.size()]);
    }

    /**
     * Overwrites the file rather than appending to it.
     */
    public void writeInstallIdsFile(String[] ids, File versionFile) throws IOException {
        //Write the install ids to the given file, one per line
        FileWriter writer = null;
        try {
            writer = new FileWriter(versionFile, false);
            for (String id : ids) {
                writer.write(id);
                writer.write("\n");
            }
            writer.flush();
        }
        finally {
            try {
                writer.close();
            }
            catch (Throwable e) {
            }
        }
    }

	/**
	 * Reports an upgrade is needed when the first line of the user data .vx differs from the
	 * current install id, which includes the case where there is no .vx. It reports none if this
	 * run copied 3.9.0 settings.
	 */
	public boolean doesUserDataNeedUpgrade() {
        String[] installIds = getInstallIds();
        getUserDataInstallId();
        return !copied390Settings && !(installIds[installIds.length - 1].equals(getUserDataInstallId()));
    }

	/**
	 * Overwrites .vx with just the current install id, creating the user data directory if needed.
	 * Afterwards doesUserDataNeedUpgrade returns false, and findUserDataDir matches this directory
	 * on a later start.
	 */
	public void setUserDataUpgraded() {
        File versionFile = new File(getUserDataDir(), ".vx");
        //Write the install version to the user data directory
		FileWriter writer = null;
        String[] installIds = getInstallIds();
		try {
			writer = new FileWriter(versionFile, false);
            writer.write(installIds[installIds.length - 1]);
			writer.write("\n");
			writer.flush();
		}
        catch (IOException e) {
			throw new IllegalStateException(e);
		}
        finally {
			try {
				if (writer != null) {
					writer.close();
				}
			}
            catch (Throwable e) {
			}
		}
	}

	public String getApplicationName() {
		return _applicationName;
	}

	public String getApplicationVersion() {
		return _applicationVersion;
	}

	/**
	 * The name is "lib_" plus the current yyyyMMdd date. If that name and its "_1" variant already
	 * exist, the new directory gets "_2". The method is synchronized, so calls on the same object
	 * cannot interleave in choosing and recording a name.
	 */
	public synchronized File addLibraryDirectory() throws IOException {
		// create a new lib directory
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File preferredNewLibDirectory = new File(getUserDataDir(), "lib_" + date);
		File newLibDirectory = new File(getUserDataDir(), "lib_" + date);
		int counter = 1;
		while (newLibDirectory.exists()) {
			newLibDirectory = new File(preferredNewLibDirectory.getAbsolutePath() + "_" + counter);
			counter++;
		}
		if (!newLibDirectory.mkdirs()) {
			throw new IOException("Could not create dir: " + newLibDirectory.getAbsolutePath());
		}
		// write the lib version to the user data directory
		File versionFile = new File(getUserDataDir(), ".vp");
		FileWriter writer = null;
		try {
			// Opens in append mode, so .vp keeps every directory ever added, oldest first.
			writer = new FileWriter(versionFile, true);
			writer.write(newLibDirectory.getName());
			writer.write("\n");
			writer.flush();
		}
        finally {
			try {
				if (writer != null) {
					writer.close();
				}
			}
            catch (Throwable e) {
			}
		}

		return newLibDirectory;
	}

	/**
	 * Get a component File for the name.
	 *
	 * @param componentFileName
	 *            The component name.
	 * @return A component File for the name.
	 */
	public File getComponentFile(String componentFileName) {
		// Throws NullPointerException if setBootstrapClassLoader has not been called yet.
		return _bootstrapClassLoader.getComponentFile(componentFileName);
	}

	/**
	 * Get the component files.  This collection is a copy of the internal collection and can be modified.
	 */
	public Collection<File> getComponentFiles() {
		return new ArrayList<File>(this._bootstrapClassLoader.getComponentFiles().values());
	}

    void setBootstrapClassLoader(BootstrapClassLoader bootstrapClassLoader)
    {
        _bootstrapClassLoader = bootstrapClassLoader;
    }

    /**
     * The install's own lib directory always comes first. It is followed, in file order, by the
     * .vp entries that match lib_ plus digits and underscores and still exist as readable
     * directories. Other lines are ignored.
     */
    List<File> getLibraryDirectories() throws IOException
    {
		File versionProperties = new File(getUserDataDir(false), ".vp");
		List<File> directories = new ArrayList<File>();
		directories.add(new File(getInstallDir(), "lib"));
		if ((versionProperties.exists()) && (versionProperties.canRead())) {
			BufferedReader reader = null;
			FileReader fr = null;
			try {
				fr = new FileReader(versionProperties);
				reader = new BufferedReader(fr);

				String libDirectoryName = null;
				while ((libDirectoryName = reader.readLine()) != null) {
					if (libDirectoryName.matches("^lib_[\\d_]+$")) {
						File directory = new File(getUserDataDir(), libDirectoryName);
						if (directory.exists() && directory.canRead() && directory.isDirectory()) {
							directories.add(directory);
						}
					}
				}
			}
            finally {
				try {
					if (reader != null) {
						reader.close();
					}
				}
                catch (Throwable e) {
				}

				try {
					if (fr != null) {
						fr.close();
					}
				}
                catch (Throwable e) {
				}
			}
		}
		return directories;
	}}
