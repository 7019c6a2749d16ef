/*
 * Installs downloaded component updates and reads version data from component jars. Downloaded
 * files are first moved into a staging cache directory, then copied into a newly added library
 * directory. After that, one event is posted per component and each (component id, update version)
 * pair is recorded so a later run can skip it. runUpdate shows a progress dialog and hands the
 * work to an UpdateRunnable. setPendingUpdate stores a pending batch under the instance lock and
 * submits an ApplyTask. Every message, file name and attribute key comes from the strings table,
 * which the static initializer fills once.
 */
package com.bratalio;

import com.obs.desktopclient.dialog.ProgressDialog;
import com.belriza.FileUtils;
import com.belriza.LogWrapper;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.crypto.CipherInputStream;

public class ComponentUpdater implements ComponentUpdateListener
{
    static LogWrapper log = new LogWrapper(ComponentUpdater.class.getName());

    AppContext2 context;
    /**
     * Staging directory under the data directory. The constructor deletes it, installComponents
     * fills it, and it is deleted again after both successful and failed installs.
     */
    private File cacheDirectory;

    /**
     * These three pending-update fields are written together inside synchronized(this) by
     * setPendingUpdate, and are reset to null/null/false when no components are given.
     */
    String sourceName = null;
    List<Attachment> pendingComponents = null;
    boolean forceUpdate = false;
    /**
     * Wrapped with Collections.synchronizedSet so it can be read and added to from submitted
     * tasks. Lookups depend on ComponentKey equality, with the third constructor argument always
     * null here.
     */
    private final Set<ComponentKey> installedKeys;

    /**
     * Parses the manifest version of the file resolved from strings[12]. When that jar has no
     * manifest or no version attribute, readJarVersion returns an empty string, and Double.valueOf
     * then throws NumberFormatException.
     */
    public static double readStoredDouble() throws IOException {
        File cachedVersion = PathResolverFactory.getInstance().getFile(strings[12]);
        return Double.valueOf(readJarVersion(cachedVersion));
    }

    /**
     * Maps each component file's name to its manifest version string, not a content hash. Files
     * sharing a name overwrite earlier entries, and an unreadable jar aborts the whole map with an
     * IOException.
     */
    public static Map getFileHashes() throws IOException
    {
        Collection componentFiles = PathResolverFactory.getInstance().getComponentFiles();
        Iterator componentFileIterator = componentFiles.iterator();

        HashMap hashMap = new HashMap();

        while( componentFileIterator.hasNext() )
        {
            File componentFile = (File)componentFileIterator.next();

            hashMap.put( componentFile.getName(), String.valueOf( readJarVersion(componentFile)) );
        }

        return hashMap;
    }

    /**
     * Returns an empty string rather than null when the manifest or the strings[45] attribute is
     * absent. The stream is closed in the finally block even if reading the manifest throws.
     */
    public static String readJarVersion( File file ) throws IOException {
        JarInputStream zipInputStream = null;
        String version = "";

        try {
            zipInputStream = openJarStream(file);

            if( zipInputStream.getManifest() != null )
            {
                String attributeValue = zipInputStream.getManifest().getMainAttributes().getValue( strings[45] );

                if( attributeValue == null )
                    attributeValue = "";

                version = attributeValue;
            }
        }
        finally {
            if( zipInputStream != null )
                zipInputStream.close();
        }

        return version;
    }

    /**
     * The decrypting path is chosen when the file name equals strings[14] or strings[42], or
     * starts with strings[23]. Any other file is read as a plain jar, with verification enabled in
     * both cases.
     */
    public static JarInputStream openJarStream(File file) throws IOException
    {
        boolean b = strings[14].equals(file.getName());
        if( !b ) b = strings[42].equals(file.getName());

        if( !b ) b = file.getName().startsWith(strings[23]);

        if( !b )
            return new JarInputStream(new FileInputStream(file), true );

        try
        {
            // The cipher stream sits below JarInputStream, so manifest parsing sees the decrypted
            // bytes. Any failure building the cipher is rethrown as an IOException that carries
            // only the message.
            return new JarInputStream( new CipherInputStream( new FileInputStream( file ), CipherFactory.createCipher( 12, 2 ) ), true);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new IOException( e.getMessage() );
        }
    }

