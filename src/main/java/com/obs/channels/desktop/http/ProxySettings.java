/*
 * Holds the user's connection choice as plain fields. Two flags pick the route, and the three
 * should methods turn them into exactly one of direct, system proxies or manual proxy for any
 * combination. Host, port and the authentication fields are read alongside when a manual proxy is
 * chosen.
 */
package com.obs.channels.desktop.http;

import java.io.Serializable;

/**
 * How the channel reaches the server: directly, through a proxy found in the operating system's
 * settings, or through a manually entered proxy with optional authentication.
 */
public class ProxySettings implements Serializable {

    private boolean _proxyEnabled;
    /**
     * Has no getter; only shouldLoadSystemProxies and shouldLoadManualProxies read it, and it has
     * no effect while the proxy is disabled.
     */
    private boolean _system;
    private String _proxyHost;
    private int _proxyPort;
    /**
     * Independent of the username and credentials, so turning it off keeps them stored.
     */
    private boolean _proxyAuthenticationEnabled;
    private String _proxyUsername;
    private String _proxyCredentials;

    public boolean isProxyEnabled() {
        return _proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        _proxyEnabled = proxyEnabled;
    }

    public void setSystem(boolean system) {
        _system = system;
    }

    public String getProxyHost() {
        return _proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        _proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return _proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        _proxyPort = proxyPort;
    }

    public boolean isProxyAuthenticationEnabled() {
        return _proxyAuthenticationEnabled;
    }

    public void setProxyAuthenticationEnabled(boolean proxyAuthenticationEnabled) {
        _proxyAuthenticationEnabled = proxyAuthenticationEnabled;
    }

    public String getProxyUsername() {
        return _proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        _proxyUsername = proxyUsername;
    }

    /**
     * The proxy password; empty when none is stored.
     */
    public String getProxyCredentials() {
        return _proxyCredentials == null ? "" : _proxyCredentials;
    }

    public void setProxyCredentials(String proxyCredentials) {
        _proxyCredentials = proxyCredentials;
    }

    /**
     * A disabled proxy means direct whatever _system holds; enabled with _system false selects
     * only manual proxies.
     */
    public boolean shouldUseDirectConnection() {
        return !_proxyEnabled;
    }

    public boolean shouldLoadSystemProxies() {
        return _proxyEnabled && _system;
    }

    public boolean shouldLoadManualProxies() {
        return _proxyEnabled && !_system;
    }

    /**
     * Leaves out the credentials, since the text goes to the log.
     */
    @Override
    public String toString() {
        return "ProxySettings{enabled=" + _proxyEnabled + ", system=" + _system + ", host=" + _proxyHost + ", port=" + _proxyPort
                + ", authentication=" + _proxyAuthenticationEnabled + ", username=" + _proxyUsername + "}";
    }
}
