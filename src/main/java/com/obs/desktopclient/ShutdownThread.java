/*
 * A named watchdog thread for shutdown. It logs a start message, blocks until
 * ShutdownControl.readyToExit reports true, logs again, waits five seconds and logs an error. It
 * runs ShutdownControl.cleanup when cleanupRequired is set, then halts the JVM with status -1.
 * Each log step and wait has its own catch of Throwable that passes the error to
 * ShutdownControl.reportError, so a failing step does not keep the sequence from reaching the
 * halt. The four log texts are decoded once at class load by unpack.
 */
package com.obs.desktopclient;

final class ShutdownThread extends Thread
{
    private static final String[] commands;

    static
    {
        String[] decoded = new String[4];
        // The second call starts writing at the slot the first call returned, so both results land
        // one after another in the one four-slot array, each decoded with its own seed.
        int count = unpack("", '8', 80, decoded, 0);

        unpack("", '7', 1, decoded, count);

        commands = decoded;
    }

    // decodes XOR-encoded, length-prefixed chunks into target, returns the next free slot
    private static int unpack(String packed, int firstLength, int seed, String[] target, int count)
    {
        int[] keys = {126, 66, 14, 67, 36, 105, 69};
        int index = -1;
        int chunkLength = firstLength;

        while (true)
        {
            index++;

            // A chunk runs from index for chunkLength chars. After it, index points at the char
            // holding the next chunk's length, and decoding stops once index reaches or passes the
            // string's end.
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();

            for (int position = 0; position < chars.length; position++)
            {
                // The mask is seed ^ keys[position % 7], so the same key table gives different
                // masks for each seed.
                chars[position] = (char) (chars[position] ^ (seed ^ keys[position % 7]));
            }

            target[count++] = new String(chars).intern();

            index += chunkLength;

            if (index >= packed.length())
            {
                return count;
            }

            chunkLength = packed.charAt(index);
        }
    }

    ShutdownThread(String shutdownThread)
    {
        super(shutdownThread);
    }

    @Override
    public void run()
    {
        try
        {
            ShutdownControl.logger.info((Object) ShutdownThread.commands[1]);
        }
        catch (Throwable exception)
        {
            ShutdownControl.reportError(exception);
        }

        // The outer loop checks again after every wakeup, so a spurious wakeup or an interrupt
        // only leads to another wait.
        while (!ShutdownControl.readyToExit.get())
        {
            synchronized (ShutdownControl.readyToExit)
            {
                try
                {
                    // Checking again while holding the lock avoids waiting after the flag is
                    // already true. The wait ends only when the flag's setter notifies on this
                    // same object.
                    if (!ShutdownControl.readyToExit.get())
                    {
                        ShutdownControl.readyToExit.wait();
                    }
                }
                catch (InterruptedException shutdownException)
                {
                    // never mind
                }
                catch (Throwable exception)
                {
                    ShutdownControl.reportError(exception);
                }
            }
        }

        try
        {
            ShutdownControl.logger.info((Object) ShutdownThread.commands[0]);
        }
        catch (Throwable exception)
        {
            ShutdownControl.reportError(exception);
        }

        try
        {
            // Delays the halt by 5000 ms after the flag turns true. An interrupt only cuts this
            // delay short.
            Thread.sleep(5000);
        }
        catch (InterruptedException shutdownException)
        {
            // never mind
        }
        catch (Throwable exception)
        {
            ShutdownControl.reportError(exception);
        }

        try
        {
            ShutdownControl.logger.error(ShutdownThread.commands[2]);
        }
        catch (Throwable exception)
        {
            ShutdownControl.reportError(exception);
        }

        if (ShutdownControl.cleanupRequired)
        {
            ShutdownControl.cleanup();
        }

        try
        {
            // halt ends the JVM at once, without running shutdown hooks.
            Runtime.getRuntime().halt(-1);
        }
        catch (Throwable exception)
        {
            ShutdownControl.reportError(exception);
        }

        try
        {
            // Reached only if halt throws instead of ending the process.
            ShutdownControl.logger.error(ShutdownThread.commands[3]);
        }
        catch (Throwable exception)
        {
            ShutdownControl.reportError(exception);
        }
    }
}
