/*
 * Saves a downloaded temporary file under a final name and directory, then reports the outcome
 * through audit and file events on the context's event bus. `saveFile` is the entry point.
 * Requests for another service return false untouched. Otherwise it looks up a save rule by
 * service and sending principal, merges it with request values and service defaults, and moves the
 * file into place. Log and audit texts come from the static `strings` table, which is filled once
 * at class load before the logger is created. Any failure is audited with severity 2 and rethrown
 * to the caller.
 */
package com.bratalio;

import com.belriza.Environment;
import com.belriza.FileUtils;
import com.belriza.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

public class FileSaveHandler implements DownloadHandler {

    /**
     * Supplies the service id that requests must match, the default name and extension, and the
     * service name used in name expansion.
     */
    private ServiceConfig serviceConfig;
    private AppContext2 context;

    private static LogWrapper logger;

    /**
     * Static, so one array is shared by every handler; class initialisation sets it to null
     * through `setSharedItems`.
     */
    private static CodedException[] sharedItems;

    /**
     * Holds 23 entries filled by the two decoding loops in order, the first table first. Messages
     * refer to entries by index, so changing the tables shifts every message.
     */
    private static final String[] strings;

    static {
        // Decodes the packed string tables: each chunk is prefixed by its length and XOR-masked.
        String[] parts = new String[23];
        int count = 0;
        String strTop = "";
        int depth = "".length();
        setSharedItems(null);
        int c = 26;
        int strIdx = -1;
        while (true) {
            strIdx++;
            // Each chunk starts one past the length character read at the end of the previous
            // pass. The first pass uses the fixed length 26, and the loop stops once the index
            // reaches the table length.
            char[] ch = strTop.substring(strIdx, strIdx + c).toCharArray();
            for (int offset = 0; offset < ch.length; offset++) {
                int keyBase;
                switch (offset % 7) {
                    case 0:
                        keyBase = 62;
                        break;
                    case 1:
                        keyBase = 66;
                        break;
                    case 2:
                        keyBase = 60;
                        break;
                    case 3:
                        keyBase = 65;
                        break;
                    case 4:
                        keyBase = 49;
                        break;
                    case 5:
                        keyBase = 110;
                        break;
                    default:
                        keyBase = 40;
                        break;
                }
                // The mask combines a key that cycles over positions modulo 7 with a per-table
                // constant. The second loop uses 56 in place of 105, so each table needs its own
                // loop.
                ch[offset] = (char) (ch[offset] ^ (105 ^ keyBase));
            }
            parts[count++] = new String(ch).intern();
            strIdx += c;
            if (strIdx >= depth) {
                break;
            }
            c = strTop.charAt(strIdx);
        }

        strTop = "";
        depth = "".length();
        c = 8;
        strIdx = -1;
        while (true) {
            strIdx++;
            char[] ch = strTop.substring(strIdx, strIdx + c).toCharArray();
            for (int offset = 0; offset < ch.length; offset++) {
                int keyBase;
                switch (offset % 7) {
                    case 0:
                        keyBase = 62;
                        break;
                    case 1:
                        keyBase = 66;
                        break;
                    case 2:
                        keyBase = 60;
                        break;
                    case 3:
                        keyBase = 65;
                        break;
                    case 4:
                        keyBase = 49;
                        break;
                    case 5:
                        keyBase = 110;
                        break;
                    default:
                        keyBase = 40;
                        break;
                }
                ch[offset] = (char) (ch[offset] ^ (56 ^ keyBase));
            }
            parts[count++] = new String(ch).intern();
            strIdx += c;
            if (strIdx >= depth) {
                break;
            }
            c = strTop.charAt(strIdx);
        }

        strings = parts;
        logger = new LogWrapper(FileSaveHandler.class.getName());
    }

    public FileSaveHandler(AppContext2 context, ServiceConfig serviceConfig) {
        this.context = context;
        this.serviceConfig = serviceConfig;
    }