    /**
     * Finds the class's own resource via cls.getResource. It asks the JarURLConnection for the jar
     * path first, and parses the decoded URL text if that path is missing or the connection fails.
     * It returns null when the resource cannot be found.
     */
    public static File getJarLocation( Class cls ) throws IOException
    {
        String cn = cls.getName();
        int idx = cn.lastIndexOf("");
        if( idx != -1 )
        {
            cn = cn.substring(idx + 1);
        }
        String rawPath = strings[26];
        URL url = cls.getResource( cn + rawPath );
        if( url != null )
        {
            JarFile jar = null;
            try
            {
                JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
                jar = jarConnection.getJarFile();
                File jarFile = new File( jar.getName() );
                if( jarFile.exists() )
                {
                    return jarFile;
                }
            }
            catch( Throwable e )
            {
                // fall back to the decoded resource URL below
            }
            finally
            {
                // Closing happens after the return value has been computed. That is harmless
                // because only a File built from the jar's name is returned, and close failures
                // are swallowed.
                if( jar != null )
                    try
                    {
                        jar.close();
                    }
                    catch( Throwable e )
                    {
                    }
            }

            String path = URLDecoder.decode( url.toString() );
            // Only URLs beginning with strings[4] can be parsed. Anything else fails with an
            // IOException that includes the decoded path.
            if( ! path.startsWith(strings[4]) )
                throw new IOException(strings[21] + path);

            path = path.substring(strings[11].length());

            String jarFilePath = path.substring( 0, path.indexOf(""));
            // When the extracted path starts with strings[25], that single leading character is
            // removed before the File is built.
            if( jarFilePath.startsWith(strings[25]) )
                jarFilePath = jarFilePath.substring( 1 );

            return new File(jarFilePath);
        }
        return null;
    }

    /**
     * Removes any staging directory left on disk before this updater is used. A deletion failure
     * is only logged, so construction still succeeds.
     */
    public ComponentUpdater( AppContext2 context )
    {
        installedKeys = Collections.synchronizedSet( new HashSet() );
        this.context = context;
        cacheDirectory = new File( PathResolverFactory.getInstance().getDataDirectory(), strings[24]);
        if( cacheDirectory.exists() )
        {
            log.info( (Object) (strings[28]+ cacheDirectory.getAbsolutePath()) );
            try
            {
                if( cacheDirectory.isDirectory() )
                {
                    FileUtils.deleteDirectory(cacheDirectory);
                }
                else
                {
                    cacheDirectory.delete();
                }
            }
            catch( Throwable e )
            {
                log.error( strings[20]);
            }
        }
    }

    /**
     * Runs on the caller's thread. The dialog is configured and the work submitted before
     * setVisible, and the cancel listener and the UpdateRunnable receive the same drain and
     * AtomicReference, so both see the library directory recorded by installComponents.
     */
    public void runUpdate( DesktopClientFrame frame )
    {
        final AtomicReference<String> updatedLibraryDirectoryRef = new AtomicReference<String>();
        final ProgressDialog updatingDialog = new ProgressDialog( frame);

        updatingDialog.getLabel().setText( strings[17] );
        updatingDialog.setTitle( strings[18] );
        updatingDialog.setProgressWidth( 500 );

        updatingDialog.getCancelButton().setText( strings[22] );
        updatingDialog.getCancelButton().setVisible( true );
        // The cancel button is shown but starts disabled. Nothing in this method enables it.
        updatingDialog.getCancelButton().setEnabled( false );

        final ProgressDialog.ProgressDialogDrain drain = new ProgressDialog.ProgressDialogDrain( updatingDialog, frame );
        updatingDialog.getCancelButton().addActionListener( new CancelListener( this, drain, updatedLibraryDirectoryRef, updatingDialog ) );

        drain.setStatus( strings[9]);
        drain.setIndeterminate();

        context.submit(new UpdateRunnable(this, updatingDialog, drain, updatedLibraryDirectoryRef));

        updatingDialog.setVisible( true );
    }

