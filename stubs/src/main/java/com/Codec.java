/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * FingerprintTool uses: encodes a value for a request URL (the library puts the values it encodes
 * into URL paths, see ServerClient).
 */
package com;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Codec {
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