    /**
     * Compares against the configured id, so a null request id simply yields false, while a null
     * configured id throws.
     */
    protected boolean isSameService(DataRequest request) {
        return serviceConfig.getServiceId().equals(request.getServiceId());
    }

    /**
     * Builds the rule key from service id and sending principal, with the middle part null. When
     * no rule matches, the result is null and `saveFile` falls back to defaults for every field.
     */
    protected CacheRecord lookupEntry(DataRequest request) {
        AdviseListener.getFlags();

        EntryKey key = new EntryKey(request.getServiceId(), null, request.getSendingPrincipalId());
        CacheRecord result = (CacheRecord) context.getSettings().getSaveRules().get(key);

        if (CodedException.getFlags() != null) {
            AdviseListener.setFlags(new int[5]);
        }

        return result;
    }

    protected String getServiceId() {
        return serviceConfig.getServiceId();
    }

    protected AppContext2 getContext() {
        return context;
    }

    /**
     * Ignores the request and returns the service-wide default; `saveFile` reaches the default
     * name and extension only through these methods.
     */
    protected String getDefaultFileName(DataRequest request) {
        return serviceConfig.getDefaultFileName();
    }

    protected String getDefaultFileExtension(DataRequest request) {
        return serviceConfig.getDefaultFileExtension();
    }

