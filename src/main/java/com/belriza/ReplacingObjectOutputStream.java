/*
 * Serializes an object graph and replaces each object the task's filter accepts, and each class
 * descriptor, with a numeric id. The real instance is stored in the task's idToImmutable map under
 * that id. Objects and descriptors share one counter starting at Long.MIN_VALUE, so the first new
 * entry gets -2^63 and the next gets -2^63 + 1. An IdentityHashMap lets the same instance reuse
 * its id.
 */
package com.belriza;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.IdentityHashMap;

class ReplacingObjectOutputStream extends ObjectOutputStream {
    private static final String nullMessage;
    final SerializeTask task;
    private long nextId = Long.MIN_VALUE;
    /**
     * Compares keys by identity, not equals, so two equal but distinct objects get separate ids.
     */
    private IdentityHashMap<Object, ObjectHandle> idMap =
            new IdentityHashMap<Object, ObjectHandle>();

    static {
        // Decodes the message used for a missing class descriptor.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 72;
                    break;
                case 4:
                    key = 6;
                    break;
                case 5:
                    key = 114;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (56 ^ key));
        }
        nullMessage = new String(chars).intern();
    }

    ReplacingObjectOutputStream(final SerializeTask task, final OutputStream out) throws IOException {
        super(out);
        this.task = task;
        // Without this call ObjectOutputStream never invokes replaceObject.
        enableReplaceObject(true);
    }
    @Override protected Object replaceObject(Object object) throws IOException {
        ObjectHandle handle;
        // Null and rejected objects pass through unchanged.
        if (object != null && task.checker.accept(object)) {
            // Accepted objects are written as id handles and remembered by id.
            handle = idMap.get(object);
            if (handle == null) {
                handle = new ObjectHandle(nextId++);
                idMap.put(object, handle);
                task.idToImmutable.put(handle.getId(), object);
            }
            object = handle;
        }
        return super.replaceObject(object);
    }
    @Override protected void writeClassDescriptor(final ObjectStreamClass objectStreamClass)
            throws IOException {
        // Class descriptors are written as id handles and remembered by id.
        ObjectHandle handle;
        if (objectStreamClass != null) {
            handle = idMap.get(objectStreamClass);
            if (handle == null) {
                handle = new ObjectHandle(nextId++);
                idMap.put(objectStreamClass, handle);
                task.idToImmutable.put(handle.getId(), objectStreamClass);
            }
            // Only the 8-byte id is written in place of the descriptor's name and fields.
            writeLong(handle.getId());
            return;
        }
        // A null descriptor fails the write with an IOException.
        throw new IOException(nullMessage);
    }
}
