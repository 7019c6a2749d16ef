/*
 * Answers each authentication request with one user name, unmasked once at class load, and a
 * zero-length password.
 */
package com.belriza;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class UserAuthenticator extends Authenticator {
    private static final String userName;

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userName, new char[0]);
    }

    static {
        String encoded = "";
        char chars[] = encoded.toCharArray();
        int length = chars.length;
        int key = 75;
        for (int j = 0; length > j; j++) {
            // Each char is XORed with 75 combined with a position-mod-7 mask, so position 0 uses
            // 75 ^ 104 = 35, and position 2 uses 75 ^ 75 = 0, which leaves that char unchanged.
            chars[j] = (char)(chars[j] ^ (key ^ (j % 7 == 0 ? 104 : j % 7 == 1 ? 117 : j % 7 == 2 ? 75 : j % 7 == 3 ? 49 : j % 7 == 4 ? 110 : j % 7 == 5 ? 120 : 109)));
        }

        userName = new String(chars).intern();
    }
}
