/*
 * Runs a task on a pooled background thread and blocks the caller until it returns, handing back
 * its result or rethrowing its failure. When the caller is the Swing event dispatch thread, the
 * wait happens inside an AWT secondary loop, reached by reflection through java.awt.SecondaryLoop,
 * so events keep being dispatched. The task's finally block exits that loop. Each call builds its
 * own loop object, and the one-argument overloads choose between the loop and a plain blocking
 * wait.
 */
package com.obs.desktopclient.utils;

import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public class SecondaryLoop {
   private SecondaryLoop() {
   }

   /**
    * A cached pool starts a new thread whenever none is idle, so concurrent calls never queue
    * behind one another's tasks.
    */
   private static final ExecutorService invokeAndWaitThread = Executors.newCachedThreadPool();

   public static void invokeAndWait(final Runnable r) {
      // A loop is created only on the event dispatch thread; elsewhere null selects the plain
      // blocking get.
      invokeAndWait(r, SwingUtilities.isEventDispatchThread() ? new AwtSecondaryLoop() : null);
   }

   public static <T> T invokeAndWait(final Callable<T> r) throws Exception {
      return invokeAndWait(r, SwingUtilities.isEventDispatchThread() ? new AwtSecondaryLoop() : null);
   }

   /**
    * The Runnable is wrapped as a Callable returning null. Checked exceptions are wrapped in
    * IllegalStateException and runtime exceptions pass through unchanged.
    */
   public static void invokeAndWait(final Runnable r, final SecondaryLoopImpl secondaryLoop) {
      try {
         invokeAndWait(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
               r.run();
               return null;
            }
         }, secondaryLoop);
      } catch (Exception c) {
         if (c instanceof RuntimeException) {
            throw (RuntimeException) c;
         } else {
            throw new IllegalStateException(c);
         }
      }
   }

   public static <T> T invokeAndWait(final Callable<T> r, final SecondaryLoopImpl secondaryLoop) throws Exception {
      if (secondaryLoop != null) {
         // Submitting before enter matters because enter blocks; exit runs in finally, so the loop
         // is released whether the task returns or throws.
         Future<T> f = invokeAndWaitThread.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
               try {
                  return r.call();
               } finally {
                  secondaryLoop.exit();
               }
            }
         });

         // If the task already finished, exit has set exitCalled and enter returns at once instead
         // of blocking.
         secondaryLoop.enter();

         try {
            // get still waits if enter returned early, so the value is always the task's own.
            return f.get();
         } catch (ExecutionException e) {
            // The cause is unwrapped: exceptions and errors are rethrown as they are, and any
            // other Throwable is wrapped.
            Throwable c = e.getCause();
            if (c instanceof Exception) {
               throw (Exception) c;
            } else if (c instanceof Error) {
               throw (Error) c;
            } else {
               throw new IllegalStateException(c);
            }
         }
      } else {
         try {
            // The caller's thread blocks here without dispatching any events.
            return invokeAndWaitThread.submit(r).get();
         } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof Exception) {
               throw (Exception) c;
            } else if (c instanceof Error) {
               throw (Error) c;
            } else {
               throw new IllegalStateException(c);
            }
         }
      }
   }

   /**
    * Each instance is entered at most once and exited at most once, with sync guarding the started
    * flag.
    */
   private static final class AwtSecondaryLoop implements SecondaryLoopImpl {

      private static final Class secondaryLoopClass;

      private static final Method createSecondaryLoop;

      private static final Method exit;

      private static final Method enter;

      static {
         try {
            // If these lookups fail, the static initializer throws, and first use of the class
            // fails with ExceptionInInitializerError.
            secondaryLoopClass = Class.forName("java.awt.SecondaryLoop");
            createSecondaryLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().getClass()
                  .getMethod("createSecondaryLoop");
            exit = secondaryLoopClass.getMethod("exit");
            enter = secondaryLoopClass.getMethod("enter");
         } catch (Throwable e) {
            throw new IllegalStateException(e);
         }
      }

      private final Object secondaryLoop;
      
      private final Object sync = new Object();

      private boolean started = false;

      /**
       * Volatile so enter and exit can check it without taking the lock first.
       */
      private volatile boolean exitCalled = false;

      private AwtSecondaryLoop() {
         try {
            secondaryLoop = createSecondaryLoop.invoke(Toolkit.getDefaultToolkit().getSystemEventQueue());
         } catch (Throwable e) {
            throw new IllegalStateException(e);
         }
      }

      @Override
      public void enter() {
         if (exitCalled) {
            return;
         }

         synchronized (sync) {
            if (exitCalled) {
               return;
            }

            // A second enter call returns without entering the underlying loop again.
            if (started) {
               return;
            }

            started = true;
         }

         // This is invoked outside the lock so that exit, on the task's thread, can take sync
         // while this thread is blocked inside the loop.
         try {
            enter.invoke(secondaryLoop);
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         } catch (InvocationTargetException e) {
            Throwable ex = e.getCause();
            if (ex instanceof RuntimeException) {
               throw (RuntimeException) ex;
            } else if (ex instanceof Error) {
               throw (Error) ex;
            } else {
               throw new IllegalStateException(ex);
            }
         }
      }

      @Override
      public void exit() {
         if (exitCalled) {
            return;
         }

         Throwable ex;

         synchronized (sync) {
            if (exitCalled) {
               return;
            }

            exitCalled = true;

            // Example: the task finishes before the caller reaches enter, so exit only sets the
            // flag and the later enter returns immediately.
            if (!started) {
               return;
            }

            ex = null;
         }

         try {
            // This empty task can run only once the event dispatch thread is dispatching inside
            // the loop, so the underlying exit is never reached before enter has actually begun.
            SwingUtilities.invokeAndWait(new Runnable() {
               @Override
               public void run() {
               }
            });
         } catch (InvocationTargetException e) {
            ex = e.getCause();
         } catch (Throwable e) {
            ex = e;
         }

         // Exit is still attempted after a failed wait; a failure here replaces the earlier one.
         try {
            exit.invoke(secondaryLoop);
         } catch (InvocationTargetException e) {
            ex = e.getCause();
         } catch (Throwable e) {
            ex = e;
         }

         if (ex != null) {
            if (ex instanceof RuntimeException) {
               throw (RuntimeException) ex;
            } else if (ex instanceof Error) {
               throw (Error) ex;
            } else {
               throw new IllegalStateException(ex);
            }
         }
      }

   }

   /**
    * enter is expected to block until exit is called from the task's thread.
    */
   public interface SecondaryLoopImpl {
      void enter();

      void exit();
   }

}
