/*
 * Copies an incoming stream into a file as a StreamReader. read passes the stream and the stored
 * byte array to the Deserializer, then copies the wrapped stream to the target in 1024-byte
 * chunks. Any failure is printed and rethrown as an IOException that keeps the original as its
 * cause. Both streams are closed in finally, and close errors are only printed, so they never
 * replace the first exception. read returns null in every successful case.
 */
package com.obs.desktopclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileStreamCallback implements StreamReader {
    final byte[] data;
    final File target;
    final Deserializer loader;

    FileStreamCallback(Deserializer ld, byte[] d, File f) {
        loader = ld;
        data = d;
        target = f;
    }

    public Object read(InputStream is) throws IOException {
        InputStream sis = null;
        FileOutputStream fos = null;
        try {
            sis = loader.wrapInputStream(is, data);
            // Passing false opens the file for overwrite, so any earlier contents of the target
            // are discarded rather than appended to.
            fos = new FileOutputStream(target, false);
            int readCount;
            byte[] buf = new byte[1024];
            // read returns -1 only at end of stream, and readCount bytes are written each pass, so
            // a short final chunk is not padded.
            while ((readCount = sis.read(buf)) != -1)
                fos.write(buf, 0, readCount);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        } finally {
            if (sis != null)
                try {
                    sis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
