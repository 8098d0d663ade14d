/*
 * Finds one locker through Bluetooth LE advertising, connects to it, and lets the user open one of
 * up to twenty boxes with slide controls. The scan callback XORs manufacturer data with global.key
 * and matches the decoded locker code against the expected one. StartConnetingThread then calls
 * connectGatt, retries on failure and, after service discovery, starts MonitoringLocker. That
 * thread reads a status characteristic every second. Once a slide clears status, it writes
 * password plus box number and polls until the box reads open, then starts
 * ConfirmDeliveryActivity. Threads and GATT callbacks coordinate only through plain fields, and a
 * connect timeout or repeated read failures end in handleDismiss.
 */
package th.co.melvidor.TwBoxManager.OpenBox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ng.max.slideview.SlideView;

import th.co.melvidor.TwBoxManager.Bluetooth.BleAdvertiseDataInfo;
import th.co.melvidor.TwBoxManager.LockerManage.LockerAccess;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverActivity;
import th.co.melvidor.TwBoxManager.Utils.Calculate;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

/**
 * Each instance starts StartConnetingThread and MonitoringLocker at most once, because a Thread
 * object cannot be started twice. onPause finishes the activity, so every visit to this screen
 * runs on a fresh instance with fresh threads and flags.
 */
public class OpenShareBoxActivity extends AppCompatActivity {

