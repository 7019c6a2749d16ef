/*
 * Saves preferences with a 16-byte key in a temporary directory and opens them again, with the
 * same key and with another one.
 */
package com.obs.desktopclient.core.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obs.channels.desktop.data.BankProfile;
import com.obs.desktopclient.core.event.EventQueue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePreferencesManagerTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The configuration directory must be set before initialize, which reads any saved preferences
     * with the given key.
     */
    private FilePreferencesManager open(byte[] key) throws Exception {
        FilePreferencesManager manager = new FilePreferencesManager(false);
        manager.setConfigurationDirectory(_tmp.getRoot());
        manager.initialize(key, new EventQueue());
        return manager;
    }

    @Test
    public void savedPreferencesAreReadBackOnlyWithTheirKey() throws Exception {
        FilePreferencesManager manager = open(KEY);
        manager.getPreferences().setProperty("UserName", "alice");
        BankProfile bank = new BankProfile();
        bank.setServerURL("http://127.0.0.1:8765");
        manager.getPreferences().setProperty(Preferences.BANK_PROFILE, bank);
        manager.save();

        // Each open(KEY) is a fresh manager, so these values come from the saved file and not from
        // memory; the bank profile's URL comes back through getServerUrl.
        assertEquals("alice", open(KEY).getPreferences().getProperty("UserName"));
        assertEquals("http://127.0.0.1:8765", open(KEY).getPreferences().getServerUrl());
        try {
            // An 11-byte key is expected to fail inside initialize with an IOException.
            open("another key".getBytes(StandardCharsets.UTF_8));
            fail("preferences opened with another key");
        } catch (IOException expected) {
        }
    }
}
