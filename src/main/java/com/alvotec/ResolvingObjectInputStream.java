package com.alvotec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object input stream that resolves class descriptors and placeholder objects through the shared
 * {@link #idToImmutable} map filled by the {@link Serializer} copy task.
 */
final class ResolvingObjectInputStream extends ObjectInputStream {
    final ConcurrentHashMap idToImmutable;

	private static final String[] messages;

	static {
		String[] decoded = new String[2];
		unpack("", 54, 106, decoded, 0);
		messages = decoded;
	}

    ResolvingObjectInputStream(final InputStream stream, final ConcurrentHashMap idToImmutable) throws IOException {
        super(stream);
        this.idToImmutable = idToImmutable;
        enableResolveObject(true);
    }

    @Override protected Object resolveObject(Object o) throws IOException {
        /* replace placeholders with the original instances */
        if (o instanceof SerialLong) {
            final long id = SerialLong.getValue((SerialLong) o);
            o = idToImmutable.get(id);
            try {
                if (o == null) {
                    throw new IOException(messages[1]
                            + id);
                }
            } catch (IOException e1) {
                e1 = passThrough(e1);
                throw e1;
            }
        }
        return super.resolveObject(o);
    }

    @Override protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        /* each class descriptor is preceded by its id in the shared map */
        final long id = readLong();
        final ObjectStreamClass osc = (ObjectStreamClass) idToImmutable.get(id);
        try {
            if (osc == null) {
                throw new IOException(messages[0] + id);
            }
        } catch (IOException e) {
            e = passThrough(e);
            throw e;
        }
        return osc;
    }

	/**
	 * Splits length-prefixed packed text into pieces, unscrambles each piece and stores it.
	 *
	 * @return the next free index in {@code out}
	 */
	private static int unpack(String packed, int firstLength, int seed, String[] out, int index) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ (seed ^ keyAt(j)));
			}
			out[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int j) {
		switch (j % 7) {
			case 0:
				return 3;
			case 1:
				return 71;
			case 2:
				return 120;
			case 3:
				return 88;
			case 4:
				return 47;
			case 5:
				return 53;
			default:
				return 44;
		}
	}

	private static IOException passThrough(IOException e) {
		return e;
	}
}
