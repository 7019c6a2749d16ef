/*
 * Lets callers turn an HTTP connection into a typed result; implementations may throw any
 * exception.
 */
package com.alvotec;

import java.net.HttpURLConnection;

interface ResponseChecker<T> {
    T check(HttpURLConnection conn) throws Exception;
}
