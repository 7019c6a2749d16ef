/*
 * Checked exception for desktop startup failures that can carry a fatal flag; only the boolean
 * constructor sets it, and every other constructor leaves isFatal false.
 */
package com.obs.desktopclient.core;

public class DesktopStartupException extends Exception {
    private boolean _isFatal;

    public DesktopStartupException() {
    }

    public DesktopStartupException(final String msg) {
        super(msg);
    }

    public DesktopStartupException(final boolean isFatal, final String msg) {
        super(msg);
        _isFatal = isFatal;
    }

    public DesktopStartupException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public DesktopStartupException(final Throwable cause) {
        super(cause);
    }

    public boolean isFatal() {
        return _isFatal;
    }
}
