package com.obs.desktopclient.utils;

import com.install4j.api.Util;
import com.obs.utils.Logger;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class will start a thread that will wait for JVM termination. If the JVM does not quit within 5 seconds,
 * then the thread will attempt to forcibly kill the VM to prevent deadlock.
 */
public class ExitTimer {

   private static Logger LOG = new Logger(ExitTimer.class.getName());

   private static final AtomicBoolean initialized = new AtomicBoolean(false);

   private static final AtomicBoolean started = new AtomicBoolean(false);

   private static final boolean isWindows = Util.isWindows();

   private static volatile Object kernel32 = null;

   /**
    * Daemon thread started by init. It waits until start() sets the flag, then gives the app 5
    * seconds before forcing the process down. As a daemon it never keeps the JVM alive by itself.
    */
   private static final Thread exitTimer = new Thread("Exit Timer") {
      @Override
      public void run() {
         try { // guaranteed logging can throw exception
            LOG.info("Exit timer thread initialized and waiting");
         } catch (Throwable t) {
            printStackTrace(t);
         } // end try

         // avoid spurious wakeups
         while (!started.get()) {
            // The loop goes back to waiting after a spurious wakeup or an interrupt. The check
            // under the lock at 41 covers start() setting the flag before wait() begins, because
            // start() notifies while holding the same monitor.
            synchronized (started) {
               try {
                  if (!started.get()) {
                     started.wait();
                  }
               } catch (InterruptedException e) {
                  // expected
               } catch (Throwable e) {
                  printStackTrace(e);
               } // end try
            } // end synchronized
         } // end while

         try { // guaranteed logging can throw exception
            LOG.info("Exit timer started, the app now has 5 seconds to quit...");
         } catch (Throwable t) {
            printStackTrace(t);
         } // end try

         try {
            // An interrupt ends the grace period early and goes straight to forcing the quit.
            Thread.sleep(5 * 1000); // 5 seconds
         } catch (InterruptedException e) {
            // expected
         } catch (Throwable e) {
            printStackTrace(e);
         } // end try

         try { // guaranteed logging can throw exception
            LOG.error("Forcing quit because exit took longer than 5 seconds...");
         } catch (Throwable t) {
            printStackTrace(t);
         } // end try

         // On Windows TerminateProcess is tried first. halt below still runs if that returns.
         if (isWindows) {
            kernel32Kill();
         } // end if

         try {
            // halt skips shutdown hooks, so it cannot block on the hooks that are holding up exit.
            // The next step is reached only if halt returned or threw.
            Runtime.getRuntime().halt(-1);
         } catch (Throwable t) {
            printStackTrace(t);
         } // end try

         try { // guaranteed logging can throw exception
            LOG.error("Forcing quit failed...");
         } catch (Throwable t) {
            printStackTrace(t);
         } // end try
      }
   };

   /**
    * As a shutdown hook, a normal JVM exit starts the countdown. The hook runs alongside the other
    * hooks, which it times.
    */
   private static final Thread shutdownHook = new Thread("Exit Timer Shutdown Hook") {
      @Override
      public void run() {
         start();
      }
   };

   static {
      // Loading this class is enough to arm the timer.
      init();
   }

   /**
    * Idempotent: getAndSet lets only the first caller start the thread and register the hook.
    * Kernel32 is resolved here, before any shutdown, so the forced kill does not have to load it.
    */
   public static void init() {
      if (initialized.getAndSet(true)) {
         return; // already initialized
      } // end if

      if (isWindows) {
         kernel32 = ensureKernel32Loaded();
      } // end if

      try {
         exitTimer.setDaemon(true);
         exitTimer.start();
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try

      try {
         // This throws if the JVM is already shutting down. The error is only reported, and the
         // timer then waits for a direct start() call.
         Runtime.getRuntime().addShutdownHook(shutdownHook);
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try
   }

   /**
    * Can be called directly to start the countdown before shutdown. Repeat calls are harmless
    * because the flag only ever goes to true. The flag is set before notifying so the woken waiter
    * sees it.
    */
   public static void start() {
      try {
         started.set(true);
         synchronized (started) {
            started.notifyAll();
         }
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try
   }

   /**
    * Returns null when JNA cannot load Kernel32. The casts in kernel32Kill then fail, each failure
    * is reported, and halt still runs.
    */
   private static Object ensureKernel32Loaded() {
      try {
         return Kernel32.INSTANCE;
      } catch (Throwable t) {
         printStackTrace(t);
         return null;
      } // end try
   }

   private static void kernel32Kill() {
      try {
         ((Kernel32) kernel32).TerminateProcess(WinBase.INVALID_HANDLE_VALUE, -1);
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try

      try {
         // Gives the first termination time to take effect before the second attempt.
         Thread.sleep(100);
      } catch (InterruptedException e) {
         // expected
      } catch (Throwable e) {
         printStackTrace(e);
      } // end try

      try {
         ((Kernel32) kernel32).TerminateProcess(Kernel32.INSTANCE.GetCurrentProcess(), -1);
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try

      // MIN_VALUE marks "no code read". The code is logged only if it was replaced.
      int lastError = Integer.MIN_VALUE;
      try {
         lastError = ((Kernel32) kernel32).GetLastError();
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try

      try {
         Thread.sleep(100);
      } catch (InterruptedException e) {
         // expected
      } catch (Throwable e) {
         printStackTrace(e);
      } // end try

      try { // guaranteed logging can throw exception
         LOG.error("TerminateProcess did not kill us after 100ms...");
      } catch (Throwable t) {
         printStackTrace(t);
      } // end try

      if (lastError > Integer.MIN_VALUE) {
         try { // guaranteed logging can throw exception
            LOG.error("Last error from kernel32 = " + Kernel32Util.formatMessageFromLastErrorCode(lastError));
         } catch (Throwable t) {
            printStackTrace(t);
         } // end try
      } // end if
   }

   @SuppressWarnings("CallToThreadDumpStack")
   private static void printStackTrace(Throwable t) {
      try { // guaranteed logging can throw exception
         LOG.error("Error in exit timer", t);
      } catch (Throwable e) {
         try {
            t.printStackTrace(System.err);
         } catch (Throwable ee) {
            // nothing left to report to
         } // end try
      } // end try
   }

}
