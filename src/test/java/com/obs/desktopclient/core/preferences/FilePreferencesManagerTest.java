package com.obs.desktopclient.core.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
        manager.save();

        assertEquals("alice", open(KEY).getPreferences().getProperty("UserName"));
        try {
            open("another key".getBytes(StandardCharsets.UTF_8));
            fail("preferences opened with another key");
        } catch (IOException expected) {
        }
    }
}
