/*
 * Adapts a Runnable to Callable: call runs it, returns null and lets any exception it throws
 * propagate.
 */
package com.obs.desktopclient;

import java.util.concurrent.Callable;

final class RunnableCallable implements Callable<Object> {
  final Runnable runnable;

  RunnableCallable(Runnable runnable) {
    this.runnable = runnable;
  }

  public Object call() throws Exception {
    this.runnable.run();
    return null;
  }
}
