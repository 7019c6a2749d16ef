/*
 * Sets Java's https proxy properties and checks that ProxyUtils reports them as exactly one
 * ProxySettings for an https URL.
 */
package com.obs.desktopclient.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obs.channels.desktop.http.ProxySettings;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ProxyUtilsTest {

    /**
     * System properties apply to the whole JVM, so they are cleared to keep the proxy out of other
     * tests.
     */
    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void detectsTheProxyTheJavaSettingsName() {
        System.setProperty("https.proxyHost", "proxy.example.test");
        System.setProperty("https.proxyPort", "3128");

        assertNotNull(ProxyUtils.getVolProxySelector());
        // getSystemProxySettings returns a raw List, hence the cast below.
        List detected = ProxyUtils.getSystemProxySettings("https://bank.example.test/desktopchannel");
        assertEquals(1, detected.size());
        ProxySettings proxy = (ProxySettings) detected.get(0);
        assertEquals("proxy.example.test", proxy.getProxyHost());
        assertEquals(3128, proxy.getProxyPort());
    }
}
