package com.obs.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SerializationUtils {
    private static final Logger LOG = new Logger(SerializationUtils.class
            .getName());

    private static final AtomicLong threadCounter = new AtomicLong(0);
    private static final ExecutorService workerExecutor = Executors.newCachedThreadPool(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SerializationUtilsWorker-"
                    + threadCounter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Serialize an object to a byte array.
     *
     * @param s object to be serialized.
     * @return a byte array.
     * @throws java.io.IOException I/O error
     */
    public static byte[] writeObject(Serializable s) throws IOException {
        byte ret[] = null;
        if (s != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(s);
            oos.flush();
            ret = baos.toByteArray();
        }

        return ret;
    }

    /**
     * Serialize an object to an OutputStream.
     *
     * @param s object to be serialized.
     * @param os OutputStream to be modified.
     * @throws java.io.IOException I/O error
     */
    public static void writeObject(Serializable s, OutputStream os) throws IOException {
        if (s != null) {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(s);
            oos.flush();
        }
    }

    /**
     * Deserialize an object from a byte array.
     *
     * @param data byte array
     * @return deserialized object
     * @throws java.io.IOException I/O Error
     * @throws ClassNotFoundException Object serialized is unknown to VM
     * @see #readObject(InputStream)
     */
    public static Serializable readObject(byte[] data) throws IOException,
            ClassNotFoundException {
        Serializable s = null;
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            s = (Serializable) ois.readObject();
        }
        return s;
    }

    /**
     * Deserialize an object from an input stream.
     *
     * @param is an InputStream
     * @return returns an object
     * @throws IOException I/O Error
     * @throws ClassNotFoundException Object serialized is unknown to VM
     */
    public static Serializable readObject(InputStream is) throws IOException,
            ClassNotFoundException {
        Serializable s = null;
        if (is != null) {
            ObjectInputStream ois = new ObjectInputStream(is);
            s = (Serializable) ois.readObject();
        }
        return s;
    }

    /**
     * Clones an object using serialization.
     *
     * @param <T> the type of the object to be cloned, must be Serializable
     * @param obj object to be cloned.
     * @return the clone object
     * @throws IOException any IOException encountered during the clone
     */
    public static <T extends Serializable> T clone(final T obj)
            throws IOException {
        return clone(obj, new ImmutableChecker() {

            @Override
            public boolean isImmutable(Object o) {
                return false;
            }

        });
    }

    /**
     * Clones an object using serialization.
     *
     * Objects that the ImmutableChecker reports as immutable are not copied;
     * the clone references the same instances as the original. Class
     * descriptors are shared between the writing and reading side as well.
     *
     * @param <T> The object type and return type
     * @param obj the object
     * @param checker the checker
     * @return the object clone
     * @throws IOException on any error
     */
    public static <T extends Serializable> T clone(final T obj, final ImmutableChecker checker)
            throws IOException {
        if (obj == null) {
            return null;
        }
        final PipedInputStream pipeIn = new PipedInputStream(4096);
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean connected = new AtomicBoolean(false);
        final ConcurrentHashMap<Long, Object> idToImmutable = new ConcurrentHashMap<Long, Object>();
        final AtomicReference<Throwable> workerError = new AtomicReference<Throwable>();

        Future<Object> f = workerExecutor.submit(new Callable<Object>() {

            public Object call() throws Exception {
                PipedOutputStream pipeOut = null;

                try {
                    try {
                        pipeOut = new PipedOutputStream(pipeIn);
                        connected.set(true);
                    } finally {
                        latch.countDown();
                    }

                    ObjectOutputStream out = new ObjectOutputStream(pipeOut) {

                        private long idCounter = Long.MIN_VALUE;
                        private IdentityHashMap<Object, ImmutableId> immutableToId = new IdentityHashMap<Object, ImmutableId>();

                        {
                            enableReplaceObject(true);
                        }

                        protected Object replaceObject(Object o) throws IOException {
                            if (o != null && checker.isImmutable(o)) {
                                ImmutableId id = immutableToId.get(o);
                                if (id == null) {
                                    id = new ImmutableId(idCounter++);
                                    immutableToId.put(o, id);
                                    idToImmutable.put(id.id, o);
                                }
                                o = id;
                            }
                            return super.replaceObject(o);
                        }

                        protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
                            if (desc == null) {
                                throw new IOException("received null ObjectStreamClass");
                            } else {
                                ImmutableId id = immutableToId.get(desc);

                                if (id == null) {
                                    id = new ImmutableId(idCounter++);
                                    immutableToId.put(desc, id);
                                    idToImmutable.put(id.id, desc);
                                }
                                writeLong(id.id);
                            }
                        }
                    };

                    out.writeObject(obj);
                    out.flush();
                    out.close();

                } catch (Throwable t) {
                    LOG.error("error on clone output thread", t);
                    workerError.set(t);
                    throw new IOException(t);
                } finally {
                    try {
                        if (pipeOut != null) pipeOut.close();
                    } catch (Throwable t) {
                    }
                }

                return null;
            }
        });

        Object ret = null;

        try {
            latch.await();

            if (connected.get()) {
                ObjectInputStream in = new ObjectInputStream(pipeIn) {

                    {
                        enableResolveObject(true);
                    }

                    protected Object resolveObject(Object o) throws IOException {
                        if (o instanceof ImmutableId) {
                            o = idToImmutable.get(((ImmutableId) o).id);
                            if (o == null)
                                throw new IOException("could not find immutable object in idToImmutable! id=" +
                                        ((ImmutableId) o).id);
                        }
                        return super.resolveObject(o);
                    }

                    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                        long id = readLong();
                        ObjectStreamClass cls = (ObjectStreamClass) idToImmutable.get(id);
                        if (cls == null)
                            throw new IOException("could not find ObjectStreamClass in idToImmutable! id=" + id);
                        return cls;
                    }

                };
                ret = in.readObject();
                in.close();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } catch (IOException e) {
            Throwable t = workerError.get();
            throw t != null ? new IOException(t) : e;
        } finally {
            try {
                if (pipeIn != null) pipeIn.close();
            } catch (Throwable t) {
            }
        }

        try {
            f.get();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }

        if (!connected.get())
            throw new IOException("Never connected!");

        return (T) ret;
    }

    private SerializationUtils() {
    }

    private static final class ImmutableId implements Serializable {
        private final long id;

        private ImmutableId(long id) {
            this.id = id;
        }
    }

    /**
     * This is used to determine if an object being cloned is immutable or not.
     */
    public interface ImmutableChecker {
        boolean isImmutable(Object o);
    }
}
