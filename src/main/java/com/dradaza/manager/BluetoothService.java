/*
 * Finds a Bluetooth LE device advertising as "eTape" or "T506A" and hands the connection to a
 * separate BluetoothReader service. On each start it gets the adapter when the device supports
 * BLE, runs a scan of up to 30 seconds, and listens for local CONNECT_ETAPE broadcasts that start
 * another scan. A matching advertisement stops the scan, stores the device address, registers a
 * receiver for GATT broadcasts and binds BluetoothReader, whose connection callback connects to
 * that address. GATT broadcasts then set the shared App.bTapeConnected flag, undo the binding on
 * disconnect, and find the reading characteristic to read and subscribe to. Scan outcomes are
 * announced as local SEARCH_ETAPE broadcasts with Found set to Y or N.
 */
package com.dradaza.manager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

//========================================================================================================
public class BluetoothService extends Service {

    /**
     * Scan length in milliseconds (30 seconds) before the delayed task stops an unfinished scan
     * and reports Found=N.
     */
    private static final long BLUETOOTH_SCAN_PERIOD = 30000;
    /**
     * Set in onStartCommand, and only when the package manager reports BLE support.
     */
    private BluetoothAdapter objBluetoothAdapter;

    /**
     * True while a scan runs. It blocks overlapping scans and is cleared by whichever ends the
     * scan first: the timeout task or the first matching advertisement.
     */
    private boolean bScanning = false;
    /**
     * Address of the matched device, written in the scan callback before binding so
     * onServiceConnected can connect to it.
     */
    private String sEtapeAddress = "";

    /**
     * Set when the reader binding connects and cleared when it disconnects; the GATT receiver
     * calls the reader through it.
     */
    private BluetoothReader objBluetoothReader;
    /**
     * The characteristic that currently has notifications enabled, kept so the next service
     * discovery can switch them off before reading.
     */
    private BluetoothGattCharacteristic objBluetoothGattChars;

    /**
     * Returned from onBind so in-process clients can reach this instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Compared case-insensitively with the string form of discovered service and characteristic
     * UUIDs.
     */
    protected static String ETAPE_SERVICE_UUID = "23455100-8322-1805-a3da-78e4000c659c";
    protected static String ETAPE_READING_UUID = "23455102-8322-1805-a3da-78e4000c659c";

