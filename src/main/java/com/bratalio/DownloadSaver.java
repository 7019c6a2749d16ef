/*
 * Hands each finished download to registered handlers and, when none accepts it, moves or unzips
 * the file into the preferred download directory and reports audit and file events. Handlers live
 * in a map keyed by service id and guarded by synchronizing on the map itself; saveDownload copies
 * the handlers first and calls them outside the lock. moveFile is static and needs the logger and
 * string table that the static initializer sets up. reportFailure builds a failure audit event
 * from the request and the context's known services.
 */
package com.bratalio;

import com.belriza.FileUtils;
import com.belriza.LogWrapper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

public class DownloadSaver implements ComponentUpdateListener
{
    private AppContext2 appContext;
    private final Map handlers;
    private static LogWrapper logger;

    /**
     * When extract is true, unzips source into destination and then deletes source. Otherwise it
     * renames source to destination; if that fails, it renames source into a fallback folder
     * instead and still throws, so the caller treats the move as failed either way.
     */
    public static void moveFile(File source, File destination, boolean extract)
        throws Exception
    {
        if (extract)
        {
            ZipFile zipFile = null;
            try
            {
                zipFile = new ZipFile(source);

                FileUtils.unzip(zipFile, destination, true);

                // A failed delete after unzipping is only logged; the extracted files stay and no
                // exception is raised.
                if (!source.delete())
                {
                    logger.error(strings[3] + source.getAbsolutePath());
                }
            }
            finally
            {
                // Close errors are swallowed so they cannot replace an exception already thrown by
                // unzip.
                try
                {
                    if (zipFile != null)
                    {
                        zipFile.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        else if (!source.renameTo(destination))
        {
            logger.error(new StringBuilder().append(strings[26]).append(source.getAbsolutePath()).append(strings[22]).append(destination.getAbsolutePath()).append(strings[0]).toString());
            // The fallback folder sits in the grandparent of source, not beside the intended
            // destination.
            File dataDir = new File(source.getParentFile().getParentFile(), strings[27]);

            if (!dataDir.exists())
            {
                // A failed mkdir only warns; the rename below then fails and throws.
                if (!dataDir.mkdir())
                {
                    logger.warn(strings[35] + dataDir.getAbsolutePath());
                }

            }

            File dataFile = new File(dataDir, destination.getName());

            if (!source.renameTo(dataFile))
            {
                logger.error(strings[14] + source.getAbsolutePath() + strings[9] + dataFile.getAbsolutePath() + strings[16]);
                throw new Exception(strings[18] + source.getAbsolutePath() + strings[1] + destination.getAbsolutePath() + strings[28]);
            }

            throw new Exception(new StringBuilder().append(strings[17]).append(source.getAbsolutePath()).append(strings[32]).append(destination.getAbsolutePath()).append(strings[37]).append(dataFile.getAbsolutePath()).append("").toString());
        }
    }

    public DownloadSaver(AppContext2 appContext)
    {
        this.appContext = appContext;

        this.handlers = new HashMap();
    }

    /**
     * Registering a second handler under the same service id replaces the first.
     */
    public void addHandler(String serviceId, DownloadHandler handler)
    {
        synchronized (this.handlers)
        {
            this.handlers.put(serviceId, handler);
        }
    }

    public void removeHandler(String serviceId)
    {
        synchronized (this.handlers)
        {
            this.handlers.remove(serviceId);
        }
    }

    public String toString()
    {
        synchronized (this.handlers)
        {
            // Copies the keys under the lock so the string is built from a consistent snapshot.
            return new StringBuilder().append(strings[11]).append(new HashSet(this.handlers.keySet())).append("").toString();
        }
    }

    public void onDownloadStarted(DataRequest request)
    {
    }

    public void onDownloadProgress(DataRequest request, long bytesReceived)
    {
    }

    public void onAttachmentsReceived(List<Attachment> attachments, String message, boolean inLocalDc)
        throws Exception
    {
    }

    /**
     * The first handler whose handleDownload returns true claims the request, and the rest are not
     * called. The default save path runs only if none claims it. Snapshot iteration order is that
     * of a HashSet, so which handler is asked first is not fixed.
     */
    public void saveDownload(DataRequest request)
        throws Exception
    {
        logger.info(new StringBuilder().append(strings[33]).append(request.getServiceId()).toString());
        logger.debug(strings[29] + request.toString());
        boolean handled = false;

        Collection handlersToNotify;
        synchronized (this.handlers)
        {
            // Copying the values lets handlers be added or removed during dispatch without
            // affecting this loop or holding the lock while handlers run.
            handlersToNotify = new HashSet(this.handlers.values());
        }

        for (Iterator iterator = handlersToNotify.iterator(); iterator.hasNext(); )
        {
            DownloadHandler handler = (DownloadHandler)iterator.next();

            logger.debug(strings[13] + handler.toString());

            // Once handled is true the short-circuit skips handleDownload, so later handlers are
            // never invoked.
            if ((!handled) && (!handler.handleDownload(request)))
            {
                continue;
            }
            handled = true;
        }

        if (!handled)
        {
            logger.info(strings[19] + request.toString());

            String saveLocation = this.appContext.getPreferences().getDownloadDirectory();
            String saveName = this.appContext.getPreferences().getFileNamePrefix();
            String extension = new StringBuilder().append("").append(request.getExtension()).toString();

            // For archives the destination becomes the unzip target, so no extension is added; a
            // null extension would otherwise have appended the text null.
            if ((request.getExtension() == null) || (request.isCompressedArchive())) extension = "";

            if (saveName == null) saveName = "";

            String baseName = request.getName();

            if (baseName == null) baseName = "";

            File source = request.getFile();

            // Name is prefix + request name + extension, e.g. prefix pre_, name log and extension
            // .txt give pre_log.txt before sanitizing.
            File destination = new File(saveLocation + File.separator + FileUtils.sanitizeFileName(new StringBuilder().append(saveName).append(baseName).append(extension).toString()));
            int i = 0;
            // On a name clash a counter goes between name and extension: pre_log0.txt, then
            // pre_log1.txt, until a free name is found. The check and the move are separate steps,
            // so another writer could still take the name in between.
            while (destination.exists())
            {
                destination = new File(new StringBuilder().append(saveLocation).append(File.separator).append(FileUtils.sanitizeFileName(new StringBuilder().append(saveName).append(baseName).append("").append(i).append(extension).toString())).toString());
                ++i;
            }

            logger.debug(new StringBuilder().append(strings[8]).append(destination.getAbsolutePath()).toString());

            moveFile(source, destination, request.isCompressedArchive());

            AuditEvent auditEvent = new AuditEvent();
            auditEvent.setEventType(strings[10]);
            auditEvent.setSource(strings[25]);
            auditEvent.setStatus(1);
            auditEvent.setAction(strings[31]);
            auditEvent.setFileName(destination.getName());
            auditEvent.setServiceId(request.getServiceId());
            auditEvent.setPriority(1);
            auditEvent.addAttribute(strings[34], request.getDataType());
            // The checksum and path are read after the move, so they describe the file at its
            // final location.
            auditEvent.addAttribute(strings[4], String.valueOf(FileUtils.computeChecksum(destination)));
            auditEvent.addAttribute(strings[12], destination.getAbsolutePath());
            auditEvent.addAttribute(strings[7], request.getMessageId());
            auditEvent.addAttribute(strings[6], strings[20]);
            this.appContext.getEventReporter().reportAudit(auditEvent);

            this.appContext.getEventReporter().reportFile(new FileEvent(destination.getName(), destination.length(), request.getServiceId(), 0));
        }
    }

    public void onEventStarted(InstallEvent event)
        throws Exception
    {
    }

    public void onEventFinished(InstallEvent event)
        throws Exception
    {
    }

    public void onEventProgress(InstallEvent event, long bytesProcessed, long bytesExpected)
        throws Exception
    {
    }

    /**
     * The request's service id is the default source. For a service found in getServicesById, the
     * file name, service id and a fixed source are set. For the one special id in the table only
     * the file name is set, and for any other id no file name is set.
     */
    public void reportFailure(DataRequest request)
        throws Exception
    {
        AuditEvent auditEvent = new AuditEvent();
        auditEvent.setEventType(strings[21]);
        auditEvent.setSource(request.getServiceId());
        auditEvent.setStatus(2);
        auditEvent.setAction(strings[15]);

        Map servicesById = this.appContext.getServicesById();

        if (servicesById.containsKey(request.getServiceId()))
        {
            auditEvent.setFileName(request.getName() + "" + request.getExtension());
            auditEvent.setServiceId(request.getServiceId());
            auditEvent.setSource(strings[36]);
        }
        else if (request.getServiceId().equals(strings[5]))
        {
            auditEvent.setFileName(request.getName() + request.getExtension());
        }

        auditEvent.setPriority(1);
        // File.length returns 0 when the file does not exist, so a missing download reports size
        // 0.
        auditEvent.addAttribute(strings[23], String.valueOf(request.getFile().length()));
        auditEvent.addAttribute(strings[30], request.getMessageId());
        auditEvent.addAttribute(strings[24], strings[2]);
        this.appContext.getEventReporter().reportAudit(auditEvent);
    }

    private static final String[] strings;

    private static final int[] XOR_KEYS = { 84, 46, 15, 26, 120, 74, 35 };

    // Builds the string table from its packed, xor-encoded form.
    static
    {
        // The slots are filled in order by the two calls; each returns the next free index for the
        // one after it.
        String[] decoded = new String[38];
        int count = 0;
        count = decodeChunks("", '\'', 107, decoded, count);
        count = decodeChunks("", '\n', 42, decoded, count);
        strings = decoded;
        logger = new LogWrapper(DownloadSaver.class.getName());
    }

    // Each chunk after the first is preceded by a char holding its length.
    private static int decodeChunks(String packed, int firstLength, int seed, String[] out, int index)
    {
        int chunkLength = firstLength;
        int position = 0;
        while (true)
        {
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                // The key index restarts at 0 for every chunk and is combined with that call's
                // seed.
                chars[k] = (char) (chars[k] ^ (seed ^ XOR_KEYS[k % 7]));
            }
            // Interning makes equal table entries share one String instance.
            out[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= packed.length())
            {
                return index;
            }
            // The char right after each chunk holds the next chunk's length and is skipped before
            // that chunk is read.
            chunkLength = packed.charAt(position);
            position++;
        }
    }
}
