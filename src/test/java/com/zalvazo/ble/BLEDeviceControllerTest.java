/*
 * Drives BLEDeviceController against Robolectric's Bluetooth shadows: setUp pairs one device,
 * starts a controller with id 7, takes the GATT it opened and gives it a discoverable service with
 * two notifying, write-without-response characteristics. Tests play the peripheral's connection
 * answers, call the controller's GATT callback directly at chosen moments, and read the shadow's
 * written bytes, closed flag and the number of queue threads. Bluetooth.advance has to follow each
 * step that queues work, because queued work runs only when the loopers are idled.
 */
package com.zalvazo.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.zalvazo.ble.BLEDeviceController.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceControllerTest {
    private static final String ADDRESS = "AA:AA:AA:AA:AA:01";
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String FIRST = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final String SECOND = "0000ffe2-0000-1000-8000-00805f9b34fb";

    private Activity activity;
    private BluetoothDevice device;
    private BLEDeviceController controller;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        activity = Bluetooth.activity();
        device = Bluetooth.pair(activity, ADDRESS, "Torpedo A");
        // 7 is the id the controller reports with each notification;
        // notificationReachesTheNativeSide expects it in the printed line.
        controller = new BLEDeviceController(activity, 7, ADDRESS);
        // start opens the GATT, so it has to come before Bluetooth.gatt(device) below can return
        // it.
        controller.start();
        gatt = Bluetooth.gatt(device);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(FIRST));
        service.addCharacteristic(characteristic(SECOND));
        // The service is only made discoverable; the controller finds it by discovering services
        // once the connection is answered.
        shadowOf(gatt).addDiscoverableService(service);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Each characteristic carries the client configuration descriptor, which the controller
        // writes to turn notifications on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(BLEDeviceController.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * Plays the peripheral's answer to the connect, then runs the controller's queued reaction to
     * it.
     */
    private void answer(int newState) {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, newState);
        Bluetooth.advance(0);
    }

    /** Records each value that reaches the device and holds back its completion; returns the controller's callback. */
    private BluetoothGattCallback holdWrites(List<byte[]> sent) {
        // Kept before the shadow's callback is replaced, so the test can hand write completions to
        // the controller itself.
        BluetoothGattCallback controllerCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Cloned so the recorded bytes stay as sent whatever value the characteristic
                // holds later.
                sent.add(characteristic.getValue().clone());
            }
        });
        return controllerCallback;
    }

    private BluetoothGattCharacteristic first() {
        return gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(FIRST));
    }

    @Test
    public void connectWithServicesBecomesReady() {
        answer(BluetoothProfile.STATE_CONNECTED);
        // getStatus returns the Status ordinal as an int, so the tests compare ordinals.
        assertEquals(Status.READY.ordinal(), controller.getStatus());
    }

    @Test
    public void unknownAddressOrRefusedConnectEndsOnError() {
        // An address with no paired device fails already in start, with no connection answer
        // needed.
        BLEDeviceController unknown = new BLEDeviceController(activity, 8, "00:00:00:00:00:09");
        unknown.start();
        assertEquals(Status.ON_ERROR.ordinal(), unknown.getStatus());

        // A disconnected answer to the connect ends on error, and a later connected answer does
        // not bring the controller back.
        answer(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Status.ON_ERROR.ordinal(), controller.getStatus());
        answer(BluetoothProfile.STATE_CONNECTED);
        assertEquals(Status.ON_ERROR.ordinal(), controller.getStatus());
    }

    @Test
    public void noConnectWithinFiveSecondsEndsOnErrorAndClosesTheGatt() {
        // 4999 ms after start the status is still UNKNOWN; the 5000th millisecond fires the
        // connection timeout, which also closes the GATT.
        Bluetooth.advance(4999);
        assertEquals(Status.UNKNOWN.ordinal(), controller.getStatus());
        Bluetooth.advance(1);
        assertEquals(Status.ON_ERROR.ordinal(), controller.getStatus());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void terminateBeforeTheConnectLeavesNoTimerToFire() {
        controller.terminate();
        // Only the clock moves here and nothing is run, so a timer still posted would now be due
        // and the main looper would not be idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BLEDeviceController.CONNECTION_TIMEOUT_IN_MS));
        // The timer's disconnect would wait forever for the ended queue.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void characteristicsGetHandlesAndNotificationsAreTurnedOn() throws InterruptedException {
        answer(BluetoothProfile.STATE_CONNECTED);
        // Handles are numbered from 1 in creation order; the advance runs the queued descriptor
        // write that turns notifications on.
        assertEquals(1, controller.createCharacteristic(SERVICE, FIRST));
        Bluetooth.advance(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(2, controller.createCharacteristic(SERVICE, SECOND));
        // -1 is returned for an unknown service, and for an unknown characteristic in a known
        // service.
        assertEquals(-1, controller.createCharacteristic("0000aaaa-0000-1000-8000-00805f9b34fb", FIRST));
        assertEquals(-1, controller.createCharacteristic(SERVICE, "0000aaaa-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void writesGoOutInTurnAndARefusedOneDoesNotStallTheQueue() throws InterruptedException {
        answer(BluetoothProfile.STATE_CONNECTED);
        int handle = controller.createCharacteristic(SERVICE, FIRST);
        for (byte[] bytes : new byte[][] {{1}, {2, 3}}) {
            controller.write(handle, bytes);
            Bluetooth.advance(0);
            assertArrayEquals(bytes, shadowOf(gatt).getLatestWrittenBytes());
        }

        // With the shadow refusing writes, 4 never reaches the device and the latest bytes stay
        // {2, 3}; that 5 then goes out shows the refused write did not leave the queue waiting.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        controller.write(handle, new byte[] {4});
        Bluetooth.advance(0);
        assertArrayEquals(new byte[] {2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        controller.write(handle, new byte[] {5});
        Bluetooth.advance(0);
        assertArrayEquals(new byte[] {5}, shadowOf(gatt).getLatestWrittenBytes());

        List<byte[]> sent = new CopyOnWriteArrayList<>();
        // From here completions are held back, so each write waits for the completion the test
        // sends itself.
        BluetoothGattCallback controllerCallback = holdWrites(sent);
        for (byte value = 6; value <= 8; value++) {
            controller.write(handle, new byte[] {value});
        }
        // Each round runs the next queued write and then completes it; three rounds send 6, 7 and
        // 8 in order, one at a time.
        for (int i = 0; i < 3; i++) {
            Bluetooth.advance(0);
            controllerCallback.onCharacteristicWrite(gatt, first(), BluetoothGatt.GATT_SUCCESS);
        }
        assertArrayEquals(new byte[][] {{6}, {7}, {8}}, sent.toArray(new byte[0][]));
    }

    @Test
    public void notificationReachesTheNativeSide() throws InterruptedException {
        answer(BluetoothProfile.STATE_CONNECTED);
        controller.createCharacteristic(SERVICE, FIRST);
        BluetoothGattCharacteristic characteristic = first();
        byte[] value = {0x0a, (byte) 0xff};
        characteristic.setValue(value);

        // The notification is expected on System.out, which is swapped for a buffer to capture it
        // and restored in finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        } finally {
            System.setOut(out);
        }
        // Expected form: the id 7, the service and characteristic UUIDs, then the value as
        // lowercase hex bytes separated by spaces.
        assertEquals("notification 7 " + SERVICE + " " + FIRST + " 0a ff", printed.toString().trim());
    }

    @Test
    public void disconnectClosesTheGattAndTerminateEndsTheQueue() throws InterruptedException {
        answer(BluetoothProfile.STATE_CONNECTED);
        // disconnect returns only after the GATT is closed and the status is DISCONNECTED.
        controller.disconnect();
        assertEquals(Status.DISCONNECTED.ordinal(), controller.getStatus());
        assertTrue(shadowOf(gatt).isClosed());

        // terminate ends the controller's queue thread; the loop polls up to 5 s (500 × 10 ms) for
        // the count of "BLE Looper" threads to drop by one.
        long before = queueThreads();
        controller.terminate();
        for (int i = 0; i < 500 && queueThreads() == before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before - 1, queueThreads());
    }

    @Test
    public void aWriteCompletingAfterDisconnectQueuedTheCloseDoesNotSkipIt() throws InterruptedException {
        answer(BluetoothProfile.STATE_CONNECTED);
        int handle = controller.createCharacteristic(SERVICE, FIRST);
        Bluetooth.advance(0);
        BluetoothGattCallback controllerCallback = holdWrites(new CopyOnWriteArrayList<>());
        controller.write(handle, new byte[] {1});
        Bluetooth.advance(0);

        // Holding the queue loopers keeps disconnect's queued close from running, so the write
        // completion below arrives while the close still waits behind the write.
        Bluetooth.holdQueues(true);
        Thread disconnect = new Thread(controller::disconnect);
        disconnect.start();
        // It sleeps only while waiting for the queued close.
        while (disconnect.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        // This completion belongs to the held write and comes after the close was queued; the
        // close must still run afterwards instead of being taken as done.
        controllerCallback.onCharacteristicWrite(gatt, first(), BluetoothGatt.GATT_SUCCESS);
        Bluetooth.holdQueues(false);
        // Waits at most 5 s, then checks that the close did happen.
        disconnect.join(5000);
        assertTrue(shadowOf(gatt).isClosed());
    }

    private static long queueThreads() {
        // Counts live threads named "BLE Looper", the name the controller's queue thread is
        // expected to have.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("BLE Looper")).count();
    }
}
