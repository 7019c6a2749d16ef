/*
 * Thread pool executor that raises the core pool size to 10 around each submission and drops it
 * back to 0 afterwards. executeLock serialises submissions, so only one caller toggles the core
 * size at a time. The executing flag, guarded by lock and its condition, marks a submission in
 * progress. A worker that finishes a task waits in afterExecute until no submission is running.
 */
package com.obs.desktopclient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class ThrottledExecutor extends ThreadPoolExecutor {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private boolean executing = false;
    
    private final ReentrantLock executeLock = new ReentrantLock();
    
    ThrottledExecutor(int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                threadFactory);
    }

    @Override
    public void execute(Runnable command) {
        executeLock.lock();
        
        try {
            lock.lock();
            try {
                executing = true;
            } finally {
                lock.unlock();
            }
            
            // With core size 10, super.execute can start a new core thread while fewer than 10 are
            // running, instead of only queuing the task.
            setCorePoolSize(10);

            try {
                // Do super execute with core pool size 10.
                super.execute(command);
            } finally {
                // Done in finally so the core size returns to 0 even if super.execute throws, for
                // example with RejectedExecutionException.
                setCorePoolSize(0);

                lock.lock();
                try {
                    executing = false;
                    // Wakes every worker parked in afterExecute now that the submission has
                    // finished.
                    condition.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        } finally {
            executeLock.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        lock.lock();
        try {
            while (executing) {
                // An interrupt ends the wait and is swallowed, so the worker's interrupt status is
                // cleared.
                condition.await();
            }
        } catch (InterruptedException e) {
            // Ignore.
        } finally {
            lock.unlock();
        }
    }
}
