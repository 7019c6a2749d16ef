/*
 * Runs on a timer to submit connection settings, built from the account, the client certificate
 * and the environment, to the server and apply the returned profile. It publishes progress and log
 * messages on the frame's event bus in a fixed order: start, after submit, and at the end.
 * Afterwards it hands any returned credentials to a thread waiting on the AtomicReference and
 * wakes it, whether or not the call succeeded. A static initializer fills the string table it
 * uses.
 */
package com.obs.desktopclient;

import com.alvotec.Cipher2;

import java.security.cert.X509Certificate;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

class UpdateCheckTask
    extends TimerTask
{
    /**
     * May be null when no thread waits; otherwise its monitor is used to wake the waiter.
     */
    final AtomicReference credentialsHolder;
    final boolean interactive;
    final SessionInfo2 credentialsRequest;
    final LoginCredentials saveCredentialsRequest;
    final AppContext3 frame;

    UpdateCheckTask (AppContext3 frame, SessionInfo2 credentialsRequest,
        LoginCredentials saveCredentialsRequest, boolean interactive, AtomicReference credentialsHolder)
    {
        this.frame = frame;
        this.credentialsRequest = credentialsRequest;
        this.saveCredentialsRequest = saveCredentialsRequest;
        this.interactive = interactive;
        this.credentialsHolder = credentialsHolder;
    }

    public void run ()
    {
        // Stays null if anything before the submit completes throws, so no credentials are handed
        // over.
        UpdateResult result = null;
        try
        {
            frame.eventBus.publish (new LogMessage (strings[13], frame.origin));

            // True when the stored property equals the flag text, ignoring case; a missing
            // property falls back to a default text.
            boolean prevFailed = strings[7].equalsIgnoreCase (
                frame.properties.getProperty (strings[6], strings[14]));

            X509Certificate cert = frame.certificateSource.getCertificate();
            int offset = Cipher2.computeOffset (cert);
            // The offset from the certificate selects the bytes sent as the signature, and the
            // same offset goes into the settings.
            byte[] signature = Cipher2.extractBytes (cert, offset);
            Account account = frame.getAccount();
            ConnectionSettings connectionSettings = new ConnectionSettings();
            connectionSettings.setApplication (strings[1]);
            connectionSettings.setBankId (account.getBankId());
            connectionSettings.setClientId (account.getClientId());
            connectionSettings.setClientIdentification (frame.client.getIdentification());
            connectionSettings.setCompanyCode (account.getCompanyCode());
            connectionSettings.setComponents (frame.getComponents());
            connectionSettings.setEnvironment (Guard.getEnvironment());
            connectionSettings.setGetCredentialsRequest (credentialsRequest);
            connectionSettings.setJreFingerprint (frame.getJreFingerprint());
            connectionSettings.setOffset (offset);
            connectionSettings.setSaveCredentialsRequest (saveCredentialsRequest);
            connectionSettings.setSerialNumber (cert.getSerialNumber());
            connectionSettings.setUserName (account.getUserName());
            connectionSettings.setVersion (ComponentUpdater.getStoredVersion());

            result = frame.client.submit (connectionSettings, signature);

            AppContext3.log.info (strings[10]);

            frame.eventBus.publish (new LogMessage (strings[8], frame.origin));
            // A TransferInfo of 50 is published after a successful submit; the end and error paths
            // publish 0.
            frame.eventBus.publish (new TransferInfo (50L, frame.origin));

            // Any status other than None counts as an update.
            boolean updateFound = result.getUpdateStatus() != UpdateStatus.None;

            if (AppContext3.log.isDebugEnabled())
            {
                AppContext3.log.debug (strings[0] + prevFailed);
                AppContext3.log.debug (strings[2] + updateFound);
                AppContext3.log.debug (strings[12] + (updateFound || (!prevFailed)));
            }

            // The flag is false only when no update was found and the previous run was flagged:
            // prevFailed true and status None gives false, all other cases give true.
            frame.applyProfile (result.getProfile(), updateFound || (!prevFailed));
            // MSB accounts take the MSB update descriptor; all others take the desktop one.
            frame.setUpdateDescriptor (account.isMsb() ? result.getProfile().getMsbUpdateDescriptor() : result.getProfile().getDesktopUpdateDescriptor());
            frame.refresh();

            EventRecord record = new EventRecord();
            record.setCategory (strings[3]);
            record.setAction (strings[9]);
            record.setLevel (0);
            record.setDetail (frame.getAccount().getDisplayName() + strings[5]);

            frame.eventBus.publish (record);
            frame.getNotifier().publish (new UpdateStatusEvent (result.getUpdateStatus(), interactive));
            frame.eventBus.publish (new LogMessage (strings[11], frame.origin));
            frame.eventBus.publish (new TransferInfo (0L, frame.origin));
        }
        catch (MessageCodeException ex)
        {
            if (strings[4].equals (ex.getMessageCode()))
            {
                // This one message code publishes a LabeledValue of 4 and skips the progress reset
                // and failure report.
                frame.eventBus.publish (new LabeledValue (4));
            }
            else
            {
                frame.eventBus.publish (new TransferInfo (0L, frame.origin));
                frame.reportFailure (ex, false);
            }
        }
        catch (Exception ex)
        {
            frame.eventBus.publish (new TransferInfo (0L, frame.origin));
            frame.reportFailure (ex, false);
        }

        if (credentialsHolder != null)
        {
            // notifyAll needs the monitor, so set and notify happen while holding the holder's
            // lock.
            synchronized (credentialsHolder)
            {
                if (result != null)
                {
                    credentialsHolder.set (result.getCredentials());
                }

                // Called even when result is null, so a waiting thread wakes after a failure and
                // finds the reference unchanged.
                credentialsHolder.notifyAll();
            }
        }
    }

    private static final String[] strings;

    static
    {
        String[] decoded = new String[15];
        int count = 0;

        String data = "";
        int dataLength = data.length();
        int segmentLength = 14;
        int offset = -1;

        // Every segment after the first is preceded by a char holding its length
        while (true)
        {
            offset++;
            // Each pass takes segmentLength chars after the offset; the char that follows gives
            // the next segment's length.
            char[] chars = data.substring (offset, offset + segmentLength).toCharArray();

            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                switch (pos % 7)
                {
                    case 0: key = 124; break;
                    case 1: key = 20; break;
                    case 2: key = 38; break;
                    case 3: key = 93; break;
                    case 4: key = 9; break;
                    case 5: key = 52; break;
                    default: key = 9; break;
                }
                // Each char is XORed with a key chosen by its position modulo 7, combined with
                // this pass's constant.
                chars[pos] = (char) (chars[pos] ^ (98 ^ key));
            }

            decoded[count++] = new String (chars).intern();

            if ((offset += segmentLength) >= dataLength)
            {
                break;
            }
            segmentLength = data.charAt (offset);
        }

        // The second pass continues filling the same 15-slot array through count, using its own
        // start length and constant.
        data = "";
        dataLength = data.length();
        segmentLength = 28;
        offset = -1;

        while (true)
        {
            offset++;
            char[] chars = data.substring (offset, offset + segmentLength).toCharArray();

            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                switch (pos % 7)
                {
                    case 0: key = 124; break;
                    case 1: key = 20; break;
                    case 2: key = 38; break;
                    case 3: key = 93; break;
                    case 4: key = 9; break;
                    case 5: key = 52; break;
                    default: key = 9; break;
                }
                chars[pos] = (char) (chars[pos] ^ (120 ^ key));
            }

            decoded[count++] = new String (chars).intern();

            if ((offset += segmentLength) >= dataLength)
            {
                break;
            }
            segmentLength = data.charAt (offset);
        }

        strings = decoded;
    }
}
