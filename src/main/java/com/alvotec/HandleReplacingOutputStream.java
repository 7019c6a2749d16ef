/*
 * Serializes objects while swapping each object the outer ImmutabilityChecker accepts, and each
 * class descriptor, for a SerialLong handle. It records every handle-to-object pair in the shared
 * outer.idToImmutable map so a reader can resolve them.
 */
package com.alvotec;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.IdentityHashMap;

class HandleReplacingOutputStream extends ObjectOutputStream {
    private long nextHandle = Long.MIN_VALUE;

    /**
     * Identity-keyed: repeats of one object reuse its handle, while equal but distinct objects get
     * new ones.
     */
    private IdentityHashMap<Object, SerialLong> handles = new IdentityHashMap<Object, SerialLong>();

    final ServiceCore outer;

    HandleReplacingOutputStream(final ServiceCore callable, final OutputStream out) throws IOException {
        super(out);
        outer = callable;
        // Without this, ObjectOutputStream never calls replaceObject.
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj != null && outer.checker.isImmutable(obj)) {
            SerialLong l = handles.get(obj);
            if (l == null) {
                l = new SerialLong(nextHandle++);
                handles.put(obj, l);
                outer.idToImmutable.put(l.getValue(), obj);
            }
            obj = l;
        }
        return super.replaceObject(obj);
    }

    @Override
    protected void writeClassDescriptor(final ObjectStreamClass desc) throws IOException {
        if (desc != null) {
            SerialLong l = handles.get(desc);
            if (l == null) {
                l = new SerialLong(nextHandle++);
                handles.put(desc, l);
                outer.idToImmutable.put(l.getValue(), desc);
            }
            // Only the handle is written in place of the descriptor, so the reading side must look
            // it up in idToImmutable.
            writeLong(l.getValue());
        } else {
            throw new IOException(errorMessage);
        }
    }

    private static final String errorMessage = ("").intern();
}
