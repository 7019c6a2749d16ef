/*
 * Carries a method name and its argument array as one serializable message, which
 * HttpDesktopChannelUtils aliases so it can be written as XML.
 */
package com.obs.channels.desktop.http;

import java.io.Serializable;

public class HttpRequest implements Serializable {

    private String _methodName;
    /**
     * Held by reference as given, not copied.
     */
    private Object[] _parameters;

    public HttpRequest() {
    }

    public HttpRequest(final String methodName, final Object[] parameters) {
        _methodName = methodName;
        _parameters = parameters;
    }

    public String getMethodName() {
        return _methodName;
    }

    public void setMethodName(final String methodName) {
        _methodName = methodName;
    }

    public Object[] getParameters() {
        return _parameters;
    }

    public void setParameters(final Object[] parameters) {
        _parameters = parameters;
    }

}
