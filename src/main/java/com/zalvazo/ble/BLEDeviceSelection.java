/*
 * Keeps a map from the names of bonded devices accepted by native isTorpedoDevice() to an address,
 * or to an empty string while the device has not been seen connected. A 10 s timer and bond-state
 * broadcasts only raise needToRestart, and the next getDevices() call then runs start(). start()
 * syncs the map with the bonded set and queues a connection probe for each device not already
 * connected. Each probe is a 200 ms pause, a connect attempt ended by the GATT callback or a 1500
 * ms timeout, and a 200 ms pause that closes the GATT. stop() empties the queue, closes any GATT
 * and clears the map.
 */
package com.zalvazo.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLEDeviceSelection {
    private static final String TAG = "Zalvazo";

    private final Activity activity;
    private final BluetoothManager bluetoothManager;
    /**
     * A ConcurrentHashMap, because GATT callbacks write it on their own thread while getDevices()
     * and start() read and edit it. An empty value means not connected.
     */
    private final Map<String, String> deviceList;
    private Timer timer = new Timer();
    /**
     * Raised by the timer and the bond receiver and consumed by getDevices(). compareAndSet there
     * lets only one caller run start() per request.
     */
    private AtomicBoolean needToRestart = new AtomicBoolean(false);
    private BLECommandQueue commandQueue;

    BluetoothGattCallback gattCallback;
    /**
     * GATT of the current probe, opened by tryGattConnection() and closed by
     * closeGattConnection().
     */
    BluetoothGatt currentGatt = null;

    public BLEDeviceSelection(Activity activity) {
        this.bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.activity = activity;
        this.deviceList = new ConcurrentHashMap<>();
        this.commandQueue = new BLECommandQueue();
        this.activity.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // With a delay of 0 the flag is raised at once on the timer's thread, then again every
        // 10000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Periodically request a refresh of the device list.
                needToRestart.set(true);
            }
        }, 0, 10 * 1000);

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                String name = gatt.getDevice().getName();

                // Every state except CONNECTING completes the current queue head, which also
                // cancels that head's timeout timer.
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        // Records the address; start() treats a non-empty value as a sign the
                        // device may already be connected.
                        deviceList.put(name, gatt.getDevice().getAddress());
                        commandQueue.completedCommand();
                        Log.d(TAG, "Torpedo connected: " + name);
                        break;
                    case BluetoothGatt.STATE_CONNECTING:
                        Log.d(TAG, "Connecting to: " + name);
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        deviceList.put(name, "");
                        Log.d(TAG, "Torpedo disconnected: " + name);
                        commandQueue.completedCommand();
                        break;
                    default:
                        deviceList.put(name, "");
                        commandQueue.completedCommand();
                        Log.d(TAG, String.format(" Device connect status (%s)[%d]", name, newState));
                        break;
                }
            }
        };
    }

    /**
     * Runs start() on the caller's thread when a refresh was requested, then returns a copy, so
     * later updates don't show in the returned map.
     */
    public Map<String, String>  getDevices() {
        if(needToRestart.compareAndSet(true, false)) {
            start();
        }
        return new HashMap<>(deviceList);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, which is reported as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void openBluetoothSettings() {
        Intent dialogIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(dialogIntent);
    }

    /**
     * Timeout action of the connect command. It runs on the queue's thread when no completing
     * callback came within 1500 ms, marks the device not connected and ends the command. A null
     * name is skipped because ConcurrentHashMap rejects null keys.
     */
    private void onGattConnectionTimeout(BluetoothDevice device) {
        String name = device.getName();
        if(name != null) {
            Log.d(TAG, "Torpedo timeout: " + name);
            deviceList.put(name, "");
        }
        commandQueue.completedCommand();
    }

    /**
     * Completes the head even when no GATT is open. It serves both as the probe's final step and
     * as stop()'s closing command, which clean(Runnable) waits on.
     */
    private void closeGattConnection() {
        if(currentGatt != null) {
            Log.d(TAG, "Closing gatt for: " + currentGatt.getDevice().getName());
            currentGatt.close();
            currentGatt = null;
        }
        commandQueue.completedCommand();
    }

    private void tryGattConnection(BluetoothDevice device) {
        Log.d(TAG, "Try connecting to : " + device.getName());
        // Does not complete the command; the GATT callback or the 1500 ms timeout does that.
        currentGatt = device.connectGatt(activity, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private native boolean isTorpedoDevice(String name);

    /**
     * Empty when Bluetooth is off or missing, and start() then removes every name from the map.
     */
    private Set<BluetoothDevice> getPairedTorpedos() {
        Set<BluetoothDevice> deviceSet = new HashSet<>();
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return deviceSet;
        }
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            if(isTorpedoDevice(device.getName())) {
                deviceSet.add(device);
            }
        }
        return deviceSet;
    }

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                return;
            }
            if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device == null) {
                    return;
                }
                // Only request a refresh; the list is rebuilt on the next getDevices() call.
                needToRestart.set(true);
            }
        }
    };

    /**
     * Rebuilds the map in three passes and queues the probes without waiting for them.
     */
    public void start() {
        // A live view of deviceList's keys, not a copy, so names added in step 1 appear in it.
        // Step 2 can remove map entries while iterating it because the ConcurrentHashMap key-set
        // iterator tolerates concurrent changes.
        Set<String> pendingNameList = deviceList.keySet();
        Set<String> discoveredTorpedoNames = new HashSet<>();
        Set<BluetoothDevice> pairedTorpedos = getPairedTorpedos();

        /*
         * Step 1: add new Torpedo devices to the list.
         */
        for(BluetoothDevice device: pairedTorpedos) {
            String name = device.getName();
            discoveredTorpedoNames.add(name);
            // A device already in the map keeps its stored address.
            if(!pendingNameList.contains(name)) {
                deviceList.put(name, "");
            }
        }

        /*
         * Step 2: remove old Torpedo devices if the device has been unpaired.
         */
        for(String name: pendingNameList) {
            if (!discoveredTorpedoNames.contains(name)) {
                deviceList.remove(name);
            }
        }

        /*
         * Step 3: ensure all devices are connected
         */
        for (final BluetoothDevice atDevice : pairedTorpedos) {
            String deviceName = atDevice.getName();
            String deviceInfo = deviceList.get(deviceName);
            // Step 1 put every paired name in the map, so get() finds it. The probe's GATT is
            // closed with no callback, so its address alone doesn't show a live connection.
            boolean alreadyConnected = !deviceInfo.isEmpty()
                    && bluetoothManager.getConnectionState(atDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
            if(alreadyConnected) {
                continue;
            }

            // Try to connect to each bonded device that is not connected yet.
            commandQueue.addCommand(null, 200, null); // Wait between each command
            // Connect step, ended either by the GATT callback or, after 1500 ms, by
            // onGattConnectionTimeout().
            commandQueue.addCommand(new Runnable() {
                @Override
                public void run() {
                    tryGattConnection(atDevice);
                }
            }, 1500, new Runnable() {
                @Override
                public void run() {
                    onGattConnectionTimeout(atDevice);
                }
            });
            // A null action with a 200 ms timeout: after the pause, closeGattConnection() closes
            // the probe's GATT and ends the command.
            commandQueue.addCommand(null, 200, new Runnable() {
                @Override
                public void run() {
                    closeGattConnection();
                }
            });
        }
    }
    /**
     * Blocks until the queue's close step runs, then clears the map. The timer keeps raising
     * needToRestart, so a later getDevices() rebuilds the map.
     */
    public void stop() {
        commandQueue.clean(new Runnable() {
            @Override
            public void run() {
                closeGattConnection();
            }
        });
        deviceList.clear();
    }
}
