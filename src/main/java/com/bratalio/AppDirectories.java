package com.bratalio;

import com.install4j.api.Util;
import com.obs.desktopclient.bootstrap.BootstrapFileSystem;
import com.belriza.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class AppDirectories implements PathProvider
{
    private static Logger logger;
    private final BootstrapFileSystem fileSystem;
    private final File cacheDir;
    private final File tempDir;
    private final File configDir;
    private final File pluginsDir;
    private volatile boolean disposed = false;
    private static final String[] stringTable;

    // The string table is stored XOR-encoded in two length-prefixed blocks and decoded once at class load.
    static {
        final String[] table = new String[23];
        int count = 0;

        final String firstBlock = "";
        final int firstLength = firstBlock.length();
        char chunkLength = '!';
        int pos = 0;
        while (true) {
            table[count++] = decode(firstBlock.substring(pos, pos + chunkLength), 65);
            pos += chunkLength;
            if (pos >= firstLength) {
                break;
            }
            chunkLength = firstBlock.charAt(pos);
            pos++;
        }

        final String secondBlock = "";
        final int secondLength = secondBlock.length();
        chunkLength = '\u0003';
        pos = 0;
        while (true) {
            table[count++] = decode(secondBlock.substring(pos, pos + chunkLength), 86);
            pos += chunkLength;
            if (pos >= secondLength) {
                break;
            }
            chunkLength = secondBlock.charAt(pos);
            pos++;
        }

        stringTable = table;
        logger = new Logger(AppDirectories.class.getName());
    }

    private static String decode(final String encoded, final int seed) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 10;
                    break;
                case 4:
                    key = 36;
                    break;
                case 5:
                    key = 32;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }
    
    public AppDirectories(final BootstrapFileSystem fileSystem) {
        super();
        this.fileSystem = fileSystem;
        final File userDataDir = this.fileSystem.getUserDataDir();
        this.cacheDir = new File(userDataDir, AppDirectories.stringTable[7]);
        this.tempDir = new File(this.fileSystem.getUserDataDir(), AppDirectories.stringTable[1]);
        this.configDir = new File(this.fileSystem.getUserDataDir(), AppDirectories.stringTable[16]);
        this.pluginsDir = new File(this.fileSystem.getUserDataDir(), AppDirectories.stringTable[13]);
    }
    
    public File getCacheDir() {
        this.checkNotDisposed();
        if (!this.cacheDir.exists() && !this.cacheDir.mkdirs()) {
            throw new IllegalStateException(AppDirectories.stringTable[3] + this.cacheDir.getAbsolutePath());
        }
        return this.cacheDir;
    }
    
    public File getTempDir() {
        this.checkNotDisposed();
        if (!this.tempDir.exists() && !this.tempDir.mkdirs()) {
            throw new IllegalStateException(AppDirectories.stringTable[17] + this.tempDir.getAbsolutePath());
        }
        return this.tempDir;
    }
    
    public File getExtensionsDir() {
        this.checkNotDisposed();
        return this.fileSystem.getExtDir();
    }
    
    public File getLogDir() {
        this.checkNotDisposed();
        return this.fileSystem.getLogDir();
    }
    
    public File getLauncherFile() {
        this.checkNotDisposed();
        return new File(this.fileSystem.getInstallDir(), AppDirectories.stringTable[21]);
    }
    
    public File getUpdateFile() {
        this.checkNotDisposed();
        return new File(this.fileSystem.getInstallDir(), AppDirectories.stringTable[9]);
    }
    
    public File getConfigDir() {
        this.checkNotDisposed();
        if (!this.configDir.exists() && !this.configDir.mkdirs()) {
            throw new IllegalStateException(AppDirectories.stringTable[10] + this.configDir.getAbsolutePath());
        }
        return this.configDir;
    }
    
    public File getPropertiesFile() {
        this.checkNotDisposed();
        return new File(this.fileSystem.getInstallDir(), AppDirectories.stringTable[11]);
    }
    
    public File getAppHomeDir() {
        this.checkNotDisposed();
        if (Util.isMacOS()) {
            if (System.getProperty(AppDirectories.stringTable[18]) == null) {
                AppDirectories.logger.info(AppDirectories.stringTable[0]);
            }
            else {
                final File file = new File(new File(new File(System.getProperty(AppDirectories.stringTable[15]), AppDirectories.stringTable[5]), AppDirectories.stringTable[8]), AppDirectories.stringTable[4]).getAbsoluteFile();
                File file2 = file;
                try {
                    file2 = file.getCanonicalFile();
                }
                catch (IOException ex) {
                    AppDirectories.logger.warn(AppDirectories.stringTable[12] + file2, ex);
                }
                if (file2.exists()) {
                    return file2;
                }
                AppDirectories.logger.info(file2.getAbsolutePath() + AppDirectories.stringTable[20]);
            }
        }
        return new File(this.fileSystem.getInstallDir(), AppDirectories.stringTable[19]);
    }
    
    public File getVersionFile() {
        this.checkNotDisposed();
        return new File(this.fileSystem.getInstallDir(), AppDirectories.stringTable[6]);
    }
    
    public File getPluginsDir() {
        this.checkNotDisposed();
        if (!this.pluginsDir.exists() && !this.pluginsDir.mkdirs()) {
            throw new IllegalStateException(AppDirectories.stringTable[2] + this.pluginsDir.getAbsolutePath());
        }
        return this.pluginsDir;
    }
    
    public File getLicenseFile() {
        this.checkNotDisposed();
        return new File(this.fileSystem.getInstallDir(), AppDirectories.stringTable[14]);
    }
    
    @Override
    public File getComponentFile(final String s) {
        this.checkNotDisposed();
        return this.fileSystem.getComponentFile(s);
    }
    
    @Override
    public Collection<File> getComponentFiles() {
        this.checkNotDisposed();
        return this.fileSystem.getComponentFiles();
    }
    
    @Override
    public File addLibraryDirectory() throws IOException {
        this.checkNotDisposed();
        return this.fileSystem.addLibraryDirectory();
    }
    
    @Override
    public String getApplicationName() {
        this.checkNotDisposed();
        return this.fileSystem.getApplicationName();
    }
    
    @Override
    public String getApplicationVersion() {
        this.checkNotDisposed();
        return this.fileSystem.getApplicationVersion();
    }
    
    @Override
    public String getInstallUid() {
        this.checkNotDisposed();
        return this.fileSystem.getInstallUid();
    }
    
    @Override
    public File getInstallDir() {
        this.checkNotDisposed();
        return this.fileSystem.getInstallDir();
    }
    
    @Override
    public File getUserDataDir() {
        this.checkNotDisposed();
        return this.fileSystem.getUserDataDir();
    }
    
    protected void checkNotDisposed() {
        if (this.disposed) {
            throw new IllegalStateException(AppDirectories.stringTable[22]);
        }
    }
    
    public void dispose() {
        this.disposed = true;
    }
}