    /**
     * Works in three phases: download and stage each attachment, copy the staged files into a new
     * library directory, then post events and record installed keys. Any throwable wipes the
     * staging directory and is rethrown unchanged. On success the staging directory is deleted,
     * and a failure there is only logged.
     */
    final void installComponents( List<Attachment> componentsCopy, String fileName, ProgressDialog.ProgressDialogDrain drain, AtomicReference<String> updatedLibraryDirectoryRef) throws Throwable
    {
        try
        {
            Iterator<Attachment> attachments = componentsCopy.iterator();

            while( attachments.hasNext() )
            {
                Attachment attachment = attachments.next();

                drain.setStatus( strings[7] + attachment.getComponentId() + strings[5]);

                // Only attachments with a non-null update version can be skipped. An attachment
                // without a version is downloaded on every run.
                if( attachment.getUpdateVersion() != null &&
                        installedKeys.contains(new ComponentKey( attachment.getComponentId(),
                            attachment.getUpdateVersion(), null) ) )
                {
                    log.info( (Object) (strings[15] + attachment.getComponentId() +
                        strings[36] + attachment.getUpdateVersion()) );
                }
                else
                {
                    log.debug( (Object) (strings[44] + attachment.getComponentId()) );

                    File updateFile = null;
                    try
                    {
                        updateFile =
                            context.getComponentManager().downloadComponent( fileName, attachment );

                    }
                    catch( Throwable t )
                    {
                        log.error( strings[32] + t.getMessage(), t );

                        // The download error is rethrown so the outer catch can clear the staging
                        // directory.
                        throw t;
                    }

                    log.info( (Object) (strings[0] + attachment.getComponentId() + strings[38] + attachment.isRestartRequired() +
                            strings[39] + updateFile.getAbsolutePath()) );

                    // Staged files are named by component id. If two attachments share an id, the
                    // later download replaces the earlier one, because an existing target is
                    // deleted first.
                    File targetFile = new File( cacheDirectory, attachment.getComponentId() );


                    if( cacheDirectory.exists() || cacheDirectory.mkdirs() )
                    {
                        // An existing staged file must be deletable. If delete() returns false,
                        // the batch stops with an IOException rather than mixing old and new
                        // content.
                        if( ! targetFile.exists() || targetFile.delete() )
                        {
                            log.debug( (Object) (strings[27] + targetFile.getAbsolutePath()) );

                            // renameTo can fail, for example across file systems, so a byte copy
                            // is the fallback. A failed copy is logged and rethrown.
                            if( ! updateFile.renameTo( targetFile ) )
                            {
                                try
                                {
                                    FileUtils.copyFile( updateFile, targetFile );
                                }
                                catch( Throwable t )
                                {
                                    log.error( strings[40] +
                                                  updateFile.getAbsolutePath() + strings[43] +
                                                  targetFile.getAbsolutePath(), t);

                                    throw t;
                                }
                            }
                        }
                        else
                        {
                            log.error( strings[2] + targetFile.getAbsolutePath() );
                            throw new IOException( strings[6] + targetFile.getAbsolutePath() );
                        }
                    }
                    else
                    {
                        throw new IOException( strings[16]+
                                                                 cacheDirectory.getAbsolutePath());
                    }
                }
            }

            drain.setStatus( strings[3]);

            log.info( (Object) strings[1]);

            log.info( (Object) (strings[19]+
                     cacheDirectory.getAbsolutePath()) );

            // listFiles returns null when the directory is missing or unreadable. Both null and an
            // empty array skip creating a library directory; for example, if every attachment was
            // skipped, nothing is staged and only a log line is written.
            File[] fileArray = cacheDirectory.listFiles();
            if( fileArray != null &&fileArray .length != 0)
            {
                File newCurrentDir;
                try
                {
                    newCurrentDir =
                        PathResolverFactory.getInstance().addLibraryDirectory();
                }
                catch( IOException e )
                {
                    log.fatal(strings[8], e );
                    throw e;
                }

                log.info( (Object) (strings[33] + newCurrentDir.getAbsolutePath()) );

                // The path is published before any file is copied. If the copy loop fails, the
                // reference still names the new directory.
                updatedLibraryDirectoryRef.set( newCurrentDir.getAbsolutePath() );

                List installedFileSet = new ArrayList();
                for( int i = 0; i < fileArray.length; i++ )
                {
                    File newFile = new File(newCurrentDir, fileArray [i].getName());
                    // The target is added to the rollback list before copying, so a partially
                    // written copy of the failing file is deleted too. Staged files already copied
                    // have been removed from staging, and the outer catch deletes the rest.
                    installedFileSet.add(newFile);
                    try
                    {
                        FileUtils.copyFile(fileArray[i], newFile);
                        fileArray[i].delete();
                    }
                    catch( Throwable t )
                    {
                        log.error(strings[41] +
                                       fileArray[i].getAbsolutePath() +
                                      strings[29] + newFile.getAbsolutePath());
                        Iterator iter = installedFileSet.iterator();

                        // roll back the files copied so far
                        while( iter.hasNext() )
                        {
                            File toDelete = ( File ) iter.next();
                            try
                            {
                                toDelete.delete();
                            }
                            catch( Throwable t2 )
                            {
                                log.error(strings[10], t2);
                            }
                        }

                        throw t;
                    }
                }
            }
            else
            {
                log.info( (Object) (strings[34] + cacheDirectory.getAbsolutePath()) );
            }

            // Events are posted and keys recorded only after every file has been copied. A failed
            // run therefore records nothing, and a retry downloads the same attachments again.
            Iterator componentsIter = componentsCopy.iterator();

            while( componentsIter.hasNext() )
            {
                Attachment attachment = (Attachment)componentsIter.next();

                context.getEventBus().post( new ComponentEvent(
                    attachment.getComponentId() ));

                if( attachment.getUpdateVersion() != null )
                {
                    installedKeys.add(
                        new ComponentKey( attachment.getComponentId(), attachment.getUpdateVersion(), null ) );
                }
            }

            drain.setStatus( strings[37]);


            log.info( (Object) strings[35]);
        }
        catch( Throwable t )
        {
            // Cleanup errors are logged separately so that the original throwable, not the cleanup
            // failure, reaches the caller.
            try
            {
                if( cacheDirectory.exists() )
                {
                    log.info( (Object) (strings[13] + cacheDirectory.getAbsolutePath()) );
                    if( cacheDirectory.isDirectory() )
                    {
                        FileUtils.deleteDirectory(cacheDirectory);
                    }
                    else
                    {
                        cacheDirectory.delete();
                    }
                }
            }
            catch( Throwable e )
            {
                log.error(strings[20]);
            }
            throw t;
        }

        // Post-success cleanup. Any error here is only logged and does not turn a completed
        // install into a failure.
        try {
            if (cacheDirectory.exists()) {
                log.info((Object) (strings[31] + cacheDirectory.getAbsolutePath()));
                if (cacheDirectory.isDirectory())
                {
                    FileUtils.deleteDirectory(cacheDirectory);
                }
                else
                    {
                    cacheDirectory.delete();
                    return;
                }
            }
        } catch (Throwable e) {
            log.error(strings[30]);
        }
    }

