/*
 * Registers a WiKID token from branding values supplied as system properties and checks that the
 * PIN rules hold. A second WiKIDManager on the same environment must then load the stored token
 * and yield six-digit passcodes only for the registered PIN.
 */
package com.obs.desktopclient.wikid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obs.desktopclient.core.branding.ResourceBrandingManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The token client's registration and passcode, as TokenClient joins WiKIDManager to its branding. */
public class WiKIDManagerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The branding values are JVM-wide system properties, so they are removed after the test.
     */
    @After
    public void tearDown() {
        System.clearProperty("SERVER_URL");
        System.clearProperty("WIKID_SERVER_CODE");
        System.clearProperty("SHORT_TOKENCLIENT_NAME");
    }

    @Test
    public void registersTokenAndGeneratesPasscodeForItsPIN() throws Exception {
        // ResourceBrandingManager answers from the system properties its branding files load into
        System.setProperty("SERVER_URL", "https://localhost:8443");
        System.setProperty("WIKID_SERVER_CODE", "200300400500");
        // A path inside the temporary folder, which JUnit deletes after the test.
        System.setProperty("SHORT_TOKENCLIENT_NAME", new File(_tmp.getRoot(), "token").getPath());
        WiKIDStandaloneTokenEnvironment env = new WiKIDStandaloneTokenEnvironment(new ResourceBrandingManager());

        WiKIDManager wikid = new WiKIDManager(env);
        // A fresh environment starts unregistered; deleteToken runs before generateToken.
        assertFalse(wikid.isWikidRegistered());
        wikid.deleteToken();
        wikid.generateToken();
        try {
            // A 2-digit PIN is expected to be refused; the 4-digit "4321" below is accepted.
            wikid.registerToken("12");
            fail("a PIN shorter than the domain's minimum must be refused");
        } catch (Exception expected) {
        }
        String registrationCode = wikid.registerToken("4321");
        assertTrue(registrationCode.length() > 0);

        // the next start loads the token file that registration stored
        WiKIDManager reloaded = new WiKIDManager(env);
        assertTrue(reloaded.isWikidRegistered());
        // The same token ID shows the token was reloaded, not generated again; a wrong PIN yields
        // null instead of a passcode.
        assertEquals(wikid.getTokenID(), reloaded.getTokenID());
        assertTrue(reloaded.generatePasskey("4321").matches("\\d{6}"));
        assertNull(reloaded.generatePasskey("1234"));
    }
}
