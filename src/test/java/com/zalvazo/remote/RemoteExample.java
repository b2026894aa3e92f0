/*
 * Walks once through the whole use of both classes and prints each result instead of asserting: a
 * selection lists the paired devices, probes the remote until it answers, and is stopped; then a
 * controller with id 42 connects, discovers the remote's service, gets a handle for its
 * characteristic, writes three bytes, receives a notification, disconnects and terminates. No
 * loopers are idled here, so the test polls with waitFor for queued work and steps the fake clock
 * itself by 200 ms so the first probe opens.
 */
package com.zalvazo.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.zalvazo.ble.BLEDeviceController;
import com.zalvazo.ble.BLEDeviceSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric does Android's part (TouchApp starts from the manifest and loads the native
 * stand-in), its Bluetooth shadows are the paired devices and the peripheral, and this class does the
 * native half's part, printing each result. Run it with: mvn -q test -Dtest=RemoteExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExample {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    @Test
    public void run() throws Exception {
        // JUCE's activity
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both devices are built unpaired and bonded together in one set, replacing the adapter's
        // bonded devices.
        BluetoothDevice remote = pairable("00:11:22:33:44:55", "Torpedo Remote");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(remote, pairable("66:77:88:99:AA:BB", "Headphones"))));

        BLEDeviceSelection selection = new BLEDeviceSelection(activity);
        // The list is filled on another thread, so this waits until it appears.
        waitFor(() -> !selection.getDevices().isEmpty());
        System.out.println("devices: " + selection.getDevices());
        // 200 ms is the delay before the first probe opens a GATT to the remote.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        waitFor(() -> !shadowOf(remote).getBluetoothGatts().isEmpty());
        // Answering the probe's connect gives the remote's entry its address in the second print.
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        System.out.println("devices: " + selection.getDevices());
        // stop closes the probe before the controller opens its own GATT to the same device.
        selection.stop();

        BLEDeviceController controller = new BLEDeviceController(activity, 42, remote.getAddress());
        controller.start();
        // The controller's GATT is the newest one on the remote, after the probe's.
        List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(BLEDeviceController.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Added before the connection answer, so the discovery that follows it finds the
        // characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Prints the Status ordinal as a number, not its name.
        System.out.println("status: " + controller.getStatus());

        // The first characteristic created, so the handle is 1 as in the controller tests.
        int handle = controller.createCharacteristic(SERVICE.toString(), CHARACTERISTIC.toString());
        byte[] bytes = {0x01, 0x02, 0x03};
        controller.write(handle, bytes);
        // The write is queued, so the test waits until the shadow shows exactly these bytes.
        waitFor(() -> Arrays.equals(bytes, shadowOf(gatt).getLatestWrittenBytes()));
        System.out.println("written: " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));

        byte[] value = {0x0a, (byte) 0xff};
        characteristic.setValue(value);
        // Calls the controller's callback directly, as a peripheral notification would, and the
        // controller prints the notification line.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        controller.disconnect();
        System.out.println("status: " + controller.getStatus());
        // terminate ends the controller's queue thread, which would otherwise stay alive after the
        // test.
        controller.terminate();
    }

    private static BluetoothDevice pairable(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The queue runs on its own thread: waits for it, at most 5 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 polls of 10 ms even if the condition never holds; callers go on
        // without failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
