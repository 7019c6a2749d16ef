package com.obs.desktopclient.utils;

/**
 * A background task with an Object result: doInBackground runs on a worker thread (named
 * "SwingWorker-...", see Environment.ThreadID), done on the event thread.
 */
public abstract class SwingWorker extends javax.swing.SwingWorker<Object, Object> {
}
