package com.obs.desktopclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p><code> StreamDeserializer</code> is a stream reader for deserialized objects</p>
 *
 */
class StreamDeserializer implements StreamReader {
  /**
   * <code>owner</code> is the main deserializer
   */
  final Deserializer owner;

  /**
   * Constructs <code>StreamDeserializer</code>
   *
   * @param owner is the main deserializer
   */
  StreamDeserializer(final Deserializer owner) {
    this.owner = owner;
  }

  public Object read(final InputStream in) throws IOException,
      MessageCodeException {
    return Deserializer.access$1400(this.owner, in, this.owner.getFormat());
  }
}
