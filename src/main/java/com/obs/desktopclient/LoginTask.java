/*
 * Runs one registration attempt. It readies the parent's token client, derives a registration code
 * from the parent's key and gathers the parent's bank, company, user and token details into a new
 * AuthSession stored on the ConfirmationPanel. It then submits that session to the registration
 * service and stores the result on the panel too. On success it queues LoginSuccessHandler on the
 * Swing event thread with the code. Any Throwable is logged and LoginFailureHandler is queued
 * instead.
 */
package com.obs.desktopclient;

import javax.swing.SwingUtilities;

class LoginTask implements Runnable
{
    final String tokenName;
    /**
     * Not read in run; both handlers receive this task and so can read it.
     */
    final boolean forced;
    final ConfirmationPanel owner;

    private static final String logPrefix;

    // the prefix is stored XOR-encoded
    static
    {
        int[] keys = {64, 61, 100, 29, 66, 53, 125};
        char[] chars = "".toCharArray();

        for (int position = 0; position < chars.length; position++)
        {
            // Each char of the prefix is XOR'd with 54 ^ keys[position % 7], so the key repeats
            // every seven chars.
            chars[position] = (char) (chars[position] ^ (54 ^ keys[position % 7]));
        }

        logPrefix = new String(chars).intern();
    }

    LoginTask(ConfirmationPanel owner, String tokenName, boolean forced)
    {
        this.owner = owner;
        this.tokenName = tokenName;
        this.forced = forced;
    }

    public void run()
    {
        try
        {
            this.owner.parent.tokenClient.initialize();

            this.owner.parent.tokenClient.prepare();

            String registrationCode = this.owner.parent.tokenClient.createRegistrationCode(this.owner.parent.keyProvider.getKey());
            String token = this.owner.parent.tokenClient.getToken();

            // A new session replaces any earlier one on the panel, and each field is then set on
            // it through getRegistration.
            ConfirmationPanel.setRegistration(this.owner, new AuthSession());

            ConfirmationPanel.getRegistration(this.owner).setBankId(this.owner.parent.bankId);
            ConfirmationPanel.getRegistration(this.owner).setCompanyCode(this.owner.parent.companyCode);
            ConfirmationPanel.getRegistration(this.owner).setUserName(this.owner.parent.userName);
            ConfirmationPanel.getRegistration(this.owner).setRegistrationCode(registrationCode);
            ConfirmationPanel.getRegistration(this.owner).setToken(token);
            ConfirmationPanel.getRegistration(this.owner).setTokenName(this.tokenName);
            ConfirmationPanel.getRegistration(this.owner).setReplacedToken(this.owner.parent.replacedToken);
            ConfirmationPanel.getRegistration(this.owner).setWikidRegistrationAccessToken(this.owner.parent.registrationAccessToken);

            // The service's result is stored before the success handler is queued, so that
            // handler, running later on the event thread, finds it in place.
            ConfirmationPanel.setRegistrationInfo(this.owner, this.owner.parent.registrationService.register(ConfirmationPanel.getRegistration(this.owner)));

            SwingUtilities.invokeLater(new LoginSuccessHandler(this, registrationCode));
        }
        catch (Throwable exception)
        {
            // Catching Throwable means errors as well as exceptions from any step lead to the
            // failure handler. The prefixed message and the full stack trace are logged.
            ClientContext2.logger.error(LoginTask.logPrefix + exception.getMessage(), exception);

            SwingUtilities.invokeLater(new LoginFailureHandler(this));
        }
    }
}
