/*
 * Bound service that owns one GATT connection. A client binds, gets the service from LocalBinder,
 * calls initialize, and then calls connect with the device address. Connection, disconnection and
 * service discovery are announced as broadcasts with fixed action strings. After
 * ACTION_GATT_SERVICES_DISCOVERED the client can list services, read a characteristic, or enable
 * notifications. Every value that arrives goes out as ACTION_DATA_AVAILABLE with the
 * "ETAPE_READING" extra.
 */
package com.dradaza.manager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the GATT connection to the eTape. It reports to BluetoothService and the
 * measurement screen with global broadcasts.
 */
public class BluetoothReader extends Service {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The adapter is set by initialize. connect needs it and fails with a null reference if
     * initialize was not called first.
     */
    private BluetoothAdapter objBluetoothAdapter;
    /**
     * connect replaces this with each new connection. Every other GATT call needs it to be
     * non-null.
     */
    private BluetoothGatt objBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so bound clients call its methods directly.
         */
        BluetoothReader getService() {
            return BluetoothReader.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // close releases the connection and the resources behind it when the service is unbound
        // and destroyed.
        if (objBluetoothGatt != null)
            objBluetoothGatt.close();
    }

    public boolean initialize() {
        // With no BluetoothManager, the adapter stays null and initialize reports false.
        BluetoothManager objBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (objBluetoothManager != null)
            objBluetoothAdapter = objBluetoothManager.getAdapter();
        return (objBluetoothAdapter != null);
    }

    public boolean connect(String sAddress) {
        // autoConnect is false, so this is a direct connection attempt. True means only that a
        // BluetoothGatt object was created; the actual connection is reported later by the
        // callback.
        objBluetoothGatt = objBluetoothAdapter.getRemoteDevice(sAddress).connectGatt(this, false, objGattCallback);
        return (objBluetoothGatt != null);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // The list is empty until service discovery has completed.
        return objBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic objCharacteristic) {
        // The value arrives later in onCharacteristicRead and is then broadcast.
        objBluetoothGatt.readCharacteristic(objCharacteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic objCharacteristic, boolean bEnabled) {
        // When bEnabled is false, only the local flag is cleared; the descriptor is not written.
        objBluetoothGatt.setCharacteristicNotification(objCharacteristic, bEnabled);

        // The tape only sends notifications once its CCC descriptor says so.
        BluetoothGattDescriptor objDescriptor = objCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (bEnabled && objDescriptor != null) {
            objDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            objBluetoothGatt.writeDescriptor(objDescriptor);
        }
    }

    /**
     * The system calls these callbacks on a binder thread, not on the main thread.
     */
    private final BluetoothGattCallback objGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent("ACTION_GATT_CONNECTED"));
                // Discovery starts as soon as the link is up, so clients only have to wait for the
                // discovered broadcast.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent("ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS)
                sendBroadcast(new Intent("ACTION_GATT_SERVICES_DISCOVERED"));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                sendReading(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications arrive here once setCharacteristicNotification has enabled them on the
            // device.
            sendReading(characteristic);
        }
    };

    // The reading is taken as the characteristic's text (e.g. "12.5"), trimmed.
    private void sendReading(BluetoothGattCharacteristic objCharacteristic) {
        // The text is decoded from offset 0, so the whole characteristic value is used.
        sendBroadcast(new Intent("ACTION_DATA_AVAILABLE").putExtra("ETAPE_READING", objCharacteristic.getStringValue(0).trim()));
    }
}