    private static final String TAG = "OpCTRLBx";
    /**
     * Characteristic under LOCKER_SERVICE that OpenBox writes the password-and-box message to.
     * MonitoringLocker passes it in whenever a slide has requested an opening.
     */
    private static final UUID LOCKER_OPEN = UUID.fromString("00011122-3344-5566-7788-99aa00000001");
    private static final int BLE_READ_BOX_SUCCESS = 307;
    private static final int BLE_READ_BOX_ERROR = 308;
    /**
     * Message codes posted to mHandler from the GATT callbacks. The handler has a case only for
     * BLE_DISCONNECTED, so BLE_CONNECTED, BLE_FAIL_TO_CONNECT and the write codes reach it and are
     * dropped without effect.
     */
    private static final int BLE_CONNECTED = 301;
    private static final int BLE_FAIL_TO_CONNECT = 303;
    /**
     * Assigned by leScanCallback when an advertisement matches lockerCode. StartConnetingThread
     * dereferences it only after admvertismentData turns true, and the callback assigns this field
     * before setting that flag.
     */
    BluetoothDevice bteDevice = null;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;
    List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Assigned when the connection comes up and replaced in onServicesDiscovered. OpenBox indexes
     * this list directly, using get(2), for lockers with three or fewer boxes, so its order is the
     * order in which services were discovered.
     */
    List<BluetoothGattService> bluetoothGattServices;
    int connectionStatus;
    /**
     * Shared by the worker threads and the GATT callbacks. It is set null on a clean disconnect,
     * on a failed connection and in BLE_Disconnect, and every thread-side use of it sits inside a
     * try/catch so a null here is logged rather than crashing.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Loop condition of StartConnetingThread. It is cleared by the ten-second timeout, by the
     * hand-off to MonitoringLocker, and by BLE_Disconnect.
     */
    boolean connectingsuccess = true;
    /**
     * Expected locker code. leScanCallback compares the ASCII form of the advertised code against
     * it, so it has to be set before scanning starts.
     */
    String lockerCode = "";
    ScanSettings settings;
    /**
     * Set true only by leScanCallback after a matching advertisement, and never reset. Once it is
     * set, each pass of StartConnetingThread's outer loop enters the connect branch.
     */
    boolean admvertismentData = false;
    /**
     * Connection state shared between the GATT callback and StartConnetingThread. 0 means not
     * started, 1 means waiting for a connect result, 2 means services were discovered, and 3 means
     * the last connect failed and a retry is due.
     */
    int status_ble = 0;
    boolean connectionsuccws = false;
    /**
     * Built non-cancelable in onCreate and shown by Initial_Bluetooth. It is dismissed when
     * services are discovered, when the thread hands off to the monitor, or in handleDismiss.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_share_box);
        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so the back key cannot close the spinner while the connection is being
        // set up.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.ConnectingTwisterBox).toString());
        // Must run before Initial_Bluetooth. The scan callback can fire as soon as scanning
        // starts, and it compares every advertisement against lockerCode.
        lockerCode = global.LockerCode;
        // Scanning and the connect thread start before the slide rows are built. A slide made
        // before the connection exists just leaves status false, and MonitoringLocker acts on it
        // once it starts.
        Initial_Bluetooth();
        TextView tvlockerID = findViewById(R.id.tv_lockerID_CentralBox);
        tvlockerID.setText(global.LockerCode);

        Button btnbackCentalBox = findViewById(R.id.btn_back_OpenShareBox);
        btnbackCentalBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes before ConfirmReceiverActivity is launched.
                // handleDismiss_back then stops the threads and closes any GATT link, without the
                // error dialog that handleDismiss would show.
                finish();
                startActivity(new Intent(getApplication(), ConfirmReceiverActivity.class));
                handleDismiss_back();
            }
        });

        ActionOpenShareBox();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, so the explicit finish only repeats
        // it. The rest mirrors the back button: open ConfirmReceiverActivity, then tear down
        // Bluetooth quietly.
        super.onBackPressed();
        finish();
        startActivity(new Intent(getApplication(), ConfirmReceiverActivity.class));
        handleDismiss_back();
    }

    /**
     * Shows the spinner, obtains the adapter and LE scanner from the system BluetoothManager, and
     * starts an unfiltered scan and the connect thread. It expects Bluetooth to be on, since the
     * scanner is used without a check, and it must run only once per instance because the thread
     * can be started only once.
     */
    void Initial_Bluetooth(){
        progressDialog.show();
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner = btAdapter.getBluetoothLeScanner();
        // Low-latency mode scans continuously at the highest duty cycle, which shortens the time
        // to see the locker's advertisement at the cost of power.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // The empty filter list lets every nearby advertisement reach leScanCallback, which does
        // all the matching itself.
        btScanner.startScan(new ArrayList<ScanFilter>(), settings, leScanCallback);
        StartConnetingThread.start();
    }
    /**
     * Field initializers run when the activity object is constructed, before onCreate, so the
     * ten-second connect window is measured from then. Both values are truncated to whole seconds.
     * For example, millis 1000999 gives 1000, and the window closes at second 1010, only about 9.0
     * seconds later.
     */
    long millis = System.currentTimeMillis();
    long seconds = millis/1000;
    /**
     * Polls every 100 ms until the scan callback flags a matching locker, then drives connectGatt
     * and its retries by watching status_ble. On success it starts MonitoringLocker; on timeout or
     * five retries it calls handleDismiss.
     */
    final Thread StartConnetingThread = new Thread() {
        public void run() {
            while (connectingsuccess) {
                long millis = System.currentTimeMillis();
                long seconds_now = millis/1000;
                Log.d("Cread",seconds_now +">"+seconds +"=="+(seconds_now-seconds));
                // Timeout branch. It clears the loop flag and dismisses, but the rest of this
                // iteration still runs, including the connect branch if a locker was already
                // found.
                if((seconds_now-seconds)>=10){
                    connectingsuccess = false;
                    handleDismiss();
                }
                if (admvertismentData) {
                    Log.d("Cread", "admvertismentData");
                    // Direct connection with autoConnect false. Its outcome arrives in
                    // bleGattCallback, which moves status_ble to 2 after discovery or to 3 on
                    // failure.
                    bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);
                    // Counts reconnect attempts made after failed connections, not the first
                    // connectGatt call.
                    int cunt = 0;
                    // connection is set true by the scan callback and cleared by BLE_Disconnect,
                    // so handleDismiss or onPause also ends this inner loop.
                    while (connection) {
                        Log.d("Cread", "connection=" + status_ble);
                        // Gives up after five reconnects or when the ten-second window closes.
                        // Trace: the first attempt fails and cunt becomes 1, and so on, until the
                        // fifth failure issues a fifth reconnect and sets cunt to 5. The next pass
                        // then dismisses without waiting for that last attempt's result.
                        if(cunt ==5 || System.currentTimeMillis()/1000-seconds >= 10){
                            handleDismiss();
                            break;
                        }else{
                            // Still waiting on the GATT callback, so it sleeps 100 ms between
                            // checks.
                            if (status_ble == 1) {
                                try {
                                    sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else if (status_ble == 2) {
                                progressDialog.dismiss();
                                Log.d("Cread", "connectionsuccws");
                                MonitoringLocker.start();
                                connectingsuccess = false;
                                connectionsuccws = false;
                                break;
                            }
                            else if (status_ble == 3) {
                                Log.d("Cread", "connect Fail");
                                bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);
                                status_ble = 1;
                                cunt++;
                            }
                        }
                    }
                }
                // Paces the search for a matching advertisement at about ten checks per second.
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private static final UUID LOCKER_READ_STATUS_BOX2 = UUID.fromString("00011122-3344-5566-7788-99aa00000003");

    /**
     * Cleared before each OpenBox and set only by onCharacteristicRead. For three-byte replies it
     * stays false; for a 20-byte reply it turns true when the chosen box's byte equals 1; for any
     * other length it turns true when the first byte equals 1.
     */
    private boolean openBoxResult = false;
    private static final UUID LOCKER_READ_STATUS_BOX3 = UUID.fromString("00011122-3344-5566-7788-99aa00000004");
    /**
     * Cleared before each periodic status read. onCharacteristicRead sets it only for 3- or
     * 20-byte replies, so a reply of any other length counts as a failed read.
     */
    private boolean readLockerStatus = false;
    /**
     * UUID.fromString parses hex digits case-insensitively, so the uppercase letters here give the
     * same UUID as lowercase ones would.
     */
    private static final UUID LOCKER_READ_STATUS_ALL = UUID.fromString("00011122-3344-5566-7788-99AA00000007");
    private static final UUID LOCKER_READ_STATUS_BOX1 = UUID.fromString("00011122-3344-5566-7788-99aa00000002");
    private boolean openLockerstatus = false;
    /**
     * Parent service that holds both LOCKER_OPEN and LOCKER_READ_STATUS_ALL.
     */
    private static final UUID LOCKER_SERVICE = UUID.fromString("00011122-3344-5566-7788-99aa00000000");
    /**
     * Chosen box, from 1 to 20, or 0 when nothing is chosen. No shown code resets it, so after the
     * first successful slide only that same box's slide passes its listener gate.
     */
    private int willOpenBoxNumber = 0;
    /**
     * Set from willOpenBoxNumber in the same listener, so the two always hold the same value in
     * the shown code.
     */
    private int willOpenBoxNumber_BK = 0;
    public static String[] key = {"00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00"};
    /**
     * Copied from global.LockerPassword when a slide completes. OpenBox prefixes it to the box
     * number.
     */
    String passwordBox;
    /**
     * Loop flag of MonitoringLocker. It is set true on service discovery and cleared by
     * BLE_Disconnect or after five failed status reads in a row.
     */
    boolean loopRead = true;
    // A slide sets it false last, after the box and password that the monitor then sends.
    volatile boolean status = true;
    /**
     * Runs only after services are discovered. Each pass either performs a requested opening
     * through the blocking OpenBox, or reads the all-status characteristic and waits one second to
     * see whether a reply arrived.
     */
    final Thread MonitoringLocker = new Thread() {
        public void run() {
            // consecutive failed status reads; reset after every successful read
            int monitor_count = 0;
            while (loopRead){
                if(status==false){
                    Log.d("Cread","Send_Tobox");
                    // A status read in the other branch can also set openBoxResult once a box is
                    // chosen. Clearing it here means only reads made inside this OpenBox call
                    // decide the outcome.
                    openBoxResult = false;
                    OpenBox(passwordBox,willOpenBoxNumber, LOCKER_OPEN);
                    // On success OpenBox has already started the next screen. The failure dialog
                    // is posted only when a real box number was chosen.
                    if(!openBoxResult){
                        if(willOpenBoxNumber > 0){
                            // The AsyncTask's onPostExecute runs on the main thread, which lets
                            // this worker thread trigger the dialog.
                            new OpenBoxFailProcess().execute();
                        }
                    }
                    // Puts the loop back into status-read mode. Sliding the same box again clears
                    // status and causes a fresh attempt.
                    status = true;
                }else{
                    readLockerStatus = false;
                    try {
                        // If bluetoothGatt is null or the service is missing, the resulting
                        // exception is only logged. That pass then counts as a failed read.
                        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                        bluetoothGatt.readCharacteristic(characteristic);
                    } catch (Exception ex) {
                        Log.i("Cread", ex.getMessage());
                    }
                    try {
                        // The reply arrives asynchronously in onCharacteristicRead, so the
                        // one-second wait is what gives readLockerStatus time to be set before it
                        // is checked.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(readLockerStatus){
                        Log.d("Cread","read_Success");
                        monitor_count = 0;
                    }else{
                        monitor_count++;
                        // With a one-second wait per read, five misses in a row take about five
                        // seconds before the session is dropped.
                        if(monitor_count<5){
                            Log.d("Cread","read_Fail="+monitor_count);
                        }else{
                            loopRead = false;
                            // Skips the error dialog when the activity is already finishing, for
                            // example after onPause.
                            if(!isFinishing()){
                                handleDismiss();
                            }
                        }
                    }
                }
            }
            // Runs once, after the loop ends, and then the thread exits.
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Matches the target locker among scanned advertisements. On the first match it records the
     * device, stops scanning and raises the flags that StartConnetingThread is polling.
     */
    public ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String strData = null;
            // Splits the raw advertisement bytes into AD structures, and each one is examined
            // separately.
            for (ADStructure structure : ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes()))
            {
                // 0xFF is the Bluetooth AD type for manufacturer-specific data, and only those
                // structures are decoded.
                if (structure.getType()==0xFF)
                {
                    // Hex text at two characters per byte, so every character offset below is
                    // twice a byte offset.
                    strData = Calculate.byteArrayToHex(structure.getData());
                    try {
                        // Characters 4 to 8 are the hex of manufacturer-data bytes 2 and 3, and
                        // they must equal the literal "beac". A structure shorter than 4 bytes
                        // makes substring throw, and the catch below skips it.
                        String whatBeacon = strData.substring(4, 8);
                        if (whatBeacon.equals("beac")) {
                            Log.i(TAG, "Beac=" + whatBeacon);
                            String Data = strData.substring(0, strData.length());
                            Log.i(TAG, "DAta=" + Data);
                            // Calculate.cover_cut_2_string turns the hex text into the list of
                            // pieces that the XOR loop below indexes one by one.
                            ArrayList<String> dataList = Calculate.cover_cut_2_string(Data);
                            Log.i(TAG, "dataList=" + dataList);

                            int dataIndex = 2;
                            // dataIndex 2 is passed to Calculate.pudStringO unchanged. Its result
                            // is the list that gets XORed with global.key.
                            ArrayList<String> dataList_XOR = Calculate.pudStringO(dataList, dataIndex);
                            Log.i(TAG, "NewdataList=" + dataList_XOR);

                            String newRawData = "";
                            Log.i(TAG, global.key.length + "==Size==" + dataList_XOR.size());
                            // Runs global.key.length times and pairs element i of the key with
                            // element i of the list. If the list is shorter, get throws and the
                            // advertisement is dropped by the catch below.
                            for (int i = 0; i < global.key.length; i++) {
                                newRawData = newRawData + Calculate.xorHex(global.key[i], dataList_XOR.get(i));
                            }
                            Log.i(TAG, "XOR=" + newRawData);
                            // Field offsets in hex characters: header 8–12 is bytes 4–5, locker
                            // code 12–34 is 22 characters or 11 bytes, battery 34–38, one byte
                            // each for three box flags at 38–44, and firmware 44–48. Any result
                            // shorter than 48 characters throws here and is skipped.
                            String header = newRawData.substring(8, 12);
                            Log.i(TAG, "header=" + header);

                            String lockerCodeHex = newRawData.substring(12, 34);
                            Log.i(TAG, "locker code=" + lockerCodeHex);

                            String battery = newRawData.substring(34, 38);
                            Log.i(TAG, "battery_level =" + battery);

                            String b0x1 = newRawData.substring(38, 40);
                            Log.i(TAG, "B0x1 =" + b0x1);

                            String b0x2 = newRawData.substring(40, 42);
                            Log.i(TAG, "B0x2 =" + b0x2);
                            String b0x3 = newRawData.substring(42, 44);
                            Log.i(TAG, "B0x3 =" + b0x3);
                            String firmware = newRawData.substring(44, 48);
                            Log.i(TAG, "firmware_id =" + firmware);
                            // receive data from beacon.
                            String ascii = Calculate.HoxtoAscii(lockerCodeHex);
                            Log.i(TAG, "ascii=" + ascii);
                            // A match needs both the decoded code equal to lockerCode and the
                            // header equal to the literal "2537". Any other advertisement is
                            // ignored and scanning continues.
                            if (ascii.equals(lockerCode) && header.equals("2537")) {
                                Log.d(TAG, "***Found Locker:" + ascii);
                                // The device is stored first, then scanning is stopped, then the
                                // flags are set in the order the connect thread relies on:
                                // admvertismentData starts the connect branch, connection allows
                                // its inner loop, and status 1 marks that it is waiting.
                                bteDevice = result.getDevice();
                                stopBleScanning();
                                Log.i(TAG, "*** Connecting to device");
                                admvertismentData = true;
                                connection = true;
                                status_ble = 1;
                            }
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "!!!Exception leScanCallback Message: " + e.getLocalizedMessage());
                    }
                }
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                showDialogOKUpdata("Ble Error code " + errorCode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showDialogOKUpdata offers only a negative button, so that is the only
                        // case to handle.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Turns off the device's Bluetooth adapter, returns to
                                // MainActivity and closes this screen.
                                btAdapter.disable();
                                startActivity(new Intent(getApplication(), MainActivity.class));
                                finish();
                                break;
                        }
                    }
                });
            }
        }
    };
    /**
     * Inner-loop flag of StartConnetingThread. It is raised by the scan callback and cleared by
     * BLE_Disconnect.
     */
    boolean connection = false;
    /**
     * Built in a field initializer on the main thread, so its messages are handled on the main
     * looper. BLE_DISCONNECTED is only logged, and every other code falls through with no effect.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BLE_DISCONNECTED:
                    Log.i(TAG, "LockerActivity: BLE_DISCONNECTED");
                    break;
            }
        }
    };
    private static final int BLE_DISCONNECTED = 302;
    private static final int BLE_DISCOVERED_SERVICE = 304;
    private static final int BLE_WRITE_BOX_ERROR = 306;
    private static final int BLE_WRITE_BOX_SUCCESS = 305;
    /**
     * Receives GATT events on a binder thread and passes results to the worker threads through
     * status_ble, readLockerStatus and openBoxResult rather than through mHandler.
     */
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A successful connection starts service discovery. The connect thread keeps waiting
            // at status 1 until onServicesDiscovered sets it to 2.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                mHandler.sendEmptyMessage(BLE_CONNECTED);
                connectionsuccws = true;
                bluetoothGatt.discoverServices();
                // Takes the service list before discovery completes. The list must be non-null
                // because onServicesDiscovered calls clear on it before replacing it.
                bluetoothGattServices = bluetoothGatt.getServices();
                Log.d("Cread", "LockerActivity: BLE: BLE_CONNECTED");
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                bluetoothGatt = null;
                gatt.close();
                mHandler.sendEmptyMessage(BLE_DISCONNECTED);
                Log.d("Cread", "LockerActivity: BLE: BLE_DISCONNECTED");
            } else {
                // Any non-success status, whatever the new state, is treated as a failed
                // connection. The GATT object is closed and status_ble becomes 3, which makes
                // StartConnetingThread issue a new connectGatt.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectionsuccws = false;
                    gatt.disconnect();
                    gatt.close();
                    bluetoothGatt = null;
                    connectionStatus = -1;
                    mHandler.sendEmptyMessage(BLE_FAIL_TO_CONNECT);
                    status_ble = 3;
                    Log.d("Cread", "LockerActivity: BLE: !!!BLE_FAIL_TO_CONNECT");
                    Log.i(TAG, "BLE: !!!BLE_FAIL_TO_CONNECT");
                }
            }
        }
        // Only logs each discovered service UUID and its characteristics, and returns at once on a
        // null list.
        private void displayGattServices(List<BluetoothGattService> gattServices) {
            if (gattServices == null) return;
            for (BluetoothGattService gattService : gattServices) {
                Log.i(TAG, "ServiceOpenBOX discovered: " + gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Log.i(TAG, "Characteristic discovered for service: " + gattCharacteristic.getUuid().toString());
                }
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Relies on the list assigned at connection time being non-null. The status argument
            // is not checked, so a failed discovery still counts as success.
            bluetoothGattServices.clear();
            bluetoothGattServices = gatt.getServices();
            displayGattServices(bluetoothGattServices);
            // Status 2 is the signal that StartConnetingThread waits for before starting
            // MonitoringLocker. loopRead is made true before that thread begins its loop.
            status_ble = 2;
            loopRead = true;
            progressDialog.dismiss();
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                Log.i("Cread","length = "+ data.length);
                // A three-byte reply counts as a successful status read. When its first two bytes
                // are both 1, the session ends through handleDismiss.
                if(data.length == 3){
                    readLockerStatus = true;
                    if (data[0] == 1 && data[1] == 1) {
                        handleDismiss();
                    }
                }
                else if(data.length == 20){
                    readLockerStatus = true;
                    Log.i("Cread","StatusBox= "+data[0]+data[1]+data[2]+data[3]+data[4]);
                    if(willOpenBoxNumber>0){
                        if(data[willOpenBoxNumber-1]==1){
                           openBoxResult=true;
                        }
                    }
                }
                else{
                    if(willOpenBoxNumber>0){
                        if(data[0]==1){
                            Log.i("Cread","BLE: Read Open locker status Success+++");
                            openBoxResult = true;
                        }else{
                            Log.i("Cread","BLE: Read Open locker status Error!!!");
                        }
                    }
                }
            } else {
                Log.i("Cread","BLE: onCharacteristicRead Error!!!");
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "BLE: onCharacteristicWrite gat_success+++");
                mHandler.sendEmptyMessage(BLE_WRITE_BOX_SUCCESS);
            } else {
                Log.i(TAG, "BLE: onCharacteristicWrite Error!!!");
                mHandler.sendEmptyMessage(BLE_WRITE_BOX_ERROR);
            }
        }
    };

    /**
     * Disables all twenty slides, then re-enables only the chosen box, so no other box can be slid
     * during or after an opening attempt. A value of 0 or above 20 leaves every slide disabled. It
     * touches views, so it runs from the slide listeners on the main thread.
     */
    void ProtectSlideOther(){
        btn_openboxID1.setEnabled(false);
        btn_openboxID2.setEnabled(false);
        btn_openboxID3.setEnabled(false);
        btn_openboxID4.setEnabled(false);
        btn_openboxID5.setEnabled(false);
        btn_openboxID6.setEnabled(false);
        btn_openboxID7.setEnabled(false);
        btn_openboxID8.setEnabled(false);
        btn_openboxID9.setEnabled(false);
        btn_openboxID10.setEnabled(false);
        btn_openboxID11.setEnabled(false);
        btn_openboxID12.setEnabled(false);
        btn_openboxID13.setEnabled(false);
        btn_openboxID14.setEnabled(false);
        btn_openboxID15.setEnabled(false);
        btn_openboxID16.setEnabled(false);
        btn_openboxID17.setEnabled(false);
        btn_openboxID18.setEnabled(false);
        btn_openboxID19.setEnabled(false);
        btn_openboxID20.setEnabled(false);

        switch (willOpenBoxNumber){
            case 1:{btn_openboxID1.setEnabled(true);break;}
            case 2:{btn_openboxID2.setEnabled(true);break;}
            case 3:{btn_openboxID3.setEnabled(true);break;}
            case 4:{btn_openboxID4.setEnabled(true);break;}
            case 5:{btn_openboxID5.setEnabled(true);break;}
            case 6:{btn_openboxID6.setEnabled(true);break;}
            case 7:{btn_openboxID7.setEnabled(true);break;}
            case 8:{btn_openboxID8.setEnabled(true);break;}
            case 9:{btn_openboxID9.setEnabled(true);break;}
            case 10:{btn_openboxID10.setEnabled(true);break;}
            case 11:{btn_openboxID11.setEnabled(true);break;}
            case 12:{btn_openboxID12.setEnabled(true);break;}
            case 13:{btn_openboxID13.setEnabled(true);break;}
            case 14:{btn_openboxID14.setEnabled(true);break;}
            case 15:{btn_openboxID15.setEnabled(true);break;}
            case 16:{btn_openboxID16.setEnabled(true);break;}
            case 17:{btn_openboxID17.setEnabled(true);break;}
            case 18:{btn_openboxID18.setEnabled(true);break;}
            case 19:{btn_openboxID19.setEnabled(true);break;}
            case 20:{btn_openboxID20.setEnabled(true);break;}
        }
    }
    /**
     * Assigned one by one in ActionOpenShareBox. Each findViewById runs whether or not the row is
     * shown, so ProtectSlideOther can reach all twenty.
     */
    SlideView btn_openboxID1;
    SlideView btn_openboxID2;
    SlideView btn_openboxID3;
    SlideView btn_openboxID4;
    SlideView btn_openboxID5;
    SlideView btn_openboxID6;
    SlideView btn_openboxID7;
    SlideView btn_openboxID8;
    SlideView btn_openboxID9;
    SlideView btn_openboxID10;
    SlideView btn_openboxID11;
    SlideView btn_openboxID12;
    SlideView btn_openboxID13;
    SlideView btn_openboxID14;
    SlideView btn_openboxID15;
    SlideView btn_openboxID16;
    SlideView btn_openboxID17;
    SlideView btn_openboxID18;
    SlideView btn_openboxID19;
    SlideView btn_openboxID20;
    /**
     * For each box 1 to 20 it asks LockerAccess whether the row is shown and whether it is
     * accessible. A hidden row is removed from the layout, a shown but inaccessible row is locked
     * and greyed, and an accessible row gets a listener that records the chosen box and clears
     * status.
     */
    void ActionOpenShareBox(){
        Log.d(TAG,"ActionOpenCentralBox");
        // Loaded once and shared by all twenty rows. Only the lock image is applied, on rows
        // without access.
        final Drawable unlock = getResources().getDrawable(R.mipmap.tw_unlock);
        final Drawable lock = getResources().getDrawable(R.mipmap.tw_lock);
        // Red slide track for usable boxes and light grey for locked ones, resolved once for all
        // rows.
        final ColorStateList colorStatus = ColorStateList.valueOf(getResources().getColor(R.color.red_primary));
        final ColorStateList colorOff = ColorStateList.valueOf(getResources().getColor(R.color.gray_light));

        btn_openboxID1 = findViewById(R.id.openboxID1);
        LinearLayout layout_BoxID1 = findViewById(R.id.layout_BoxID1);
        // Box 1 sets the pattern that every later block copies, and each of them follows the same
        // branches.
        if (LockerAccess.Find_LockerBoxId_Show(1)) {
            if (LockerAccess.Find_LockerBoxId_Access(1)) {
                Log.d(TAG,"Can Access_BoxID1");
                layout_BoxID1.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID1.setSlideBackgroundColor(colorStatus);
                btn_openboxID1.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        // With global.Enable_Bluetooth false the slide completes visually but
                        // records nothing and gives no feedback.
                        if (global.Enable_Bluetooth) {
                            // Passes when no box is chosen yet, or when this box is the one
                            // already chosen. That lets the same box be retried after a failure
                            // while every other box is refused.
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 1){
                                // A null item shows a toast and leaves the choice untouched, so
                                // other boxes stay selectable.
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(1);
                                if(item!=null){
                                    // This boxID is overwritten with the plain box number by
                                    // OpenBoxSuccess after a successful opening.
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =1;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    // Runs after status is cleared. The monitor thread may already
                                    // be sending the request while the other slides are being
                                    // disabled.
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                // Without access the row stays visible but gets the lock image, is disabled and
                // has no listener, so sliding it does nothing.
                Log.d(TAG,"Can not Access_BoxID1");
                layout_BoxID1.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID1.setButtonImage(lock);
                btn_openboxID1.setEnabled(false);
                btn_openboxID1.setSlideBackgroundColor(colorOff);
            }
        } else {
            // INVISIBLE is immediately overridden by GONE, so the row and slide end up taking no
            // space in the layout.
            layout_BoxID1.setVisibility(View.INVISIBLE);
            btn_openboxID1.setVisibility(View.INVISIBLE);
            layout_BoxID1.setVisibility(View.GONE);
            btn_openboxID1.setVisibility(View.GONE);
        }
        btn_openboxID2 = findViewById(R.id.openboxID2);
        LinearLayout layout_BoxID2 = findViewById(R.id.layout_BoxID2);
        if (LockerAccess.Find_LockerBoxId_Show(2)) {
            if (LockerAccess.Find_LockerBoxId_Access(2)) {
                Log.d(TAG,"Can Access_BoxID2");
                layout_BoxID2.setBackgroundResource(R.drawable.tw04_slide_unlock);
                // Box 2 alone calls setEnabled(true) explicitly. The other accessible boxes keep
                // whatever enabled state the layout gives them until ProtectSlideOther runs.
                btn_openboxID2.setEnabled(true);
                btn_openboxID2.setSlideBackgroundColor(colorStatus);
                btn_openboxID2.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 2){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(2);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =2;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID2.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID2.setButtonImage(lock);
                btn_openboxID2.setEnabled(false);
                btn_openboxID2.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID2.setVisibility(View.INVISIBLE);
            btn_openboxID2.setVisibility(View.INVISIBLE);
            layout_BoxID2.setVisibility(View.GONE);
            btn_openboxID2.setVisibility(View.GONE);
        }

        // Box 3 repeats the box-1 block exactly. Only the literal 3 differs, and it appears in
        // Show, Access, the gate, Get and the willOpenBoxNumber assignment, so all five must
        // change together.
        btn_openboxID3 = findViewById(R.id.openboxID3);
        LinearLayout layout_BoxID3 = findViewById(R.id.layout_BoxID3);
        if (LockerAccess.Find_LockerBoxId_Show(3)) {
            if (LockerAccess.Find_LockerBoxId_Access(3)) {
                Log.d(TAG,"Can Access_BoxID3");
                layout_BoxID3.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID3.setSlideBackgroundColor(colorStatus);
                btn_openboxID3.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            // Gate trace: with nothing chosen, willOpenBoxNumber is 0 and this
                            // passes. After box 3 is chosen, box 4's test reads 3 == 0, which is
                            // false, and 3 == 4, which is also false, so only box 3's listener
                            // passes again.
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 3){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(3);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =3;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID3.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID3.setButtonImage(lock);
                btn_openboxID3.setEnabled(false);
                btn_openboxID3.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID3.setVisibility(View.INVISIBLE);
            btn_openboxID3.setVisibility(View.INVISIBLE);
            layout_BoxID3.setVisibility(View.GONE);
            btn_openboxID3.setVisibility(View.GONE);
        }

        // Same pattern for box 4. Access is rechecked only here at setup; a change in LockerAccess
        // after the screen opens is not reflected until the activity is recreated.
        btn_openboxID4 = findViewById(R.id.openboxID4);
        LinearLayout layout_BoxID4 = findViewById(R.id.layout_BoxID4);
        if (LockerAccess.Find_LockerBoxId_Show(4)) {
            if (LockerAccess.Find_LockerBoxId_Access(4)) {
                Log.d(TAG,"Can Access_BoxID4");
                layout_BoxID4.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID4.setSlideBackgroundColor(colorStatus);
                btn_openboxID4.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 4){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(4);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =4;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID4.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID4.setButtonImage(lock);
                btn_openboxID4.setEnabled(false);
                btn_openboxID4.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID4.setVisibility(View.INVISIBLE);
            btn_openboxID4.setVisibility(View.INVISIBLE);
            layout_BoxID4.setVisibility(View.GONE);
            btn_openboxID4.setVisibility(View.GONE);
        }
        // Box 5, same pattern. In a 20-byte status reply this box is judged by data[4].
        btn_openboxID5 = findViewById(R.id.openboxID5);
        LinearLayout layout_BoxID5 = findViewById(R.id.layout_BoxID5);
        if (LockerAccess.Find_LockerBoxId_Show(5)) {
            if (LockerAccess.Find_LockerBoxId_Access(5)) {
                Log.d(TAG,"Can Access_BoxID5");
                layout_BoxID5.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID5.setSlideBackgroundColor(colorStatus);
                btn_openboxID5.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 5){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(5);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =5;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID5.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID5.setButtonImage(lock);
                btn_openboxID5.setEnabled(false);
                btn_openboxID5.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID5.setVisibility(View.INVISIBLE);
            btn_openboxID5.setVisibility(View.INVISIBLE);
            layout_BoxID5.setVisibility(View.GONE);
            btn_openboxID5.setVisibility(View.GONE);
        }
        // Box 6. Even when the row is hidden, the field assignment above must stay, because
        // ProtectSlideOther later calls setEnabled on every one of the twenty fields.
        btn_openboxID6 = findViewById(R.id.openboxID6);
        LinearLayout layout_BoxID6 = findViewById(R.id.layout_BoxID6);
        if (LockerAccess.Find_LockerBoxId_Show(6)) {
            if (LockerAccess.Find_LockerBoxId_Access(6)) {
                Log.d(TAG,"Can Access_BoxID6");
                layout_BoxID6.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID6.setSlideBackgroundColor(colorStatus);
                btn_openboxID6.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 6){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(6);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =6;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID6.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID6.setButtonImage(lock);
                btn_openboxID6.setEnabled(false);
                btn_openboxID6.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID6.setVisibility(View.INVISIBLE);
            btn_openboxID6.setVisibility(View.INVISIBLE);
            layout_BoxID6.setVisibility(View.GONE);
            btn_openboxID6.setVisibility(View.GONE);
        }
        // Box 7 follows the same steps. The listener fires on the main thread, while the volatile
        // status field it clears is read by MonitoringLocker on its own thread.
        btn_openboxID7 = findViewById(R.id.openboxID7);
        LinearLayout layout_BoxID7 = findViewById(R.id.layout_BoxID7);
        if (LockerAccess.Find_LockerBoxId_Show(7)) {
            if (LockerAccess.Find_LockerBoxId_Access(7)) {
                Log.d(TAG,"Can Access_BoxID7");
                layout_BoxID7.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID7.setSlideBackgroundColor(colorStatus);
                btn_openboxID7.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 7){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(7);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =7;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID7.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID7.setButtonImage(lock);
                btn_openboxID7.setEnabled(false);
                btn_openboxID7.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID7.setVisibility(View.INVISIBLE);
            btn_openboxID7.setVisibility(View.INVISIBLE);
            layout_BoxID7.setVisibility(View.GONE);
            btn_openboxID7.setVisibility(View.GONE);
        }
        // Box 8. If Get_LockerBoxId_Access returns null, the toast appears and willOpenBoxNumber
        // keeps its previous value.
        btn_openboxID8 = findViewById(R.id.openboxID8);
        LinearLayout layout_BoxID8 = findViewById(R.id.layout_BoxID8);
        if (LockerAccess.Find_LockerBoxId_Show(8)) {
            if (LockerAccess.Find_LockerBoxId_Access(8)) {
                Log.d(TAG,"Can Access_BoxID8");
                layout_BoxID8.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID8.setSlideBackgroundColor(colorStatus);
                btn_openboxID8.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 8){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(8);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =8;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID8.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID8.setButtonImage(lock);
                btn_openboxID8.setEnabled(false);
                btn_openboxID8.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID8.setVisibility(View.INVISIBLE);
            btn_openboxID8.setVisibility(View.INVISIBLE);
            layout_BoxID8.setVisibility(View.GONE);
            btn_openboxID8.setVisibility(View.GONE);
        }
        // Box 9. Repeating the slide for the chosen box rewrites the same boxID, password and
        // number, then clears status again for another attempt.
        btn_openboxID9 = findViewById(R.id.openboxID9);
        LinearLayout layout_BoxID9 = findViewById(R.id.layout_BoxID9);
        if (LockerAccess.Find_LockerBoxId_Show(9)) {
            if (LockerAccess.Find_LockerBoxId_Access(9)) {
                Log.d(TAG,"Can Access_BoxID9");
                layout_BoxID9.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID9.setSlideBackgroundColor(colorStatus);
                btn_openboxID9.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 9){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(9);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =9;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID9.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID9.setButtonImage(lock);
                btn_openboxID9.setEnabled(false);
                btn_openboxID9.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID9.setVisibility(View.INVISIBLE);
            btn_openboxID9.setVisibility(View.INVISIBLE);
            layout_BoxID9.setVisibility(View.GONE);
            btn_openboxID9.setVisibility(View.GONE);
        }
        // Box 10 is the first two-digit box. OpenBox builds its message by string concatenation,
        // so this box sends the password followed by the characters 1 and 0.
        btn_openboxID10 = findViewById(R.id.openboxID10);
        LinearLayout layout_BoxID10 = findViewById(R.id.layout_BoxID10);
        if (LockerAccess.Find_LockerBoxId_Show(10)) {
            if (LockerAccess.Find_LockerBoxId_Access(10)) {
                Log.d(TAG,"Can Access_BoxID10");
                layout_BoxID10.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID10.setSlideBackgroundColor(colorStatus);
                btn_openboxID10.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 10){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(10);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =10;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID10.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID10.setButtonImage(lock);
                btn_openboxID10.setEnabled(false);
                btn_openboxID10.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID10.setVisibility(View.INVISIBLE);
            btn_openboxID10.setVisibility(View.INVISIBLE);
            layout_BoxID10.setVisibility(View.GONE);
            btn_openboxID10.setVisibility(View.GONE);
        }

        // Box 11, same pattern. The listener is an anonymous inner class, so it reads
        // global.Enable_Bluetooth and the activity fields at slide time, not at setup.
        btn_openboxID11 = findViewById(R.id.openboxID11);
        LinearLayout layout_BoxID11 = findViewById(R.id.layout_BoxID11);
        if (LockerAccess.Find_LockerBoxId_Show(11)) {
            if (LockerAccess.Find_LockerBoxId_Access(11)) {
                Log.d(TAG,"Can Access_BoxID11");
                layout_BoxID11.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID11.setSlideBackgroundColor(colorStatus);
                btn_openboxID11.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 11){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(11);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =11;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID11.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID11.setButtonImage(lock);
                btn_openboxID11.setEnabled(false);
                btn_openboxID11.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID11.setVisibility(View.INVISIBLE);
            btn_openboxID11.setVisibility(View.INVISIBLE);
            layout_BoxID11.setVisibility(View.GONE);
            btn_openboxID11.setVisibility(View.GONE);
        }
        // Box 12. If this row is hidden or locked, no listener is attached, so willOpenBoxNumber
        // can never become 12.
        btn_openboxID12 = findViewById(R.id.openboxID12);
        LinearLayout layout_BoxID12 = findViewById(R.id.layout_BoxID12);
        if (LockerAccess.Find_LockerBoxId_Show(12)) {
            if (LockerAccess.Find_LockerBoxId_Access(12)) {
                Log.d(TAG,"Can Access_BoxID12");
                layout_BoxID12.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID12.setSlideBackgroundColor(colorStatus);
                btn_openboxID12.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 12){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(12);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =12;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID12.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID12.setButtonImage(lock);
                btn_openboxID12.setEnabled(false);
                btn_openboxID12.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID12.setVisibility(View.INVISIBLE);
            btn_openboxID12.setVisibility(View.INVISIBLE);
            layout_BoxID12.setVisibility(View.GONE);
            btn_openboxID12.setVisibility(View.GONE);
        }
        // Box 13, same structure. In a 20-byte status reply it is judged by data[12].
        btn_openboxID13 = findViewById(R.id.openboxID13);
        LinearLayout layout_BoxID13 = findViewById(R.id.layout_BoxID13);
        if (LockerAccess.Find_LockerBoxId_Show(13)) {
            if (LockerAccess.Find_LockerBoxId_Access(13)) {
                Log.d(TAG,"Can Access_BoxID13");
                layout_BoxID13.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID13.setSlideBackgroundColor(colorStatus);
                btn_openboxID13.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 13){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(13);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =13;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID13.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID13.setButtonImage(lock);
                btn_openboxID13.setEnabled(false);
                btn_openboxID13.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID13.setVisibility(View.INVISIBLE);
            btn_openboxID13.setVisibility(View.INVISIBLE);
            layout_BoxID13.setVisibility(View.GONE);
            btn_openboxID13.setVisibility(View.GONE);
        }
        // Box 14. A slide made before services are discovered leaves status false, and
        // MonitoringLocker sends that request on its first pass.
        btn_openboxID14 = findViewById(R.id.openboxID14);
        LinearLayout layout_BoxID14 = findViewById(R.id.layout_BoxID14);
        if (LockerAccess.Find_LockerBoxId_Show(14)) {
            if (LockerAccess.Find_LockerBoxId_Access(14)) {
                Log.d(TAG,"Can Access_BoxID14");
                layout_BoxID14.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID14.setSlideBackgroundColor(colorStatus);
                btn_openboxID14.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 14){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(14);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =14;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID14.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID14.setButtonImage(lock);
                btn_openboxID14.setEnabled(false);
                btn_openboxID14.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID14.setVisibility(View.INVISIBLE);
            btn_openboxID14.setVisibility(View.INVISIBLE);
            layout_BoxID14.setVisibility(View.GONE);
            btn_openboxID14.setVisibility(View.GONE);
        }
        // Box 15 follows the same steps as box 1.
        btn_openboxID15 = findViewById(R.id.openboxID15);
        LinearLayout layout_BoxID15 = findViewById(R.id.layout_BoxID15);
        if (LockerAccess.Find_LockerBoxId_Show(15)) {
            if (LockerAccess.Find_LockerBoxId_Access(15)) {
                Log.d(TAG,"Can Access_BoxID15");
                layout_BoxID15.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID15.setSlideBackgroundColor(colorStatus);
                btn_openboxID15.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 15){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(15);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =15;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID15.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID15.setButtonImage(lock);
                btn_openboxID15.setEnabled(false);
                btn_openboxID15.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID15.setVisibility(View.INVISIBLE);
            btn_openboxID15.setVisibility(View.INVISIBLE);
            layout_BoxID15.setVisibility(View.GONE);
            btn_openboxID15.setVisibility(View.GONE);
        }
        // Box 16. colorStatus and colorOff are the shared ColorStateList objects created at the
        // top of this method.
        btn_openboxID16 = findViewById(R.id.openboxID16);
        LinearLayout layout_BoxID16 = findViewById(R.id.layout_BoxID16);
        if (LockerAccess.Find_LockerBoxId_Show(16)) {
            if (LockerAccess.Find_LockerBoxId_Access(16)) {
                Log.d(TAG,"Can Access_BoxID16");
                layout_BoxID16.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID16.setSlideBackgroundColor(colorStatus);
                btn_openboxID16.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 16){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(16);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =16;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID16.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID16.setButtonImage(lock);
                btn_openboxID16.setEnabled(false);
                btn_openboxID16.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID16.setVisibility(View.INVISIBLE);
            btn_openboxID16.setVisibility(View.INVISIBLE);
            layout_BoxID16.setVisibility(View.GONE);
            btn_openboxID16.setVisibility(View.GONE);
        }
        // Box 17. passwordBox is taken from global.LockerPassword at slide time, so a change to
        // that global affects only later slides.
        btn_openboxID17 = findViewById(R.id.openboxID17);
        LinearLayout layout_BoxID17 = findViewById(R.id.layout_BoxID17);
        if (LockerAccess.Find_LockerBoxId_Show(17)) {
            if (LockerAccess.Find_LockerBoxId_Access(17)) {
                Log.d(TAG,"Can Access_BoxID17");
                layout_BoxID17.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID17.setSlideBackgroundColor(colorStatus);
                btn_openboxID17.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 17){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(17);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =17;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID17.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID17.setButtonImage(lock);
                btn_openboxID17.setEnabled(false);
                btn_openboxID17.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID17.setVisibility(View.INVISIBLE);
            btn_openboxID17.setVisibility(View.INVISIBLE);
            layout_BoxID17.setVisibility(View.GONE);
            btn_openboxID17.setVisibility(View.GONE);
        }
        // Box 18, same branches as box 1.
        btn_openboxID18 = findViewById(R.id.openboxID18);
        LinearLayout layout_BoxID18 = findViewById(R.id.layout_BoxID18);
        if (LockerAccess.Find_LockerBoxId_Show(18)) {
            if (LockerAccess.Find_LockerBoxId_Access(18)) {
                Log.d(TAG,"Can Access_BoxID18");
                layout_BoxID18.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID18.setSlideBackgroundColor(colorStatus);
                btn_openboxID18.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 18){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(18);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =18;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID18.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID18.setButtonImage(lock);
                btn_openboxID18.setEnabled(false);
                btn_openboxID18.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID18.setVisibility(View.INVISIBLE);
            btn_openboxID18.setVisibility(View.INVISIBLE);
            layout_BoxID18.setVisibility(View.GONE);
            btn_openboxID18.setVisibility(View.GONE);
        }
        // Box 19 follows the same steps as box 1.
        btn_openboxID19 = findViewById(R.id.openboxID19);
        LinearLayout layout_BoxID19 = findViewById(R.id.layout_BoxID19);
        if (LockerAccess.Find_LockerBoxId_Show(19)) {
            if (LockerAccess.Find_LockerBoxId_Access(19)) {
                Log.d(TAG,"Can Access_BoxID19");
                layout_BoxID19.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID19.setSlideBackgroundColor(colorStatus);
                btn_openboxID19.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 19){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(19);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =19;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID19.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID19.setButtonImage(lock);
                btn_openboxID19.setEnabled(false);
                btn_openboxID19.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID19.setVisibility(View.INVISIBLE);
            btn_openboxID19.setVisibility(View.INVISIBLE);
            layout_BoxID19.setVisibility(View.GONE);
            btn_openboxID19.setVisibility(View.GONE);
        }

        // Box 20 is the last row. ProtectSlideOther's switch has cases up to 20, so a further box
        // would need a field, a block here and a case there.
        btn_openboxID20 = findViewById(R.id.openboxID20);
        LinearLayout layout_BoxID20 = findViewById(R.id.layout_BoxID20);
        if (LockerAccess.Find_LockerBoxId_Show(20)) {
            if (LockerAccess.Find_LockerBoxId_Access(20)) {
                Log.d(TAG,"Can Access_BoxID20");
                layout_BoxID20.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID20.setSlideBackgroundColor(colorStatus);
                btn_openboxID20.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if(willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 20){
                                LockerBoxIdModels item = LockerAccess.Get_LockerBoxId_Access(20);
                                if(item!=null){
                                    global.Locker.boxID = item.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber =20;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                }else{
                                    Toast.makeText(getApplication(),"LockerBoxIdModels=null.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_BoxID20.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID20.setButtonImage(lock);
                btn_openboxID20.setEnabled(false);
                btn_openboxID20.setSlideBackgroundColor(colorOff);
            }
        } else {
            layout_BoxID20.setVisibility(View.INVISIBLE);
            btn_openboxID20.setVisibility(View.INVISIBLE);
            layout_BoxID20.setVisibility(View.GONE);
            btn_openboxID20.setVisibility(View.GONE);
        }

    }

    /**
     * Called from MonitoringLocker's thread inside OpenBox once a read confirms the box is open.
     * It replaces global.Locker.boxID with the plain box number, stamps the open time and moves to
     * ConfirmDeliveryActivity.
     */
    void OpenBoxSuccess(){
        global.Locker.boxID = String.valueOf(willOpenBoxNumber);
        global.LockerOpenDate = Utils.GetDateTimeNow();
        finish();
        startActivity(new Intent(getApplication(), ConfirmDeliveryActivity.class));
        Log.d(TAG,"OpenBoxSuccess OK");
    }
    @Override
    protected void onDestroy() {
        // Runs BLE_Disconnect and the scan stop again. Both were already done in onPause, and
        // BLE_Disconnect skips the GATT calls once bluetoothGatt is null.
        super.onDestroy();
        BLE_Disconnect();
        stopBleScanning();
    }
    @Override
    protected void onPause() {
        // Leaving the screen always ends it. The flags cleared by BLE_Disconnect stop both worker
        // threads, and finish prevents a later resume from reusing threads that cannot be
        // restarted.
        super.onPause();
        BLE_Disconnect();
        stopBleScanning();
        finish();
    }

    /**
     * Clearing the three loop flags makes StartConnetingThread and MonitoringLocker leave their
     * loops at their next check. The GATT reference is copied to a local so the null check,
     * disconnect and close all act on one object even if a callback nulls the field meanwhile.
     */
    private void BLE_Disconnect(){
        connection = false;
        connectingsuccess = false;
        loopRead = false;
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            bluetoothGatt = null;
        }
    }
    /**
     * Full teardown followed by the connection-error dialog. It is called from worker threads, so
     * the dialog is posted through an AsyncTask whose onPostExecute runs on the main thread.
     */
    private void handleDismiss() {
        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();
        new OnShowHandleDismiss().execute();
    }
    /**
     * Same teardown as handleDismiss but without the dialog, used when the user leaves on purpose.
     */
    private void handleDismiss_back() {
        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();
    }

    /**
     * Plain message dialog whose single positive button calls the given listener.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), onClickListener)
                .create()
                .show();
    }
    /**
     * Non-cancelable dialog with only a negative button, so the listener must handle
     * BUTTON_NEGATIVE.
     */
    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton("ลองใหม่อีกครั้ง", onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * stopScan is posted to AsyncTask's background executor, so this returns before the scan has
     * actually stopped.
     */
    public void stopBleScanning() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btScanner.stopScan(leScanCallback);
            }
        });
    }

    List<BleAdvertiseDataInfo> bleAdvertiseDataInfos;
    public void ClearAllAdvertiseDataBuffer() {
        bleAdvertiseDataInfos.clear();
    }

    private void endScan() {
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner.stopScan(leScanCallback);
        ClearAllAdvertiseDataBuffer();
    }


    /**
     * Blocks the calling thread for up to four seconds. It writes the open command, waits one
     * second, then reads status up to three times at one-second intervals and stops at the first
     * read that sets openBoxResult. Exceptions in any step are only logged, so a missing GATT
     * object shows up as a failed attempt.
     */
    void OpenBox(String Password, int boxNo, UUID UUIDLockerOpen) {
        // String concatenation, not arithmetic. A password P and box 12 give the text P12, which
        // Calculate.ConvertStringToByteArray turns into the bytes written.
        String message = Password + boxNo;
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(UUIDLockerOpen);
            characteristic.setValue(Calculate.ConvertStringToByteArray(message));
            Log.i("Cread", "writeCharacteristic");
            bluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception ex) {
            Log.i("Cread", "Catch_writeCharacteristic" + ex.getMessage());
        }
        try {
            // Gives the write time to reach the locker before the first status read.
            SystemClock.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < 3; i++) {
            try {
                Log.i("Cread", "readCharacteristic");
                // For lockers with three or fewer boxes, it reads the characteristic at index
                // boxNo of the third discovered service, so box 1 reads index 1. Larger lockers
                // read the 20-byte all-status characteristic instead.
                if (global.Locker.lockerqtybox <= 3) {
                    BluetoothGattCharacteristic characteristic = bluetoothGattServices.get(2).getCharacteristics().get(boxNo);
                    bluetoothGatt.readCharacteristic(characteristic);
                } else if (global.Locker.lockerqtybox > 3) {
                    BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                    bluetoothGatt.readCharacteristic(characteristic);
                }
                try {
                    SystemClock.sleep(1000);
                } catch (Exception e) {
                }
            } catch (Exception ex) {
                Log.i("Cread", "Catch_For" + ex.getMessage());
            }
            // openBoxResult is set asynchronously by onCharacteristicRead during the one-second
            // sleep, so it is checked only after that wait.
            if (openBoxResult) {
                Log.i("Cread", " open box success");
                OpenBoxSuccess();
                break;
            }
        }
    }
    /**
     * Runs no background work. It exists so that onPostExecute shows the connection-error dialog
     * on the main thread. OK on that dialog finishes the activity.
     */
    public class OnShowHandleDismiss extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            showDialogOK("การเชื่อมต่อตู้มีปัญหา กรุณาลองสแกนตู้อีกครั้ง", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            finish();
                            break;
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }
    }
    /**
     * Posts the open-failure dialog to the main thread. OK only dismisses it, so the user stays on
     * this screen and may slide the same box again.
     */
    public class OpenBoxFailProcess extends AsyncTask<String, Void, String> {
        String Tag = "opFail";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            showDialogOK("ไม่สามารถเปิดตู้ได้ ให้ตรวจสอบฝาตู้รับของ แล้วลองเปิดตู้ใหม่อีกครั้ง", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }
        @Override
        protected String doInBackground(String... params) {
            return "";
        }

    }
}
