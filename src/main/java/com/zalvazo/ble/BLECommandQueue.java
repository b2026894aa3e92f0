/*
 * Runs Bluetooth operations one at a time on a dedicated HandlerThread. Adding a command calls
 * nextCommand(), which posts the head of the queue to the handler but leaves it queued;
 * completedCommand() removes it and starts the next one. completedCommand() is called from a GATT
 * callback, from the command's own code, or from a timer posted with the command. commandQueueBusy
 * keeps two starts from overlapping. cleanQueueRequested makes the queue reject new commands while
 * clean(Runnable) empties it and waits for its final command.
 */
package com.zalvazo.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLECommandQueue {

    private static final String TAG = "Zalvazo";

    private Queue<RunnableWithTimeout> commandQueue;
    /**
     * True from the moment a head is posted until completedCommand() or clean() resets it.
     * getAndSet in nextCommand() lets only one caller post the head.
     */
    private AtomicBoolean commandQueueBusy = new AtomicBoolean(false);

    /**
     * Set by clean() and addLastCommand(). While it is true, addCommand() drops every new command;
     * only the end of clean(Runnable) clears it.
     */
    private AtomicBoolean cleanQueueRequested =  new AtomicBoolean(false);

    private Handler bleHandler = null;

    private final HandlerThread looperThread = new HandlerThread("BLE Looper");

    public BLECommandQueue() {
        commandQueue = new ConcurrentLinkedDeque<>();
        this.looperThread.start();
        bleHandler = new Handler(this.looperThread.getLooper());
    }

    public void close() {
        looperThread.quit();
    }

    /**
     * The head is posted but stays in the queue until completedCommand() polls it. A timeout of 0
     * posts no timer, so such a command must call completedCommand() itself. With no
     * runnableOnTimeout the timer just completes the head, so addCommand(null, 200, null) acts as
     * a 200 ms pause.
     */
    private void nextCommand() {

        if(commandQueueBusy.getAndSet(true)) {
            return;
        }

        if (!commandQueue.isEmpty()) {
            final RunnableWithTimeout command = commandQueue.peek();
            if(command.runnable != null) {
                bleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        command.started = true;
                        command.runnable.run();
                    }
                });
            }
            if(command.timeout != 0) {
                Runnable timeout = command.runnableOnTimeout;
                if(command.runnableOnTimeout == null) {
                    timeout = new Runnable() {
                        @Override
                        public void run() {
                            completedCommand();
                        }
                    };
                }
                bleHandler.postDelayed(timeout, command.timeout);
            }
        } else {
            commandQueueBusy.set(false);
            // A command added after the isEmpty() check saw the flag still set and did not start.
            if(!commandQueue.isEmpty()) {
                nextCommand();
            }
        }
    }

    /**
     * Drops every pending post and every command. Holding busy true during the clear stops a
     * concurrent nextCommand() from posting a head that is about to be removed.
     */
    private void clean() {
        Log.d(TAG, "Cleaning BLE command queue");
        commandQueueBusy.set(true);
        cleanQueueRequested.set(true);
        bleHandler.removeCallbacksAndMessages(null);

        commandQueue.clear();
        commandQueueBusy.set(false);
    }

    /**
     * Blocks the calling thread, polling every 10 ms, until the queue is empty. Only the given
     * runnable's own completedCommand() call can empty it, so the runnable must end with one. An
     * interrupt is logged and the wait goes on.
     */
    public void clean(Runnable runnable) {
        clean();
        addLastCommand(runnable, 0, null);
        while(!hasBeenCleaned()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        cleanQueueRequested.set(false); // Queue cleaned, accept new commands again
    }

    private boolean hasBeenCleaned() {
        return commandQueue.isEmpty();
    }

    /**
     * removeCallbacksAndMessages(null) cancels the head's timeout timer, so that timer cannot also
     * complete the command that follows.
     */
    public void completedCommand() {
        // A completion that comes before the head has run belongs to a command that clean()
        // dropped, so it must not end the head.
        RunnableWithTimeout head = commandQueue.peek();
        if(head != null && head.runnable != null && !head.started) {
            return;
        }
        bleHandler.removeCallbacksAndMessages(null);
        commandQueue.poll();
        commandQueueBusy.set(false);
        nextCommand();
    }

    public void addCommand(Runnable runnable) {
        addCommand(runnable, 0, null);
    }

    /**
     * timeout is in milliseconds; 0 means no timer. runnableOnTimeout replaces the default timer
     * action, which simply completes the head.
     */
    public void addCommand(Runnable runnable, int timeout, Runnable runnableOnTimeout) {
        if(cleanQueueRequested.get()) {
            Log.i(TAG, "Ignore command");
            return;
        }

        if(commandQueue.add(new RunnableWithTimeout(runnable, timeout, runnableOnTimeout))) {
            nextCommand();
        } else {
            Log.e(TAG, "ERROR: Could not enqueue command");
        }
    }

    /**
     * Unlike addCommand(), ignores cleanQueueRequested, so clean(Runnable) can queue its closing
     * step while other commands are blocked.
     */
    private void addLastCommand(Runnable runnable, int timeout, Runnable runnableOnTimeout) {
        cleanQueueRequested.set(true); // The last command clean() is waiting for.
        if(commandQueue.add(new RunnableWithTimeout(runnable, timeout, runnableOnTimeout))) {
            nextCommand();
        } else {
            Log.e(TAG, "ERROR: Could not enqueue command");
        }
    }

    class RunnableWithTimeout {
        public Runnable runnable;
        public Runnable runnableOnTimeout = null;
        public int timeout = 0;
        /**
         * Set on the handler thread just before the action runs and read by completedCommand() on
         * GATT callback threads, hence volatile.
         */
        public volatile boolean started = false;
        RunnableWithTimeout(Runnable action) {
            runnable = action;
        }
        RunnableWithTimeout(Runnable action, int timeout, Runnable runnableOnTimeout) {
            runnable = action;
            this.timeout = timeout;
            this.runnableOnTimeout = runnableOnTimeout;
        }
    }
}
