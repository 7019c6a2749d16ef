/*
 * Tests proxy settings on the calling thread and posts every UI change to the event dispatch
 * thread with invokeLater. The constructor queues window setup. authenticate queues showing the
 * window, pauses one second, tests the proxy against the owner's test address, then queues the
 * result display and returns it. showStatus queues a start update, pauses one second and queues
 * the message. Because both methods sleep, calling them on the event thread would freeze the UI.
 * The queued runnables would also not run until the method returned.
 */
package com.obs.desktopclient;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class LoginWorker
{
    private JLabel statusLabel;
    private JPanel panel;
    final ParentDialog owner;
    private static final String prefix;
    
    public LoginWorker(final ParentDialog dialog, final String init_string) {
        super();
        this.owner = dialog;
        SwingUtilities.invokeLater(new InitWindowRunnable(this, dialog, init_string));
    }
    
    public boolean authenticate(final ProxySettings settings) {
        SwingUtilities.invokeLater(new ShowWindowRunnable(this));
        final boolean check = this.checkCredentials(settings);
        SwingUtilities.invokeLater(new CheckResultRunnable(this, check));
        return check;
    }
    
    public void showStatus(final String message) {
        SwingUtilities.invokeLater(new StatusStartRunnable(this));
        try {
            // An interrupt or other exception from sleep is ignored, and the message is still
            // posted.
            Thread.sleep(1000L);
        }
        catch (Exception sleepException) {}
        SwingUtilities.invokeLater(new StatusMessageRunnable(this, message));
    }
    
    private boolean checkCredentials(final ProxySettings settings) {
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        final String excp = ProxyUtils.testProxy(settings, this.owner.testAddress);
        try {
            ParentDialog.logger.debug((Object)(LoginWorker.prefix + excp));
            // A null result from testProxy means success. Any non-null value is logged with the
            // prefix and counts as a failure.
            return excp == null;
        }
        catch (Exception exception) {
            throw exception;
        }
    }
    
    /**
     * Static accessors read and set panel and statusLabel for other classes. The setters return
     * the assigned value.
     */
    static JPanel _access$000(final LoginWorker worker) {
        return worker.panel;
    }
    
    static JPanel _access$002(final LoginWorker worker, final JPanel panel) {
        worker.panel = panel;
        return panel;
    }
    
    static JLabel _access$1002(final LoginWorker worker, final JLabel label) {
        worker.statusLabel = label;
        return label;
    }
    
    static JLabel _access$1000(final LoginWorker worker) {
        return worker.statusLabel;
    }
    
    // Decodes the XOR-masked log prefix.
    static {
        // The prefix is decoded once at class load by XORing each character with 30 combined with
        // the mask at k % 7.
        final int[] masks = {111, 71, 101, 23, 58, 50, 98};
        final char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; ++k) {
            chars[k] = (char)(chars[k] ^ (30 ^ masks[k % 7]));
        }
        prefix = new String(chars).intern();
    }
}
