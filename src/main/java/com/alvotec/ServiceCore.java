/*
 * Runs on its own thread to serialize one object into a pipe. It connects a PipedOutputStream to
 * the given input, signals the waiting side, then writes obj through HandleReplacingOutputStream,
 * which fills the shared idToImmutable map. Errors are logged rather than thrown, and call returns
 * null.
 */
package com.alvotec;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

final class ServiceCore implements Callable<Object> {

    ServiceCore(final PipedInputStream pipeIn, final AtomicBoolean connected, final CountDownLatch latch,
            final ImmutabilityChecker checker, final ConcurrentHashMap idToImmutable, final Serializable obj) {
        this.pipeIn = pipeIn;
        this.connected = connected;
        this.latch = latch;
        this.checker = checker;
        this.idToImmutable = idToImmutable;
        this.obj = obj;
    }

    @Override
    public Object call() throws Exception {
        PipedOutputStream out = null;
        try {
            try {
                out = new PipedOutputStream(pipeIn);
                connected.set(true);
            } finally {
                // Counted down in finally so a waiter wakes even if connecting fails; the waiter
                // must then read connected, which stays false.
                latch.countDown();
            }
            final HandleReplacingOutputStream stream = new HandleReplacingOutputStream(this, out);
            // Piped streams block once their buffer is full, so a reader on another thread must
            // drain pipeIn.
            stream.writeObject(obj);
            stream.flush();
            stream.close();
        } catch (Throwable t) {
            Serializer.log.error2(service, t);
        } finally {
            try {
                if (out != null) {
                    // Closing ends the stream for the reader, including after a failure.
                    out.close();
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }

    final PipedInputStream pipeIn;

    final AtomicBoolean connected;

    final CountDownLatch latch;

    final ImmutabilityChecker checker;

    final ConcurrentHashMap idToImmutable;

    final Serializable obj;

    private static final String service = "".intern();
}
