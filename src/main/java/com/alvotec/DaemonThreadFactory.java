/*
 * Creates daemon threads named with a fixed prefix plus a number from the shared
 * Serializer.counter, so these threads do not keep the JVM alive.
 */
package com.alvotec;

import java.util.concurrent.ThreadFactory;

final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable r) {
        final Thread th = new Thread(r, threadNamePrefix + Serializer.counter.incrementAndGet());
        th.setDaemon(true);
        return th;
    }

    private static final String threadNamePrefix = "".intern();
}
