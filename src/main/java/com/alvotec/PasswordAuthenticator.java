/*
 * Answers password authentication requests with a user name that the static initialiser builds
 * once by XORing each character of a literal.
 */
package com.alvotec;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator that supplies a fixed user name with an empty password.
 *
 * @see Authenticator#setDefault(Authenticator)
 */
final class PasswordAuthenticator extends Authenticator {
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new empty password array is created on each call, so no two returned credentials share
        // one.
        return new PasswordAuthentication(username, new char[]{});
    }

    private static final String username;

    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with key ^ mask, where mask is picked from seven constants by
        // index modulo 7; index 3, for example, uses mask 16, and index 10 uses it again.
        int key = 62;
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 16;
                    break;
                case 4:
                    mask = 69;
                    break;
                case 5:
                    mask = 9;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        username = new String(chars).intern();
    }
}
