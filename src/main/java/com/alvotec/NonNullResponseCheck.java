/*
 * Returns true whenever a connection object is supplied, without opening or reading from it.
 */
package com.alvotec;

import java.net.HttpURLConnection;

final class NonNullResponseCheck implements ResponseChecker<Boolean> {
    public Boolean check(HttpURLConnection conn) throws Exception {
        return conn != null;
    }
}
