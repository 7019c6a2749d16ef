/*
 * Stream parser that hands each input stream to Deserializer's static reading routine, together
 * with the read context of the Deserializer it wraps.
 */
package com.obs.desktopclient;

import java.io.IOException;
import java.io.InputStream;

class ResponseReader implements StreamParser {
   final Deserializer core;

   ResponseReader(Deserializer core) {
      this.core = core;
   }

   public Object read(InputStream stream) throws IOException, MessageCodeException {
      return Deserializer.access$1400(this.core, stream, this.core.getReadContext());
   }
}
