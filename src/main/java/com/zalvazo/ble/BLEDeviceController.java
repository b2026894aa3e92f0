/*
 * Connects to one already-bonded BLE device chosen by address and exposes it to native code.
 * start() opens a GATT connection guarded by a 5 s timer, and the callback sets the status to
 * CONNECTED, then READY after service discovery, or ON_ERROR. createCharacteristic() maps service
 * and characteristic UUIDs to small integer handles and queues a descriptor write that enables
 * notifications, and write() queues characteristic writes by handle. GATT write callbacks complete
 * the BLECommandQueue head, so queued operations run one at a time. disconnect() empties the queue
 * and closes the connection.
 */
package com.zalvazo.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BLEDeviceController {
    private static final String TAG = "Zalvazo";

    /**
     * Passed as the status of the disconnect callback that the connection timer fakes; that
     * callback only logs it.
     */
    public static int BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED = 62;
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Time start() gives the device to report any connection state change before the timer
     * disconnects.
     */
    public static int CONNECTION_TIMEOUT_IN_MS = 5000;

    private final Activity activity;
    /**
     * Passed back unchanged with every notification to the native notificationCallback.
     */
    private final long host;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGattCallback bluetoothCallbacks = null;
    private BluetoothGatt bluetoothGatt = null;

    /**
     * Keys are handles from createCharacteristic(): 1, 2, 3 and so on, in creation order.
     */
    private Map<Integer, BluetoothGattCharacteristic> intToCharacteristic = new HashMap<Integer, BluetoothGattCharacteristic>();

    // Order matters: getStatus() returns the ordinal
    public enum Status {
        UNKNOWN,
        PENDING,
        ON_ERROR,
        CONNECTED,
        READY,
        DISCONNECTED,
    }

    /**
     * Set by start(), the GATT callbacks and disconnect(). Once ON_ERROR,
     * onConnectionStateChange() ignores every later state change until disconnect() sets
     * DISCONNECTED.
     */
    private Status connectionStatus = Status.UNKNOWN;
    private BluetoothDevice selectedDevice = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable = null;
    private BLECommandQueue commandQueue;

    /**
     * The device is looked up once, here. If Bluetooth is off or no bonded device has this
     * address, it stays null and start() only sets ON_ERROR.
     */
    public BLEDeviceController(Activity act, long hostHandle, String address) {
        this.activity = act;
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.host = hostHandle;
        this.commandQueue = new BLECommandQueue();

        this.selectedDevice = getSelectedDevice(address);
    }

    public void terminate() {
        // A pending timer would disconnect through the ended queue and wait forever.
        cancelConnectionTimer();
        this.commandQueue.close();
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Exact string match against bonded devices only, so a device that is not bonded is never
     * found.
     */
    private BluetoothDevice getSelectedDevice(String address) {
        if(!bluetoothAdapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice atDevice : devices) {
            if(atDevice.getAddress().equals(address)) {
                return atDevice;
            }
        }
        return null;
    }

    /**
     * Must run before createCharacteristic(), write() or disconnect() use bluetoothGatt. With
     * autoConnect true the connection may wait for the device, and the timer bounds that wait to
     * CONNECTION_TIMEOUT_IN_MS.
     */
    public void start() {
        if(selectedDevice == null) {
            connectionStatus = Status.ON_ERROR;
            return;
        }
        bluetoothCallbacks = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if(connectionStatus == Status.ON_ERROR) {
                    return;
                }
                if(newState == BluetoothGatt.STATE_CONNECTED) {

                    Log.i(TAG, "connected to: " + gatt.getDevice().getName());
                    // Status becomes READY only in onServicesDiscovered(); before that,
                    // createCharacteristic() finds no service and returns -1. CONNECTED is set
                    // first, since the discovery may answer before discoverServices() returns.
                    connectionStatus = Status.CONNECTED;
                    gatt.discoverServices();
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                } else {
                    Log.w(TAG, "onConnectionStateChange received: "+ newState + " + " + status);
                    connectionStatus = Status.ON_ERROR;
                }

                // Any state change, success or failure, stops the timer. The cancel is posted to
                // mainHandler, the handler the timer runs on.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelConnectionTimer();
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "Services Discovered received");
                    connectionStatus = Status.READY;
                } else {
                    connectionStatus = Status.ON_ERROR;
                    Log.w(TAG, "onServicesDiscovered received: "+ status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                String serviceUUID = characteristic.getService().getUuid().toString();
                String characteristicUUID = characteristic.getUuid().toString();

                Log.d(TAG, "onCharacteristicChanged received: "+ serviceUUID + " " + characteristicUUID);
                final byte[] byteValues = characteristic.getValue();

                // Hand a copy of the value to native code
                final byte[] copy = new byte[byteValues.length];
                System.arraycopy(byteValues, 0, copy, 0, byteValues.length);

                // Called directly from the GATT callback, so native code receives the value on
                // that callback's thread.
                notificationCallback(BLEDeviceController.this.host, serviceUUID, characteristicUUID, copy);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                // Ends the queued write command so the next queued operation can start.
                commandQueue.completedCommand();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                // Ends the queued notification-enabling descriptor write from
                // createCharacteristic().
                commandQueue.completedCommand();
            }
        };

        // Short pause before connecting and starting the connection timer.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bluetoothGatt = selectedDevice.connectGatt(activity, true, bluetoothCallbacks, BluetoothDevice.TRANSPORT_LE);
        startConnectionTimer();
    }

    /**
     * Replaces any running timer. When it fires on the main thread, it calls disconnect(), which
     * blocks until the queue's close step has run. It then feeds the callback a fake
     * STATE_DISCONNECTED. disconnect() leaves the status at DISCONNECTED, which the callback does
     * not ignore, so the status ends at ON_ERROR.
     */
    private void startConnectionTimer() {
        cancelConnectionTimer();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.format("connection timeout, disconnecting '%s'",selectedDevice.getName()));

                BLEDeviceController.this.disconnect();

                BLEDeviceController.this.bluetoothCallbacks.onConnectionStateChange(bluetoothGatt, BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED, BluetoothGatt.STATE_DISCONNECTED);
                timeoutRunnable = null;
            }
        };
        mainHandler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT_IN_MS);
    }

    private void cancelConnectionTimer() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    public void write(final int handle, final byte[] bytes) {
        // The handle must be one returned by createCharacteristic(). The value is stored when the
        // queued write runs, so writes queued to the same handle each send their own value.
        final BluetoothGattCharacteristic characteristic = intToCharacteristic.get(handle);
        // Queued with no timeout, so the queue advances only through onCharacteristicWrite() or
        // the failure branch below.
        commandQueue.addCommand(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(bytes);
                if(!bluetoothGatt.writeCharacteristic(characteristic)) {
                    Log.e(TAG,
                            String.format("ERROR: writeCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                    // writeCharacteristic returned false, so no callback will come. Completing
                    // here keeps later commands from waiting forever.
                    commandQueue.completedCommand();
                }
            }
        });
    }

    /**
     * Returns -1 while services are not yet discovered or when either UUID is missing; otherwise
     * it returns the next handle. Each successful call adds a new handle, even for a pair already
     * mapped, so two calls for the same pair return 1 then 2.
     */
    public int createCharacteristic(String serviceUUID, String characteristicUUID) throws InterruptedException {
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceUUID));
        if(service == null) {
            return -1;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
        if(characteristic == null) {
            return -1;
        }

        // size()+1 gives consecutive handles because entries are never removed: the first call
        // gets 1, the second gets 2.
        int handle = intToCharacteristic.size()+1;
        intToCharacteristic.put(handle, characteristic);

        // Enables notification delivery on this side; the device itself is told through the
        // descriptor write queued below.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if(descriptor != null) {
            // The value is set now and written when the queued command runs.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            commandQueue.addCommand(new Runnable() {
                @Override
                public void run() {
                    if(!bluetoothGatt.writeDescriptor(descriptor)) {
                        Log.e(TAG,
                                String.format("ERROR: writeDescriptor failed for descriptor: %s", descriptor.getUuid()));
                        // No callback follows a refused descriptor write, so the command is
                        // completed here.
                        commandQueue.completedCommand();
                    }
                }
            });
        }
        // Later write() calls to this handle use write without response.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return handle;
    }

    /**
     * Blocks the caller until the queue's close step runs. clean() first drops any queued writes
     * and descriptor writes, so only the close step runs. That step must call completedCommand(),
     * or clean(Runnable) never returns.
     */
    public void disconnect() {
        Log.d(TAG, "Request disconnection");
        cancelConnectionTimer();

        commandQueue.clean(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Closing");
                if(bluetoothGatt!= null) {
                    Log.d(TAG, "Closing controller for "+ (bluetoothGatt.getDevice()==null?"":bluetoothGatt.getDevice().getName()));
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                commandQueue.completedCommand();
            }
        });
        connectionStatus = Status.DISCONNECTED;
    }

    /**
     * With the enum order above: UNKNOWN 0, PENDING 1, ON_ERROR 2, CONNECTED 3, READY 4,
     * DISCONNECTED 5.
     */
    public int getStatus() {
        return connectionStatus.ordinal();
    }

    // Native implementations
    private native void notificationCallback(long host, String serviceUUID, String characteristicUUID, byte[] values);
    public void eventLoopStarted(){}
}
