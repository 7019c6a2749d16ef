/*
 * Delivers events to listeners keyed by event type, without blocking the publisher. publishEvent
 * hands each event to a single-threaded executor, so events are handled one at a time in
 * submission order. Registration and lookup both lock the map itself. Each per-type list is
 * copy-on-write, so dispatch iterates without holding that lock.
 */
package com.obs.desktopclient.core.event;

import com.obs.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EventQueue {
    private static Logger LOG = new Logger(EventQueue.class.getName());

    /**
     * A list is created on the first registration for a type and stays in the map even after it
     * becomes empty.
     */
    private final Map<String, CopyOnWriteArrayList<EventListener>> _eventTypeToListenersCollection = new HashMap<String, CopyOnWriteArrayList<EventListener>>();
    private final ExecutorService dispatchThread;

    public EventQueue() {
        this.dispatchThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "QueueProcessor");
            }
        });
    }

    /**
     * Returns at once and listeners run later on the dispatch thread, so setters called on the
     * event afterwards may or may not be seen by them.
     */
    public void publishEvent(Event event) {
        this.dispatchThread.submit(new DispatchRunnable(event));
    }

    public void addEventListener(String eventType, EventListener listener) {
        synchronized (this._eventTypeToListenersCollection) {
            CopyOnWriteArrayList<EventListener> listeners = this._eventTypeToListenersCollection
                    .get(eventType);
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<EventListener>();
                this._eventTypeToListenersCollection.put(eventType, listeners);
            }
            // Registering the same listener twice makes it receive each event twice.
            listeners.add(listener);
        }
    }

    public void removeEventListener(String eventType, EventListener listener) {
        synchronized (this._eventTypeToListenersCollection) {
            CopyOnWriteArrayList<EventListener> listeners = this._eventTypeToListenersCollection
                    .get(eventType);
            if (listeners != null) {
                // A dispatch already iterating works on a snapshot, so a listener just removed can
                // still receive that event.
                listeners.remove(listener);
            }
        }
    }

    // Delivers one event to every listener registered for its type, on the dispatch thread.
    private final class DispatchRunnable implements Runnable {
        private final Event event;

        private DispatchRunnable(Event event) {
            this.event = event;
        }

        public void run() {
            // An exception from one listener ends delivery of this event to the rest, but it is
            // caught and logged so the worker thread goes on with later events.
            try {
                CopyOnWriteArrayList<EventListener> listeners = null;
                synchronized (EventQueue.this._eventTypeToListenersCollection) {
                    listeners = (CopyOnWriteArrayList) EventQueue.this._eventTypeToListenersCollection
                            .get(this.event.getEventType());
                }
                if (listeners != null) {
                    // The copy-on-write iterator walks a snapshot, so handleEvent may add or
                    // remove listeners without a ConcurrentModificationException.
                    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                        EventListener listener = (EventListener) i.next();

                        listener.handleEvent(this.event);
                    }
                }
            } catch (Throwable t) {
                EventQueue.LOG.error("handleEvent() threw an error", t);
            }
        }
    }
}
