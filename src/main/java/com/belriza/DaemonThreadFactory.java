/*
 * Creates daemon threads named with a prefix decoded at class load plus the next value of the
 * shared SerializationSupport.counter. Daemon threads do not keep the JVM running after the other
 * threads finish.
 */
package com.belriza;

import java.util.concurrent.ThreadFactory;

final class DaemonThreadFactory implements ThreadFactory {
    private static final String threadNamePrefix;

    static {
        // Decodes the thread name prefix.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 52;
                    break;
                case 4:
                    key = 55;
                    break;
                case 5:
                    key = 124;
                    break;
                default:
                    key = 8;
                    break;
            }
            // Each character is XORed with a key picked by its position modulo 7 and mixed with a
            // fixed constant.
            chars[i] = (char) (chars[i] ^ (60 ^ key));
        }
        threadNamePrefix = new String(chars).intern();
    }

    public Thread newThread(Runnable runnable) {
        // incrementAndGet runs before use, so numbering starts at the counter's start value plus
        // one and stays unique across every user of the counter.
        Thread newThread = new Thread(runnable, threadNamePrefix + SerializationSupport.counter.incrementAndGet());
        // Has to be set before the thread is started.
        newThread.setDaemon(true);
        return newThread;
    }
}
