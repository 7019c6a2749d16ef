/*
 * Adapts a Deserializer to StreamParser: read passes the stream, plus the deserializer's encoding
 * fetched on each call, to Deserializer.access$1400.
 */
package com.obs.desktopclient;

import java.io.IOException;
import java.io.InputStream;

class ResponseParser implements StreamParser {

	final Deserializer owner;

	ResponseParser(Deserializer deserializer) {
		owner = deserializer;

	}

	public Object read(InputStream stream) throws IOException, MessageCodeException {
		return Deserializer.access$1400(owner, stream, owner.getEncoding());
	}
}
