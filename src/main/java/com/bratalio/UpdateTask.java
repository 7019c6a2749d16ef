/*
 * Submits a registration request through the owning panel's service and reports the outcome on the
 * Swing event thread: after a normal return it queues a ShowDialogTask, and on a CodedException it
 * logs the message code and queues a ShowErrorTask. The fields are package-visible, and both
 * follow-up tasks receive this task itself.
 */
package com.bratalio;

import javax.swing.SwingUtilities;

class UpdateTask implements Runnable
{
    final RegistrationRequest request;
    final boolean silent;
    final RegistrationPanel owner;
    private static final String errorPrefix;

    // The message prefix is stored XOR-encoded and decoded once at class load.
    static {
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 124;
                    break;
                case 4:
                    key = 65;
                    break;
                case 5:
                    key = 52;
                    break;
                default:
                    key = 120;
                    break;
            }
            // Each character is XORed with 34 combined with a key chosen by its position modulo 7,
            // so the key pattern repeats every seven characters.
            chars[i] = (char) (chars[i] ^ (34 ^ key));
        }
        errorPrefix = new String(chars).intern();
    }
    
    UpdateTask(final RegistrationPanel owner, final RegistrationRequest request, final boolean silent) {
        super();
        this.owner = owner;
        this.request = request;
        this.silent = silent;
    }
    
    @Override
    public void run() {
        try {
            // Only a CodedException is caught, so any other exception leaves run without queuing
            // either dialog.
            this.owner.owner.service.submit(this.request);
            SwingUtilities.invokeLater(new ShowDialogTask(this));
        }
        catch (CodedException ex) {
            ClientContext.logger.error(UpdateTask.errorPrefix + ex.getMessageCode());
            SwingUtilities.invokeLater(new ShowErrorTask(this, ex));
        }
    }
}
