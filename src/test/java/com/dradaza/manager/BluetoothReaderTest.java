package com.dradaza.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

    @Test
    public void aTapeReadingIsBroadcastAsDataAvailable() {
        String sTape = "00:11:22:AA:BB:CC";
        BluetoothReader objReader = ((BluetoothReader.LocalBinder) Robolectric.buildService(BluetoothReader.class).create().get().onBind(new Intent())).getService();
        objReader.initialize();
        objReader.connect(sTape);

        // The tape: the eTape service with its reading characteristic, then a connection.
        BluetoothGattService gsTape = new BluetoothGattService(UUID.fromString("23455100-8322-1805-a3da-78e4000c659c"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic gcReading = new BluetoothGattCharacteristic(UUID.fromString("23455102-8322-1805-a3da-78e4000c659c"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        gcReading.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gsTape.addCharacteristic(gcReading);
        BluetoothGatt objGatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sTape)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sgTape = shadowOf(objGatt);
        sgTape.addDiscoverableService(gsTape);
        sgTape.notifyConnection(sTape);

        assertEquals(Arrays.asList(gsTape), objReader.getSupportedGattServices());
        objReader.setCharacteristicNotification(gcReading, true);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sgTape.getLatestWrittenBytes());

        gcReading.setValue("12.75 ");
        sgTape.readIncomingCharacteristic(gcReading);

        List<Intent> lSent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<String> lActions = new ArrayList<String>();
        for (Intent intent : lSent)
            lActions.add(intent.getAction());
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"), lActions);
        assertEquals(12.75f, Float.parseFloat(lSent.get(2).getStringExtra("ETAPE_READING")), 0);
    }
}
