/*
 * Reads an object stream whose class descriptors are written as long ids, and whose ObjectHandle
 * placeholders stand for objects, looking both up in a map shared with the writing side.
 * ObjectCopier.deepCopyWith reads its pipe through this class, so every id appearing in the stream
 * must already be in the map. A missing id fails with an IOException naming that id.
 */
package com.belriza;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.concurrent.ConcurrentHashMap;

final class ResolvingObjectInputStream extends ObjectInputStream {
  /**
   * Index 0 prefixes missing-object errors, index 1 missing-descriptor errors.
   */
  private static final String[] errorMessages;

  static {
    final String[] decoded = new String[2];
    int count = 0;
    final String source = "";
    final int sourceLength = "".length();
    char partLength = '5';
    int index = -1;
    // Each encoded part after the first is preceded by a character holding its length.
    while (true) {
      index++;
      final char[] chars = source.substring(index, index + partLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        final int mask;
        switch (i % 7) {
          case 0:
            mask = 2;
            break;
          case 1:
            mask = 44;
            break;
          case 2:
            mask = 96;
            break;
          case 3:
            mask = 49;
            break;
          case 4:
            mask = 77;
            break;
          case 5:
            mask = 41;
            break;
          default:
            mask = 2;
            break;
        }
        chars[i] = (char) (chars[i] ^ (101 ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((index += partLength) >= sourceLength)
        break;
      partLength = source.charAt(index);
    }
    errorMessages = decoded;
  }

  /**
   * Holds both handle ids and descriptor ids, keyed as boxed values.
   */
  final ConcurrentHashMap idToImmutable;

  ResolvingObjectInputStream(final InputStream in, final ConcurrentHashMap idToImmutable)
      throws IOException {
    super(in);
    this.idToImmutable = idToImmutable;
    // Without this, ObjectInputStream never calls resolveObject.
    enableResolveObject(true);
  }

  @Override
  protected Object resolveObject(Object object) throws IOException {
    if (object instanceof ObjectHandle) {
      final Object id = ObjectHandle.getId((ObjectHandle) object);
      object = idToImmutable.get(id);
      if (object == null) {
        try {
          throw new IOException(new StringBuilder().append(errorMessages[0])
              .append(id).toString());
        } catch (IOException e) {
          throw passThrough(e);
        }
      }
    }
    return super.resolveObject(object);
  }

  @Override
  protected ObjectStreamClass readClassDescriptor()
      throws IOException, ClassNotFoundException {
    // The id is boxed to Long for the lookup, so descriptors must be stored under Long keys to be
    // found.
    final long id = readLong();
    final ObjectStreamClass descriptor = (ObjectStreamClass) idToImmutable
        .get(id);
    if (descriptor == null) {
      try {
        throw new IOException(new StringBuilder().append(errorMessages[1])
            .append(id).toString());
      } catch (IOException e) {
        throw passThrough(e);
      }
    }
    return descriptor;
  }

  /**
   * Returns its argument unchanged for rethrowing.
   */
  private static IOException passThrough(IOException e) {
    return e;
  }
}
