/*
 * Contract for reading one parsed object from an InputStream, failing with IOException or
 * MessageCodeException.
 */
package com.obs.desktopclient;

import java.io.IOException;
import java.io.InputStream;

interface StreamParser
{
    Object read(InputStream inputStream) throws IOException, MessageCodeException;
}
