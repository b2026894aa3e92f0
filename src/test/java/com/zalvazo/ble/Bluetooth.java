package com.zalvazo.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Test helper: JUCE's activity with Bluetooth on, paired devices, and the fake clock. */
final class Bluetooth {
    private Bluetooth() {}

    static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(adapter(activity)).setEnabled(true);
        return activity;
    }

    static BluetoothAdapter adapter(Activity activity) {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    static BluetoothDevice pair(Activity activity, String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter(activity).getBondedDevices());
        bonded.add(device);
        shadowOf(adapter(activity)).setBondedDevices(bonded);
        return device;
    }

    static void unpair(Activity activity, BluetoothDevice device) {
        Set<BluetoothDevice> bonded = new HashSet<>(adapter(activity).getBondedDevices());
        bonded.remove(device);
        shadowOf(adapter(activity)).setBondedDevices(bonded);
    }

    /** The device's newest GATT, or null when nothing connected to it. */
    static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Moves the fake clock, then runs what is due on every looper, the queues' threads included. */
    static void advance(long milliseconds) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(milliseconds));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Holds, or with false releases, every looper but the main one; a held one runs only in advance(). */
    static void holdQueues(boolean held) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                if (held) {
                    shadowOf(looper).pause();
                } else {
                    shadowOf(looper).unPause();
                }
            }
        }
    }
}
