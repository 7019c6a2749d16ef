/*
 * Serializes one object into a pipe whose reading end the caller supplies, and is meant to run as
 * a Callable. It connects a PipedOutputStream, sets the connected flag on success, and always
 * counts down the latch, so a thread waiting on the latch can then check whether the pipe is
 * usable. The object is written through ReplacingObjectOutputStream, which fills the shared
 * idToImmutable map. Failures are logged, not thrown.
 */
package com.belriza;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

final class SerializeTask implements Callable<Object> {
    final Serializable obj;
    final PipedInputStream pipeIn;
    final AtomicBoolean connected;
    final CountDownLatch latch;
    final ObjectFilter checker;
    /**
     * Maps ids to the instances written as handles, and the stream fills it during writeObject.
     */
    final ConcurrentHashMap idToImmutable;
    private static final String logTag;

    static {
        // Decodes the log message.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 24;
                    break;
                case 4:
                    key = 57;
                    break;
                case 5:
                    key = 76;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (121 ^ key));
        }
        logTag = new String(chars).intern();
    }

    SerializeTask(PipedInputStream in, AtomicBoolean b, CountDownLatch c, ObjectFilter o,
        ConcurrentHashMap map, Serializable obj) {
        this.obj = obj;
        this.pipeIn = in;
        this.connected = b;
        this.latch = c;
        this.checker = o;
        this.idToImmutable = map;
    }

    public Object call() throws Exception {
        PipedOutputStream pipeOut = null;
        try {
            try {
                pipeOut = new PipedOutputStream(pipeIn);
                connected.set(true);
            } finally {
                // Runs in finally so a waiting thread is released even when connecting throws, and
                // in that case connected stays false.
                latch.countDown();
            }
            final ReplacingObjectOutputStream out = new ReplacingObjectOutputStream(this, pipeOut);
            // A PipedOutputStream blocks once the pipe buffer is full until the reader drains it.
            out.writeObject(obj);
            out.flush();
            out.close();
        } catch (Throwable e) {
            // Errors are logged and the task still completes normally.
            SerializationSupport.log.error2(logTag, e);
        } finally {
            try {
                if (pipeOut != null) {
                    // Closes the pipe again when the failure came before out.close(), and any
                    // close errors are ignored.
                    pipeOut.close();
                }
            } catch (Throwable ignore) {
            }
        }
        // The result is always null, so callers can only learn the outcome through the connected
        // flag, the latch and the log.
        return null;
    }
}
