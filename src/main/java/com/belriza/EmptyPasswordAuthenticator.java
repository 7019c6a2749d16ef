/*
 * Supplies credentials whenever this Authenticator is consulted: a user name unmasked once in the
 * static initializer, and an empty password.
 */
package com.belriza;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class EmptyPasswordAuthenticator extends Authenticator {
    private static final String userName;

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userName, new char[0]);
    }

    static {
        String encoded = "";
        char chars[] = encoded.toCharArray();
        int length = chars.length;
        int key = 101;
        for (int j = 0; length > j; j++) {
            // Each char is XORed with the key combined with a mask picked by position mod 7, so
            // position 0 uses 101 ^ 125 = 24.
            chars[j] = (char)(chars[j] ^ (key ^ (j % 7 == 0 ? 125 : j % 7 == 1 ? 119 : j % 7 == 2 ? 9 : j % 7 == 3 ? 34 : j % 7 == 4 ? 127 : j % 7 == 5 ? 114 : 30)));
        }

        userName = new String(chars).intern();
    }
}
