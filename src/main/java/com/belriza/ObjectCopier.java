package com.belriza;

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
 * Provides serialization utilities.
 */
public final class ObjectCopier {
  static final LogWrapper log;
  static final AtomicLong counter;
  private static final ExecutorService executor;
  private static final String copyFailedMessage;

  static {
    final char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int mask;
      switch (i % 7) {
        case 0:
          mask = 63;
          break;
        case 1:
          mask = 81;
          break;
        case 2:
          mask = 64;
          break;
        case 3:
          mask = 26;
          break;
        case 4:
          mask = 100;
          break;
        case 5:
          mask = 98;
          break;
        default:
          mask = 19;
          break;
      }
      chars[i] = (char) (chars[i] ^ (37 ^ mask));
    }
    copyFailedMessage = new String(chars).intern();
    log = new LogWrapper(ObjectCopier.class.getName());
    counter = new AtomicLong(0L);
    executor = Executors.newCachedThreadPool(new DaemonThreadFactory());
  }

  private ObjectCopier() {
  }

  /**
   * Serializes the given object to a byte array.
   *
   * @param object an object to be serialized.
   * @return the serialized bytes, or null if the object is null.
   * @throws IOException
   */
  public static byte[] toBytes(final Serializable object) throws IOException {
    if (object == null)
      return null;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(object);
    oos.flush();
    return out.toByteArray();
  }

  /**
   * Serializes the given object into the given output stream; does nothing
   * if the object is null.
   *
   * @throws IOException
   */
  public static void writeTo(final Serializable object, final OutputStream os)
      throws IOException {
    if (object != null) {
      final ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(object);
      oos.flush();
    }
  }

  /**
   * Converts a byte array to an object.
   *
   * @param data serialized bytes.
   *
   * @return the object, or null if data is null.
   *
   * @throws IOException Failed serialization process.
   * @throws ClassNotFoundException Class of serialized object not found.
   */
  public static Serializable fromBytes(final byte[] data)
      throws IOException, ClassNotFoundException {
    Serializable retVal = null;
    if (data != null) {
      final ByteArrayInputStream is = new ByteArrayInputStream(data);
      final ObjectInputStream ois = new ObjectInputStream(is);
      retVal = (Serializable) ois.readObject();
    }
    return retVal;
  }

  /**
   * Reads an object from the input stream.
   *
   * @param is stream holding a serialized object.
   *
   * @return the object, or null if the stream is null.
   *
   * @throws IOException Failed serialization process.
   * @throws ClassNotFoundException Class of serialized object not found.
   */
  public static Serializable readFrom(final InputStream is)
      throws IOException, ClassNotFoundException {
    Serializable retVal = null;
    if (is != null) {
      final ObjectInputStream ois = new ObjectInputStream(is);
      retVal = (Serializable) ois.readObject();
    }
    return retVal;
  }

  public static <T extends Serializable> T deepCopy(final T object)
      throws IOException {
    return deepCopyWith(object, new DefaultCopyFilter());
  }

  /**
   * Deep copies the object by serializing it on the executor and reading the
   * result back from a pipe.
   *
   * @param <T> Type of object to copy.
   * @param object Object to copy.
   * @param filter Filter passed to the serialization task.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Serializable> T deepCopyWith(final T object,
      final CopyFilter filter) throws IOException {
    if (object == null)
      return null;
    final PipedInputStream is = new PipedInputStream(4096);
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicBoolean success = new AtomicBoolean(false);
    final ConcurrentHashMap map = new ConcurrentHashMap();
    final Future<?> f = executor
        .submit(new SerializeTask(is, success, latch, filter, map, object));
    Object retVal = null;
    try {
      latch.await();
      if (success.get()) {
        final ObjectInputStream in = new ResolvingObjectInputStream(is, map);
        retVal = in.readObject();
        in.close();
      }
    } catch (final InterruptedException e) {
      throw new IOException(e);
    } catch (final ClassNotFoundException notFound) {
      throw new IOException(notFound);
    } finally {
      try {
        if (is != null)
          is.close();
      } catch (final Throwable e) {
      }
    }
    try {
      f.get();
    } catch (final InterruptedException e) {
      throw new IOException(e);
    } catch (final ExecutionException e) {
      throw new IOException(e.getCause());
    }
    if (!success.get()) {
      throw new IOException(copyFailedMessage);
    }
    return (T) retVal;
  }
}
