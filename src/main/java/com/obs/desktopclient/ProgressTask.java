/*
 * Runs as a timer task that installs the components a ComponentUpdater has queued, reporting
 * through a progress drain. Under the updater's lock it takes the pending list and update source
 * and clears them along with forceRestart, so each queued batch is handed out once. With nothing
 * queued it logs a warning and posts a ProgressUpdateTask to the Swing event thread instead.
 * Whatever happens, the drain is set to full progress and an EnableCancelTask is posted to the
 * event thread.
 */
package com.obs.desktopclient;

import com.obs.desktopclient.dialog.ProgressDialog;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * 
 *          <p>
 *          <code> ProgressTask </code> is the main task scheduled for updates
 */
class ProgressTask extends TimerTask {

    /**
     * <code>owner</code> is the component updater
     */
    final ComponentUpdater owner;

    /**
     * <code>dialog</code> is the main progress dialog
     */
    final ProgressDialog dialog;

    /**
     * <code>drain</code> is the progres drain
     */
    final ProgressDialog.ProgressDialogDrain drain;

    /**
     * <code>resultRef</code> is the result reference
     */
    final AtomicReference resultRef;
    /**
     * Three log and status texts decoded at class load; run uses all three indexes.
     */
    private static final String[] messages;
    static {
        // decodes the length-prefixed packed strings
        final String packed = "";
        final String[] strings = new String[3];
        int count = 0;
        int segmentLength = '\u001a';
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 99;
                        break;
                    case 3:
                        key = 83;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 14;
                        break;
                    default:
                        key = 38;
                        break;
                }
                chars[i] ^= 70 ^ key;
            }
            strings[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= packed.length()) {
                break;
            }
            segmentLength = packed.charAt(pos);
            pos++;
        }
        messages = strings;
    }

    /**
     * Constructs <code> ProgressTask </code>
     * 
     * @param owner
     *            is the updater
     * @param dialog
     *            is the progress dialog
     * @param drain
     *            is the progress drain
     * @param resultRef
     *            holds the result
     */
    ProgressTask(final ComponentUpdater owner, final ProgressDialog dialog,
            final ProgressDialog.ProgressDialogDrain drain, final AtomicReference resultRef) {
        super();
        this.owner = owner;
        this.dialog = dialog;
        this.drain = drain;
        this.resultRef = resultRef;
    }

    /**
     * @see TimerTask#run()
     */
    @Override
    public void run() {
        try {
            final List comps;
            final String updateUrl;
            // Reading and clearing happen in one synchronized block, so any thread locking the
            // same updater cannot queue a batch between the read and the reset and have it
            // dropped.
            synchronized (this.owner) {
                comps = this.owner.pendingComponents;
                updateUrl = this.owner.updateSource;

                // A null list and an empty list both count as nothing to install.
                if (comps != null && comps.size() != 0) {
                    this.owner.pendingComponents = null;
                    this.owner.updateSource = null;
                    this.owner.forceRestart = false;
                } else {
                    ComponentUpdater.logger
                            .warn(messages[2]);
                    SwingUtilities.invokeLater(new ProgressUpdateTask(this));
                    // Returning here still runs the finally block, so the drain is completed and
                    // an EnableCancelTask is posted in this case too.
                    return;
                }
            }
            // Called outside the lock, so a long install does not block other threads that lock
            // the updater.
            this.owner.installComponents(comps, updateUrl, this.drain,
                    this.resultRef);

        } catch (final Throwable ex) {
            // Throwable is caught, so errors as well as exceptions are logged as fatal and shown
            // as the drain's status instead of escaping and ending the Timer thread.
            ComponentUpdater.logger.fatal(messages[1], ex);
            this.drain.setStatus(messages[0]);
        } finally {
            // One of one marks full progress whether the install worked, failed or had nothing to
            // do.
            this.drain.setProgress(1, 1);
            SwingUtilities.invokeLater(new EnableCancelTask(this));
        }
    }

}
