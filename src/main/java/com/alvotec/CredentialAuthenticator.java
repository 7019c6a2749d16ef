/*
 * Answers password authentication requests with a user name that the static initialiser builds
 * once by XORing each character of a literal.
 */
package com.alvotec;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator that supplies a fixed user name with an empty password.
 */
final class CredentialAuthenticator extends Authenticator {
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new empty char array is made on each request, so no two returned credentials share a
        // password array.
        return new PasswordAuthentication(username, new char[]{});
    }

    private static final String username;

    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with key ^ mask, where mask is picked from seven constants by
        // index modulo 7; for example, index 8 gives 8 % 7 = 1 and so uses mask 114.
        int key = 106;
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 109;
                    break;
                case 4:
                    mask = 97;
                    break;
                case 5:
                    mask = 25;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        username = new String(chars).intern();
    }
}
