/*
 * Batches posted messages and hands them to a Task on one background thread, at most about once
 * per interval, with a second queue holding items to resend. post adds to mQueue and schedules a
 * run unless the executor is stopped or a run is already queued. Each run drains mQueue under the
 * object lock and calls the task when there are new messages or pending resends. On success it
 * polls the head of the resend queue, and it reschedules itself while either queue is non-empty.
 * mLastExecutionDate spaces runs so that scheduleTask waits out the rest of the interval.
 */
package com.dorsarix.myrt.android;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class IntervalExecutor<T> {
    public interface Task<T> {
        /**
         * messages may be empty when only resends are pending; returning true makes the run poll
         * one entry from queueSend.
         */
        boolean handleMessages(List<T> messages, ConcurrentLinkedQueue<T> queueSend);
    }

    private ConcurrentLinkedQueue<T> mQueue;
    private ScheduledThreadPoolExecutor mExecutor;
    private long mInterval;
    private long mLastExecutionDate;
    private boolean mExecutable;
    // add queue to keep data when fail to send request to server
    private ConcurrentLinkedQueue<T> mQueueSend;

    private Runnable mTask;

    public IntervalExecutor(final Task<T> task) {
        mQueue = new ConcurrentLinkedQueue<T>();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mInterval = 5000L;
        mLastExecutionDate = 0;
        mExecutable = true;
        // add queue to keep data when fail to send request to server
        mQueueSend = new ConcurrentLinkedQueue<T>();

        mTask = new Runnable() {
            @Override
            public void run() {
                // stop only clears this flag, so an already scheduled run still fires but returns
                // here without draining.
                if (!mExecutable) {
                    return;
                }

                List<T> messages = new ArrayList<T>();

                synchronized (IntervalExecutor.this) {
                    while (true) {
                        T message = mQueue.poll();
                        if (message == null) {
                            break;
                        }

                        messages.add(message);
                    }
                }

                // Idle runs leave mLastExecutionDate unchanged, so the first post after a quiet
                // period runs at once.
                if(!messages.isEmpty() || !mQueueSend.isEmpty()) {
                    // drop the head of the resend queue once a request succeeds
                    if (task.handleMessages(messages, mQueueSend)) {
                        synchronized (IntervalExecutor.this) {
                            mQueueSend.poll();
                        }
                    }
                    mLastExecutionDate = System.currentTimeMillis();
                }

                // checked under the lock that post holds, so a message posted meanwhile is either
                // seen here or schedules its own run
                synchronized (IntervalExecutor.this) {
                    if ((!mQueue.isEmpty() || !mQueueSend.isEmpty()) && mExecutable && !isScheduled()) {
                        mExecutor.schedule(mTask, mInterval, TimeUnit.MILLISECONDS);
                    }
                }
            }
        };
    }

    public synchronized void post(T message) {
        mQueue.offer(message);
        if (!mExecutable || isScheduled()) {
            return;
        }
        // a running task may have checked the queue already: the next run comes an interval on
        if (isRunning()) {
            mExecutor.schedule(mTask, mInterval, TimeUnit.MILLISECONDS);
        } else {
            scheduleTask();
        }
    }

    public boolean dispatch(long timeout) {
        // Submits an extra run right away, apart from any scheduled one, and waits up to timeout
        // ms; on timeout the run keeps going but false is returned.
        Future<?> f = mExecutor.submit(mTask);

        try {
            f.get(timeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, then falls through to return false.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
        } catch (TimeoutException e) {
        }

        return false;
    }

    private void scheduleTask() {
        // Example: last run at 10000, interval 5000, now 12000 gives 3000, so the run is delayed 3
        // s; at now 16000 it gives -1000 and runs at once.
        long timeToNext = mLastExecutionDate + mInterval - System.currentTimeMillis();
        if (timeToNext > 0) {
            mExecutor.schedule(mTask, timeToNext, TimeUnit.MILLISECONDS);
        } else {
            mExecutor.execute(mTask);
        }
    }

    public boolean isRunning() {
        // With a single pool thread, a positive active count means mTask is executing right now.
        return mExecutor.getActiveCount() > 0;
    }

    public boolean isScheduled() {
        // Counts delayed runs waiting in the pool's queue; a waiting run will drain any newly
        // posted message.
        return mExecutor.getQueue().size() > 0;
    }

    public void start() {
        mExecutable = true;
        scheduleTask();
    }

    public void stop() {
        mExecutable = false;
    }

    public void destroy() {
        mExecutor.shutdown();
    }

    public void setInterval(long interval) {
        // Affects only later scheduling; delays already handed to the pool are kept.
        mInterval = interval;
    }
}