    /**
     * The download and install listener callbacks are deliberate no-ops; progress is reported
     * through the drain instead.
     */
    public void onDownloadStarted( DataRequest r ) throws Exception {
    }

    public void onDownloadProgress( DataRequest r, long bytes ) throws Exception {
    }

    public void onDownloadFinished( DataRequest r ) throws Exception {
    }

    public void onDownloadFailed( DataRequest r ) throws Exception {
    }

    public void onInstallStarted( InstallEvent e ) throws Exception {
    }

    public void onInstallProgress( InstallEvent e, long installedBytes, long totalBytes ) throws Exception {
    }

    public void onInstallFinished( InstallEvent e ) throws Exception {
    }

    /**
     * A null or empty list clears all three pending fields. In both cases an ApplyTask is
     * submitted after the lock is released, and a non-empty list is stored by reference.
     */
    public void setPendingUpdate( List<Attachment> components, String sourceName, boolean force ) throws Exception {
        synchronized( this )
        {
            if( components != null && components.size() > 0 )
            {
                pendingComponents = components;
                this.sourceName = sourceName;
                forceUpdate = force;
            }
            else
            {
                pendingComponents = null;
                this.sourceName = null;
                forceUpdate = false;
            }
        }
        context.submit( new ApplyTask(this));
    }

    /**
     * Static and shared by all instances. The static initializer sets it to null before the
     * strings table is built.
     */
    private static CodedException[] options;
    public static void setOptions(CodedException[] options) {
        ComponentUpdater.options = options;
    }
    public static CodedException[] getOptions() {
        return ComponentUpdater.options;
    }
    /**
     * A fixed table of 46 slots, filled once in the static initializer and read by position
     * throughout the class.
     */
    private static final String[] strings;

    static
    {
        setOptions( null );
        String[] decoded = new String[46];
        int count = 0;
        // Each call returns the next free slot, so the second call appends its entries directly
        // after those of the first.
        count = decodeStrings( "", 16, decoded, count );
        count = decodeStrings( "", 100, decoded, count );
        strings = decoded;
    }

    // Decodes a table of length-prefixed segments, each char masked with the key and a 7-step pattern.
    private static int decodeStrings( String encoded, int key, String[] target, int count )
    {
        int length = encoded.length();
        // The first segment has a fixed length of 28 characters. Every later segment is preceded
        // by one character holding its own length.
        char segmentLength = '\u001c';
        int index = -1;
        while( true )
        {
            // Starting from -1, the first pass reads characters 0 to 27. The index then becomes
            // 28, the character there gives the next length, and the increment here skips that
            // length character before the next substring.
            index++;
            char[] chars = encoded.substring( index, index + segmentLength ).toCharArray();
            for( int j = 0; j < chars.length; j++ )
            {
                int mask;
                switch( j % 7 )
                {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                // XOR with key ^ mask, where the mask repeats every seven characters and restarts
                // at each segment. For example, with key 16 the character at position 8 uses mask
                // 66, giving 16 ^ 66 = 82.
                chars[j] = (char) ( chars[j] ^ ( key ^ mask ) );
            }
            // Each decoded segment fills the next slot and is interned, so equal entries share one
            // String instance.
            target[count++] = new String( chars ).intern();
            // The loop ends once the index reaches or passes the end of the input. A length
            // character pointing past the end makes substring throw, and more segments than slots
            // overflow the target array.
            if( ( index += segmentLength ) < length )
            {
                segmentLength = encoded.charAt( index );
            }
            else
            {
                return count;
            }
        }
    }
}
