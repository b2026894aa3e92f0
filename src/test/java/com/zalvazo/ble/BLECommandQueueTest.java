/*
 * Checks the command queue's turn-taking by recording each command's name in a shared list and
 * moving the fake clock with Bluetooth.advance so the queue's looper runs what is due. A command
 * is expected to start only after the one before it calls completedCommand, a pause or stalled
 * command to end by its timeout, and clean to drop pending commands while its runnable runs alone.
 */
package com.zalvazo.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLECommandQueueTest {
    private final BLECommandQueue queue = new BLECommandQueue();
    /**
     * Copy-on-write because commands may run on the queue's looper thread while the test thread
     * reads the list.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    private Runnable record(String name) {
        return () -> ran.add(name);
    }

    @Test
    public void runsOneCommandAtATimeInOrder() {
        queue.addCommand(record("first"));
        queue.addCommand(record("second"));
        queue.addCommand(record("third"));
        // advance(0) moves no time but runs what is already due, so only the first command starts;
        // the other two wait for completedCommand.
        Bluetooth.advance(0);
        assertEquals(List.of("first"), ran);
        queue.completedCommand();
        Bluetooth.advance(0);
        assertEquals(List.of("first", "second"), ran);
        queue.completedCommand();
        Bluetooth.advance(0);
        assertEquals(List.of("first", "second", "third"), ran);
    }

    @Test
    public void aPauseEndsByTheDefaultTimeoutAndAnOwnTimeoutRunsInItsPlace() {
        // A null command lasting 200 ms with no timeout runnable acts as a pause: nothing runs
        // through 199 ms, and at 200 ms the next command starts without any completedCommand call.
        queue.addCommand(null, 200, null);
        // This command never completes, so 100 ms later (300 ms in all) its own timeout runnable
        // runs instead of the default; it must call completedCommand itself, which lets "next" run
        // in the same advance.
        queue.addCommand(record("stalls"), 100, () -> {
            ran.add("own timeout");
            queue.completedCommand();
        });
        queue.addCommand(record("next"));
        Bluetooth.advance(199);
        assertEquals(List.of(), ran);
        Bluetooth.advance(1);
        assertEquals(List.of("stalls"), ran);
        Bluetooth.advance(100);
        assertEquals(List.of("stalls", "own timeout", "next"), ran);
    }

    @Test
    public void cleanDropsTheQueueRefusesNewCommandsAndWaitsForItsRunnable() {
        queue.addCommand(record("stalls"));
        queue.addCommand(record("dropped"));
        Bluetooth.advance(0);
        // clean is called while "stalls" still holds the queue, yet its runnable runs at once;
        // "dropped" never runs and the command added inside the runnable is refused.
        queue.clean(() -> {
            queue.addCommand(() -> {
                ran.add("refused");
                queue.completedCommand();
            });
            ran.add("clean");
            queue.completedCommand();
        });
        assertEquals(List.of("stalls", "clean"), ran);
        // Once clean's runnable has completed, the queue takes and runs commands again.
        queue.addCommand(record("after"));
        Bluetooth.advance(0);
        assertEquals(List.of("stalls", "clean", "after"), ran);
    }
}
