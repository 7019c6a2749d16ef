/*
 * A Runnable that reads a stream to its end in 100-byte chunks and discards the data. It stops
 * quietly at end of stream or on any Throwable, which the outer catch swallows.
 */
package com.obs.desktopclient;

import java.io.InputStream;

final class StreamDrainer implements Runnable
{
    final InputStream input;
    
    StreamDrainer(final InputStream stream) {
        super();
        this.input = stream;
    }
    
    @Override
    public void run() {
        try {
            final byte[] buffer = new byte[100];
            try {
                while (this.input.read(buffer) >= 0) {}
            }
            catch (Throwable inner) {
                throw inner;
            }
        }
        catch (Throwable ex) {}
    }
}
