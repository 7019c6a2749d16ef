package com.obs.desktopclient;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * <p>
 * <code>EventDispatchTask</code> delivers an event to the listeners
 * registered for its key
 * 
 */
final class EventDispatchTask implements Runnable {

    /**
     * <code>registry</code> is the source of this dispatch task
     */
    final EventBus registry;

    /**
     * <code>event</code> is the event being dispatched
     */
    private final ErrorSource event;
    private static final String logTag;
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 112;
                    break;
                case 4:
                    key = 78;
                    break;
                case 5:
                    key = 37;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] ^= 123 ^ key;
        }
        logTag = new String(chars).intern();
    }
    /**
     * Constructs <code>EventDispatchTask</code>
     * 
     * @param event
     *            is the main task to be dispatched
     * @param registry
     *            is the main registry
     */
    private EventDispatchTask(final EventBus registry, final ErrorSource event) {
        this.registry = registry;
        this.event = event;
    }

    /**
     * @see Runnable#run()
     */
    public void run() {
        try {
            CopyOnWriteArrayList<EventListener> list;
            synchronized (this.registry.listeners) {
                list = (CopyOnWriteArrayList<EventListener>) this.registry.listeners.get(this.event.getKey());
            }
            if (list != null) {
                for (final Iterator it = list.iterator(); it.hasNext();) {
                  final EventListener msg = (EventListener) it.next();
                    msg.onEvent(this.event);
                }
            }
        } catch (final Throwable ex) {
          EventBus.logger.error(logTag, ex);
        }
    }

}
