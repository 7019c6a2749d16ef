/*
 * Stream parser that hands the input stream to Deserializer.deserialize, together with the wrapped
 * deserializer and that deserializer's own context.
 */
package com.obs.desktopclient;

import java.io.IOException;
import java.io.InputStream;

class ObjectStreamReader implements StreamParser {

	final Deserializer reader;
	
	ObjectStreamReader(Deserializer reader) {
		this.reader = reader;
	}
	
	public Object read(InputStream is) throws IOException, MessageCodeException {
		return Deserializer.deserialize(this.reader, is, this.reader.getContext());
	}

}