    //================================================================================
    public class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    //================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //================================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The adapter is fetched only when BLE is present; the same feature check is repeated
        // below for the log and for the scan decision.
        if ( this.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
            objBluetoothAdapter = ( (BluetoothManager) this.getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();

        if ( !this.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) && App.bDebugBluetooth )
            Log.e( "Quonda" , "BLUE No Support" );

        // A scan is requested on every start command; scanBluetoothLeDevices returns at once if
        // one is already running.
        if ( ( objBluetoothAdapter != null ) && this.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
            this.scanBluetoothLeDevices();

        // Each start replaces the earlier registration, so one CONNECT_ETAPE is heard once.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( brConnectTape );
        LocalBroadcastManager.getInstance( this ).registerReceiver( brConnectTape , new IntentFilter( "CONNECT_ETAPE" ) );

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY;
    }

    //================================================================================
    @Override
    public boolean stopService( Intent objIntent ) {
        return super.stopService( objIntent );
    }

    //================================================================================
    @Override
    public void onDestroy() {
        // Each unregistration is wrapped because the GATT receiver exists only after a device
        // match and may already be gone after a disconnect; unregistering an unknown receiver
        // throws, and that is ignored.
        super.onDestroy();

        try {
            this.unregisterReceiver( this.brGattUpdateReader );
        }catch( Exception e ){ }

        try {
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( this.brConnectTape );
        }catch( Exception e ){ }
    }

    //================================================================================
    private void scanBluetoothLeDevices() {

        // A second request during a scan is ignored, so a CONNECT_ETAPE mid-scan does not restart
        // the timer.
        if ( bScanning )
            return;

        if ( App.bDebugBluetooth )
            Log.e( "Quonda" , "BLE Scanning Started" );

        // The flag is set before startLeScan so a callback that arrives at once sees an active
        // scan.
        bScanning = true;
        objBluetoothAdapter.startLeScan( BluetoothLeScanCallback );

        // The no-argument Handler uses the calling thread's looper; both callers, onStartCommand
        // and the local CONNECT_ETAPE receiver, run on the main thread.
        new Handler().postDelayed( new Runnable() {

                                       @Override
                                       public void run() {

                                           // When a match has already cleared bScanning, the
                                           // timeout task ends here without stopping the scan
                                           // again or sending a report.
                                           if ( !bScanning )
                                               return;

                                           if ( App.bDebugBluetooth )
                                               Log.e( "Quonda" , "BLE Stopping Scanning" );

                                           // App.bTapeConnected only chooses the debug log line;
                                           // Found=N is sent either way.
                                           if ( !App.bTapeConnected ) {
                                               if ( App.bDebugBluetooth )
                                                   Log.e( "Quonda" , "BLE eTape Device Not Found" );
                                           }

                                           bScanning = false;
                                           objBluetoothAdapter.stopLeScan( BluetoothLeScanCallback );

                                           LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( new Intent( "SEARCH_ETAPE" ).putExtra( "Found" , "N" ) );
                                       }
                                   }
                , BLUETOOTH_SCAN_PERIOD );
    }

    //================================================================================
    // Device scan callback
    private BluetoothAdapter.LeScanCallback BluetoothLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan( final BluetoothDevice device , int rssi , byte[] scanRecord ) {

            // The scan callback work runs on a new thread per advertisement, so several threads
            // can match the same tape at once; only the first one that still sees bScanning set
            // registers the GATT receiver and binds the reader.
            new Thread() {

                @Override
                public void run() {

                    try {
                        if ( App.bDebugBluetooth )
                            Log.e( "Quonda" , "BLE Device: " + device.getName() );

                        // Devices with no advertised name are skipped. Matching uses the name
                        // alone, either of two names, ignoring case.
                        if ( ( device != null ) && ( device.getName() != null ) ) {
                            if ( ( device.getName().equalsIgnoreCase( "eTape" ) ) || ( device.getName().equalsIgnoreCase( "T506A" ) ) ) {

                                // Locking on the service object makes the bScanning check,
                                // receiver registration, binding and scan stop one step across the
                                // per-advertisement threads.
                                synchronized ( BluetoothService.this ) {
                                    // Matches handled after the first one of a scan are dropped.
                                    if ( !bScanning )
                                        return;

                                    sEtapeAddress = device.getAddress();

                                    // Registered before the bind, whose connection callback starts
                                    // the GATT connect, so the first connection broadcast already
                                    // has a listener.
                                    registerReceiver( brGattUpdateReader , getGattUpdateIntentFilters() );
                                    bindService( new Intent( getApplicationContext() , BluetoothReader.class ) , objServiceConnection , BIND_AUTO_CREATE );

                                    // That thread stops the scan and reports Found=Y.
                                    if ( bScanning ) {
                                        objBluetoothAdapter.stopLeScan( BluetoothLeScanCallback );
                                        bScanning = false;

                                        LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( new Intent( "SEARCH_ETAPE" ).putExtra( "Found" , "Y" ) );
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (App.bDebugBluetooth)
                            Log.e( "Quonda" , "BLE Scan Error: " + e.toString() );
                    }
                }
            }.start();
        }
    };

    //================================================================================
    private final BroadcastReceiver brConnectTape = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context , Intent intent ) {
            // Any CONNECT_ETAPE broadcast starts a scan unless one is already running.
            scanBluetoothLeDevices();
        }
    };

    //================================================================================
    private final ServiceConnection objServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName componentName , IBinder service ) {

            Log.e( "Quonda" , "BLE SERVICE CONNECTION" );

            try {
                objBluetoothReader = ( (BluetoothReader.LocalBinder) service ).getService();

                // The connect below runs even when initialize reports failure; the result is only
                // logged.
                if ( !objBluetoothReader.initialize() ) {

                    if ( App.bDebugBluetooth )
                        Log.e( "Quonda" , "BLE Service Initialization failed" );

                } else {
                    if ( App.bDebugBluetooth )
                        Log.e( "Quonda" , "BLE Service Initialized" );
                }
                // Uses the address stored by the scan callback that made this binding.
                objBluetoothReader.connect( sEtapeAddress );
            } catch ( Exception e ) {
                Log.e( "Quonda" , "BLE SERVICE CONNECTION ERROR: " + e.toString() );
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName ) {

            if ( App.bDebugBluetooth )
                Log.e( "Quonda" , "BLE Service Disconnected" );

            // The reader reference, the shared connected flag and the GATT receiver are all
            // dropped, so the next match must register and bind again.
            unbindService( objServiceConnection );
            objBluetoothReader = null;
            App.bTapeConnected = false;

            unregisterReceiver( brGattUpdateReader );
        }
    };

    //================================================================================
    private final BroadcastReceiver brGattUpdateReader = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context , Intent intent ) {

            String action = intent.getAction();

            // Actions are compared exactly and must match the strings BluetoothReader sends and
            // the ones listed in getGattUpdateIntentFilters.
            if ( "ACTION_GATT_CONNECTED".equals( action ) ) {

                if ( App.bDebugBluetooth )
                    Log.e( "Quonda" , "BLE eTape Device Connected" );

                // App.bTapeConnected is the connection state shared with the rest of the app; the
                // scan timeout reads it for its log.
                App.bTapeConnected = true;

            } else if ( "ACTION_GATT_DISCONNECTED".equals( action ) ) {

                App.bTapeConnected = false;

                if ( App.bDebugBluetooth )
                    Log.e( "Quonda" , "BLE eTape Device Disconnected" );

                // A GATT disconnect stops the reader service and releases the binding and the
                // receiver made in the scan callback, so a later scan binds and connects afresh.
                stopService( new Intent( getApplicationContext() , BluetoothReader.class ) );
                unbindService( objServiceConnection );
                unregisterReceiver( brGattUpdateReader );

            } else if ( "ACTION_GATT_SERVICES_DISCOVERED".equals( action ) ) {

                BluetoothGattCharacteristic objCharacteristic = null;
                int iCharProps;

                // Only the first service with the eTape UUID is searched for the reading characteristic
                for ( BluetoothGattService gattService : objBluetoothReader.getSupportedGattServices() ) {

                    if ( !gattService.getUuid().toString().equalsIgnoreCase( ETAPE_SERVICE_UUID ) )
                        continue;

                    for ( BluetoothGattCharacteristic characteristic : gattService.getCharacteristics() ) {

                        if ( !characteristic.getUuid().toString().equalsIgnoreCase( ETAPE_READING_UUID ) )
                            continue;

                        objCharacteristic = characteristic;
                        break;

                    }

                    break;
                }

                // Without the reading characteristic nothing is read or subscribed.
                if ( objCharacteristic == null )
                    return;

                // Example: properties with both READ (0x02) and NOTIFY (0x10) set take both
                // branches. Any earlier subscription is switched off, a read is issued, then
                // notifications are enabled on this characteristic.
                iCharProps = objCharacteristic.getProperties();

                // The characteristic is read only when it supports reads, and subscribed only when
                // it supports notifications.
                if ( ( iCharProps & BluetoothGattCharacteristic.PROPERTY_READ ) > 0 ) {
                    // If there is an active notification on a characteristic, clear it first so
                    // that notifications using the BLE C.C.C will not be rejected.
                    if ( objBluetoothGattChars != null ) {
                        objBluetoothReader.setCharacteristicNotification( objBluetoothGattChars , false );
                        objBluetoothGattChars = null;
                    }
                    objBluetoothReader.readCharacteristic( objCharacteristic );
                }
                if ( ( iCharProps & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) > 0 ) {
                    // Kept so the next services-discovered broadcast can switch these
                    // notifications off first.
                    objBluetoothGattChars = objCharacteristic;
                    // Enable notification on peripheral device.
                    objBluetoothReader.setCharacteristicNotification( objCharacteristic , true );
                }

            } else if ( "ACTION_DATA_AVAILABLE".equals( action ) ) {

                // Readings arrive in the ETAPE_READING extra and are only logged here.
                if ( App.bDebugBluetooth )
                    Log.e( "Quonda" , "BLE Reading: " + intent.getStringExtra( "ETAPE_READING" ) );

            }
        }
    };

    //================================================================================
    private static IntentFilter getGattUpdateIntentFilters() {

        // Holds the four actions the GATT receiver handles. That receiver is registered with
        // Context.registerReceiver, not LocalBroadcastManager, so only app-wide broadcasts of
        // these actions reach it.
        final IntentFilter objFilter = new IntentFilter();

        objFilter.addAction( "ACTION_GATT_CONNECTED" );
        objFilter.addAction( "ACTION_GATT_DISCONNECTED" );
        objFilter.addAction( "ACTION_GATT_SERVICES_DISCOVERED" );
        objFilter.addAction( "ACTION_DATA_AVAILABLE" );

        return objFilter;
    }

}

//========================================================================================================
