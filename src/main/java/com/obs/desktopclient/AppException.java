/*
 * Holds an optional message and an optional cause for the ErrorSource interface. Both can be
 * replaced later through the setters. Since it implements an interface rather than extending
 * Throwable, it is a value object and cannot be thrown. getMessage and getCause return the stored
 * fields as they are, so each is null unless a constructor or setter supplied it. The default
 * texts come from a static table that the static block fills, and that block runs before
 * DEFAULT_MESSAGE copies its entry.
 */
package com.obs.desktopclient;

public class AppException implements ErrorSource {
    /**
     * Slot 0 backs DEFAULT_MESSAGE and slot 1 is what getDefaultMessage returns.
     */
    private static final String[] strings = new String[2];

    static {
        decodeInto(strings, 0, "", 5, 109);
    }

    /** Unpacks length-prefixed, XOR-masked chunks into the table and returns the next free index. */
    private static int decodeInto(String[] table, int index, String packed, int firstLength, int key) {
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ maskAt(k)));
            }
            table[index++] = new String(chars).intern();
            if ((pos += chunkLength) < packed.length()) {
                chunkLength = packed.charAt(pos);
            } else {
                return index;
            }
        }
    }

    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 71;
            case 1:
                return 111;
            case 2:
                return 123;
            case 3:
                return 120;
            case 4:
                return 17;
            case 5:
                return 70;
            default:
                return 67;
        }
    }

    /**
     * Static initializers run in textual order, so this field reads slot 0 only after the static
     * block above has filled the table.
     */
    public static final String DEFAULT_MESSAGE = strings[0];

    /**
     * Null when the no-argument or cause-only constructor is used and setMessage has not been
     * called.
     */
    private String message;
    private Throwable cause;

    public AppException() {
    }

    public AppException(String m) {
        message = m;
    }

    public AppException(Throwable c) {
        cause = c;
    }

    public AppException(String m, Throwable c) {
        message = m;
        cause = c;
    }

    @Override
    public String getDefaultMessage() {
        // Returns slot 1 of the table, a different entry from DEFAULT_MESSAGE, which is slot 0.
        return strings[1];
    }

    /**
     * @see com.obs.desktopclient.ErrorSource#getMessage()
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
