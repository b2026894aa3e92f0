/*
 * Checks BLEDeviceSelection against paired shadow devices: it lists the two Torpedo devices by
 * name, leaves the phone out, and maps each name to an address that stays empty until a probe
 * connects. Probes go one device at a time on the fake clock: a GATT opens 200 ms after the
 * previous step, an answered connect fills in the address, and an unanswered one is still open at
 * 1499 ms and closed once the 1500 ms mark and 200 ms more have passed. Bond-state broadcasts, a
 * switched-off adapter, the settings screen and stop are checked as well.
 */
package com.zalvazo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceSelectionTest {
    // The probes run in the order of a HashSet of devices, which follows the addresses: A, B, C.
    private static final String A = "AA:AA:AA:AA:AA:01";
    private static final String B = "AA:AA:AA:AA:AA:02";
    private static final String C = "AA:AA:AA:AA:AA:03";

    private Activity activity;
    private BluetoothDevice deviceA;
    private BluetoothDevice deviceB;
    private BLEDeviceSelection selection;

    @Before
    public void setUp() {
        activity = Bluetooth.activity();
        deviceA = Bluetooth.pair(activity, A, "Torpedo A");
        deviceB = Bluetooth.pair(activity, B, "Torpedo B");
        // A paired device the list is expected to leave out; only the two Torpedo devices appear.
        Bluetooth.pair(activity, "00:00:00:00:00:01", "Phone");
        selection = new BLEDeviceSelection(activity);
    }

    private Map<String, String> firstList() throws InterruptedException {
        // The selection's timer ticks at once on its own thread; the next call rebuilds the list.
        for (int i = 0; i < 500 && selection.getDevices().isEmpty(); i++) {
            Thread.sleep(10);
        }
        return selection.getDevices();
    }

    @Test
    public void listsPairedDevicesAndProbesEachOneAtATime() throws InterruptedException {
        // Each name maps to an empty address until its probe has connected.
        assertEquals(Map.of("Torpedo A", "", "Torpedo B", ""), firstList());

        // The first probe opens at 200 ms and not before.
        Bluetooth.advance(199);
        assertNull(Bluetooth.gatt(deviceA));
        Bluetooth.advance(1);
        BluetoothGatt probeA = Bluetooth.gatt(deviceA);
        shadowOf(deviceA).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // A connected probe fills in the device's address at once, before any further advance.
        assertEquals(A, selection.getDevices().get("Torpedo A"));
        Bluetooth.advance(200);
        assertTrue(shadowOf(probeA).isClosed());

        Bluetooth.advance(200);
        BluetoothGatt probeB = Bluetooth.gatt(deviceB);
        // B never answers: its probe stays open through 1499 ms, and once 1500 and then 200 more
        // have passed it is closed with B's address still empty.
        Bluetooth.advance(1499);
        assertFalse(shadowOf(probeB).isClosed());
        Bluetooth.advance(1);
        Bluetooth.advance(200);
        assertTrue(shadowOf(probeB).isClosed());
        assertEquals(Map.of("Torpedo A", A, "Torpedo B", ""), selection.getDevices());

        // Its probe closed, so A is probed again; switched off now, it doesn't answer.
        selection.start();
        // 200 ms reopens A's probe, then 1500 ms without an answer sets A's address back to empty.
        Bluetooth.advance(200);
        Bluetooth.advance(1500);
        assertEquals("", selection.getDevices().get("Torpedo A"));
    }

    @Test
    public void bondStateBroadcastWithADeviceRefreshesTheList() throws InterruptedException {
        firstList();
        Bluetooth.unpair(activity, deviceB);
        BluetoothDevice deviceC = Bluetooth.pair(activity, C, "Torpedo C");

        // A broadcast without a device extra leaves the list as it was, although B was unpaired
        // and C paired; only the broadcast naming a device rebuilds it.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        Bluetooth.advance(0);
        assertEquals(Map.of("Torpedo A", "", "Torpedo B", ""), selection.getDevices());

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, deviceC));
        Bluetooth.advance(0);
        assertEquals(Map.of("Torpedo A", "", "Torpedo C", ""), selection.getDevices());
    }

    @Test
    public void bluetoothOffGivesNoDevicesAndAControllerOnError() {
        // With the adapter off, start gives an empty list, and a new controller ends ON_ERROR
        // already in start.
        shadowOf(Bluetooth.adapter(activity)).setEnabled(false);
        selection.start();
        assertFalse(selection.isBluetoothEnabled());
        assertTrue(selection.getDevices().isEmpty());

        BLEDeviceController controller = new BLEDeviceController(activity, 1, A);
        controller.start();
        assertFalse(controller.isBluetoothEnabled());
        assertEquals(BLEDeviceController.Status.ON_ERROR.ordinal(), controller.getStatus());
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreen() {
        selection.openBluetoothSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void stopClosesTheProbeAndClearsTheList() throws InterruptedException {
        firstList();
        Bluetooth.advance(200);
        BluetoothGatt probeA = Bluetooth.gatt(deviceA);
        // stop closes the open probe and empties the list at once, without advancing the clock.
        selection.stop();
        assertTrue(shadowOf(probeA).isClosed());
        assertTrue(selection.getDevices().isEmpty());
    }
}
