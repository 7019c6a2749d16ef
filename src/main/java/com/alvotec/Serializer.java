/*
 * Offers Java serialization to and from byte arrays and streams, and a deep copy that serializes
 * and deserializes at the same time. For a copy, the caller's thread submits a SerializeTask to
 * the shared thread pool, handing it the pipe, an ok flag, a latch, the immutability checker and
 * an id map. It then waits on the latch and, if ok is set, reads the copy back through a
 * ResolvingObjectInputStream that shares the same id map. The task's result is collected only
 * after the pipe is closed, so a failure in either half surfaces as an IOException.
 */
package com.alvotec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provide serialization services.
 */
public final class Serializer {

    /** Message of the exception thrown when a copy fails. */
    private static final String failureMessage = unscramble("");
	final static Logger2 log = new Logger2(Serializer.class.getName());
    final static AtomicLong counter = new AtomicLong(0);
    /**
     * One pool is shared by every deepCopy call, and each copy submits exactly one task to it.
     */
    private final static ExecutorService executor = Executors.newCachedThreadPool(new DaemonThreadFactory());

	/**
	 * Returns null for null input; otherwise the whole object graph is buffered in memory, and the
	 * flush is needed before toByteArray so no block data stays inside the ObjectOutputStream.
	 */
	public static byte[] serialize(final Serializable s) throws IOException {
		if(s==null)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(s);
			oos.flush();
			byte[] buf = baos.toByteArray();
			return buf;
		} catch (IOException e) {
			e = passThrough(e);
			throw e;
		}
	}

    /**
     * A null object writes nothing, not even the stream header; the stream is flushed but never
     * closed, so the caller keeps ownership of out.
     */
    public static void serialize(final Serializable s, final OutputStream out) throws IOException {
        if(s != null) {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(s);
            oos.flush();
        }
    }

	/**
	 * Deserializes an object from the given bytes. Returns null for null input.
	 */
	public static Serializable deserialize(final byte[] buf) throws IOException, ClassNotFoundException {
		Serializable s = null;
		if(buf!=null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bais);
			s = (Serializable) ois.readObject();
		}
		return s;
	}

    /**
     * Deserializes an object from the given stream. Will not close input stream
     */
    public static Serializable deserialize(final InputStream in) throws IOException, ClassNotFoundException {
        Serializable s = null;
        if(in !=null) {
            ObjectInputStream ois = new ObjectInputStream(in);
            s = (Serializable) ois.readObject();
        }
        return s;
    }

	/** Serial copy using a {@link NeverImmutableChecker}. */
	public static <T extends Serializable> T deepCopy(final T t) throws IOException {
		return deepCopy(t, new NeverImmutableChecker());
	}

	/**
	 * Serial copy. Serialization runs on a background task that writes into a pipe, while this thread reads the
	 * copy back from it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T deepCopy(final T t, final ImmutabilityChecker immutabilityChecker) throws IOException {
		if (t == null) {
			return null;
		} else {
            // The pipe holds 4096 bytes and a writer blocks when it is full, so reading must
            // happen on this thread while the task writes.
            final PipedInputStream deserializationInput = new PipedInputStream(1024 * 4);
			final CountDownLatch deserializationDone = new CountDownLatch(1);
			final AtomicBoolean ok = new AtomicBoolean(false);
			final ConcurrentHashMap idToImmutable = new ConcurrentHashMap();
			final Future f = executor.submit(new SerializeTask(deserializationInput, ok, deserializationDone, immutabilityChecker, idToImmutable, t));
			T copy = null;
			try {
				// Blocks until the latch handed to the task is counted down; when ok is still
				// false afterwards, nothing is read from the pipe.
				deserializationDone.await();
				if (ok.get()) {
					// deserialize
					final ObjectInputStream ois = new ResolvingObjectInputStream(deserializationInput, idToImmutable);
					copy = (T) ois.readObject();
					ois.close();
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				try {
					// Closing the read end lets a task write still pending on the pipe fail
					// instead of waiting for a reader that will never come.
					if(deserializationInput!=null) deserializationInput.close();
				} catch(final Throwable e2) {}
			}

			try {
				// Waits for the task to end; a failure inside it is rethrown below with the
				// ExecutionException wrapper removed.
				f.get();
			} catch (InterruptedException e) {
				throw new IOException(e);
			} catch (ExecutionException e) {
				throw new IOException(e.getCause());
			}

			// Covers a task that finished without throwing but never set ok.
			if (!ok.get())
				throw new IOException(failureMessage);
			return copy;
		}
	}

	private Serializer() {
	}

	private static String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each char is XORed with 117 ^ keyAt(i), so applying this twice gives back the input.
			chars[i] = (char) (chars[i] ^ (117 ^ keyAt(i)));
		}
		return new String(chars).intern();
	}

	private static int keyAt(int i) {
		// The seven values repeat, so index 8 uses the same value as index 1, since 8 % 7 = 1.
		switch (i % 7) {
			case 0:
				return 45;
			case 1:
				return 43;
			case 2:
				return 61;
			case 3:
				return 56;
			case 4:
				return 34;
			case 5:
				return 60;
			default:
				return 41;
		}
	}

	private static IOException passThrough(IOException e) {
		return e;
	}
}