    @Override
    public boolean saveFile(DataRequest request) throws Exception {
        AdviseListener.getFlags();

        if (!isSameService(request)) {
            return false;
        }

        String name = null;
        String extension = null;
        File tmpFile = null;
        String destinationDir = "";

        File file = null;

        try {
            logger.info(strings[2] + serviceConfig.getServiceId() + strings[14] + request.toString());

            CacheRecord cacheRecord = lookupEntry(request);
            logger.debug(strings[10] + cacheRecord);

            // With no rule, every setting is null or false. `directoryName` holds the rule's file
            // name, `fileId` its directory, and `saveToDesktop` its `isExtensionFallbackOnly`
            // flag.
            String directoryName = (cacheRecord == null) ? null : cacheRecord.getFileName();
            String extension2 = (cacheRecord == null) ? null : cacheRecord.getFileExtension();
            String fileId = (cacheRecord == null) ? null : cacheRecord.getDirectory();
            boolean overwrite = (cacheRecord == null) ? false : cacheRecord.isOverwrite();
            boolean saveToDesktop = (cacheRecord == null) ? false : cacheRecord.isExtensionFallbackOnly();

            String baseName = getDefaultFileName(request);
            extension = Environment.isBlank(request.getExtension())
                    ? getDefaultFileExtension(request)
                    : request.getExtension();

            // The directory is chosen from the rule's non-blank directory first, then the default
            // download directory. If neither exists, a severity 1 audit event is raised and saving
            // continues with an empty directory.
            if (fileId != null && !fileId.trim().isEmpty()) {
                destinationDir = fileId;
            } else {
                String dir = getContext().getSettings().getDefaultDownloadDirectory();
                if (dir != null) {
                    destinationDir = dir;
                } else {
                    // No target directory configured: report it and continue with an empty directory
                    AuditEvent event = new AuditEvent();
                    event.setMessage(strings[1] + request.getServiceId());
                    event.setSource(getServiceId());
                    event.setSeverity(1);
                    event.setAction(strings[6]);
                    event.setFileName(request.getName());
                    event.setDataType(request.getDataType());
                    event.setPrincipalId(request.getSendingPrincipalId());
                    event.setType(1);
                    event.addProperty(strings[13], destinationDir);
                    event.addProperty(strings[20], request.getMessageId());
                    context.getEventBus().addAuditEvent(event);
                }
            }

            destinationDir = Bootstrap.resolvePath(destinationDir);

            // For example, with a rule extension "csv" and a request extension "txt": when the
            // flag is false the result is "csv". When it is true, "txt" stays, and "csv" is used
            // only if the request's extension was blank.
            if (extension2 != null && !extension2.equalsIgnoreCase("")) {
                // The configured extension either always wins or only fills in a missing one
                if (!saveToDesktop) {
                    extension = extension2;
                } else if (Environment.isBlank(extension)) {
                    extension = extension2;
                }
            }

            if (directoryName != null && !directoryName.equalsIgnoreCase("")) {
                baseName = directoryName;
            }

            // Archives get no extension at all, overriding both the request and the rule.
            if (request.isCompressedArchive()) {
                extension = null;
            }

            name = PropertyExpander.expand(baseName, extension,
                    serviceConfig.getServiceName(), request.getDetails(),
                    TimeZone.getDefault());

            tmpFile = request.getFile();

            // Sanitising happens after expansion, so characters introduced by the expanded details
            // are also cleaned.
            name = FileUtils.sanitizeFileName(name, true);
            file = new File(destinationDir + File.separator + name);

            if (overwrite) {
                // A failed delete throws inside the try, so it also produces the failure audit
                // below.
                if (file.exists() && !file.delete()) {
                    logger.error3(strings[19] + file.getAbsolutePath());
                    throw new IOException(strings[8] + file.getAbsolutePath());
                }
            } else {
                // Append a counter to the name until it no longer clashes with an existing file
                int n = 0;
                while (file.exists()) {
                    name = PropertyExpander.expand(baseName + n, extension,
                            serviceConfig.getServiceName(), request.getDetails(),
                            TimeZone.getDefault());

                    name = FileUtils.sanitizeFileName(name, true);
                    file = new File(destinationDir + File.separator + name);
                    n++;
                }
            }

            logger.debug(strings[11] + file.getAbsolutePath());

            // Move happens only after the final name is fixed; the compressed flag is passed
            // through so the move can treat archives differently.
            DownloadSaver.moveFile(tmpFile, file, request.isCompressedArchive());

            AuditEvent event = new AuditEvent();
            event.setMessage(strings[0]);
            event.setSource(getServiceId());
            event.setSeverity(0);
            event.setAction(strings[9]);
            event.setFileName(name);
            event.setDataType(request.getDataType());
            event.setType(1);
            event.setPrincipalId(request.getSendingPrincipalId());
            // The checksum and, below, the file size are read from the moved file, so they
            // describe the saved result.
            event.addProperty(strings[12], String.valueOf(FileUtils.checksum(file)));
            event.addProperty(strings[7], destinationDir);
            event.addProperty(strings[22], request.getMessageId());
            event.addProperty(strings[15], strings[5]);
            context.getEventBus().addAuditEvent(event);

            context.getEventBus().addFileEvent(
                    new FileEvent(file.getName(), file.length(), request.getServiceId(), 0));

            return true;
        } catch (Exception ex) {
            logger.error2(strings[16] + ex.getMessage(), ex);

            AuditEvent event = new AuditEvent();
            event.setMessage(strings[17] + ex.getMessage());
            event.setSource(getServiceId());
            event.setSeverity(2);
            event.setAction(strings[9]);
            event.setFileName(name);
            event.setDataType(request.getDataType());
            event.setType(1);
            event.setPrincipalId(request.getSendingPrincipalId());
            event.addProperty(strings[7], destinationDir);
            event.addProperty(strings[22], request.getMessageId());
            event.addProperty(strings[4], strings[3]);

            context.getEventBus().addAuditEvent(event);
            // Rethrowing means a caller never gets false for a failure; false is returned only for
            // another service's request.
            throw ex;
        }
    }

    @Override
    public String toString() {
        int[] cRef = AdviseListener.getFlags();

        String result = strings[18] + serviceConfig.getServiceId() + '\'' + strings[21] + getClass().getName() + "" + '}';

        if (cRef != null) {
            CodedException.setFlags(new String[3]);
        }

        return result;
    }

    /**
     * Replaces the array for all instances at once.
     */
    public static void setSharedItems(CodedException[] items) {
        sharedItems = items;
    }

    public static CodedException[] getSharedItems() {
        return sharedItems;
    }
}
