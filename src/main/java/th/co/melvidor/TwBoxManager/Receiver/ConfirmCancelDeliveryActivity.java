/*
 * Finds one locker by its BLE advertisement, connects to it over GATT and opens a single box, then
 * confirms the box is open before going home or showing a retry dialog. onCreate reads the locker
 * code, box number and password from global state and starts scanning and StartConnetingThread.
 * leScanCallback decodes each advertisement, matches the locker code and raises flags that this
 * thread polls; GATT callbacks set status_ble and record read results, which the worker threads
 * also poll. Once services are found, MonitoringLocker sends either a plain password command
 * (OpenBox) or three encrypted bitmask frames (MakeDataOpenBox, OpenManyBox) and reads them back.
 * All of this coordination goes through plain fields shared by the scan, GATT, worker and UI
 * threads.
 */
package th.co.melvidor.TwBoxManager.Receiver;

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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import th.co.melvidor.TwBoxManager.Bluetooth.BleAdvertiseDataInfo;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.OpenBox.EncodeAndDecode.EncodeDecode;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Utils.Calculate;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

/**
 * Back navigation is disabled, and onPause finishes the activity, so leaving the foreground always
 * tears down scanning and the GATT link and ends the attempt.
 */
public class ConfirmCancelDeliveryActivity extends AppCompatActivity {

    /**
     * Every getService call in this class looks up this service, so every characteristic used here
     * is looked up inside it.
     */
    private final static UUID LOCKER_SERVICE = UUID.fromString("00011122-3344-5566-7788-99aa00000000");
    /**
     * Write target for the plain path: OpenBox writes the password text plus the box number here.
     */
    private final static UUID LOCKER_OPEN = UUID.fromString("00011122-3344-5566-7788-99aa00000001");
    private final static UUID LOCKER_READ_STATUS_BOX1 = UUID.fromString("00011122-3344-5566-7788-99aa00000002");
    private final static UUID LOCKER_READ_STATUS_BOX2 = UUID.fromString("00011122-3344-5566-7788-99aa00000003");
    private final static UUID LOCKER_READ_STATUS_BOX3 = UUID.fromString("00011122-3344-5566-7788-99aa00000004");
    /**
     * Polled every second by MonitoringLocker while it is idle, and read by OpenBox when the
     * locker has more than 3 boxes.
     */
    private final static UUID LOCKER_READ_STATUS_ALL = UUID.fromString("00011122-3344-5566-7788-99AA00000007");
    /**
     * Write target for the three encrypted 20-byte frames sent by OpenManyBox.
     */
    private final static UUID OPEN_LOCKER = UUID.fromString("00011122-3344-5566-7788-99AA00000009");
    /**
     * Read-back characteristics, one per 96-box frame. MonitoringLocker reads them in order for
     * frames 1, 2 and 3.
     */
    private final static UUID READ_LOCKER_1_96 = UUID.fromString("00011122-3344-5566-7788-99AA0000000B");
    private final static UUID READ_LOCKER_97_192 = UUID.fromString("00011122-3344-5566-7788-99AA0000000C");
    private final static UUID READ_LOCKER_193_288 = UUID.fromString("00011122-3344-5566-7788-99AA0000000D");
    /**
     * Static, so it is shared by all instances. MonitoringLocker sets it to the frame
     * characteristic about to be read.
     */
    private static UUID READ_LOCKER ;
    /**
     * Frame number 1..3 of the read in flight. It is set before readCharacteristic so that
     * onCharacteristicRead stores the reply in the matching ReadDataFrame/CheckReadData slot.
     */
    private static Integer ReadFrame =0;
    private static final String TAG = "BLE_CancelDL";
    /**
     * Codes posted to mHandler from the GATT callbacks.
     */
    private static final int BLE_CONNECTED = 301;
    private static final int BLE_DISCONNECTED = 302;
    private static final int BLE_FAIL_TO_CONNECT = 303;
    private static final int BLE_DISCOVERED_SERVICE = 304;
    private static final int BLE_WRITE_BOX_SUCCESS =  305;
    private static final int BLE_WRITE_BOX_ERROR =  306;
    private static final int BLE_READ_BOX_SUCCESS = 307;
    private static final int BLE_READ_BOX_ERROR = 308;
    /**
     * progressDialog covers scanning and connecting; OpenBoxDialog is built anew on the UI thread
     * for each encrypted open attempt.
     */
    ProgressDialog progressDialog,OpenBoxDialog;
    ScanSettings settings;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;
    BluetoothManager btManager;
    String passwordBox ;
    String lockerCode = "";

    int connectionStatus ;
    BluetoothDevice bteDevice = null;

    List<BleAdvertiseDataInfo> bleAdvertiseDataInfos;

    BluetoothGatt  bluetoothGatt;
    List<BluetoothGattCharacteristic> gattCharacteristics;
    List<BluetoothGattService> bluetoothGattServices;

    Handler handler;

    Long BatLV;
    Long BatLVOnSolenoid;

    public static String key[]={"00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00"};
    int limit_read ;
    /**
     * Keeps StartConnetingThread polling. It is cleared on timeout, on a successful hand-off, by
     * BLE_Disconnect, or when a frame write throws.
     */
    boolean connectingsuccess =true;
    /**
     * Set by leScanCallback once a matching locker is found; tells StartConnetingThread that
     * bteDevice can be connected.
     */
    boolean admvertismentData =false;
    boolean connectionsuccws =false;
    /**
     * Keeps the inner connect loop of StartConnetingThread running; BLE_Disconnect clears it.
     */
    boolean  connection=false;

    /**
     * Connection stage shared between threads: 1 = connect requested, 2 = services discovered, 3 =
     * connection failed and a retry is needed.
     */
    int status_ble = 0;
    /**
     * Taken when the activity object is built. Both 10-second timeouts count from here, so a
     * locker found at 8 s leaves only 2 s to connect.
     */
    long millis = System.currentTimeMillis();
    long seconds = millis / 1000;

    /**
     * loopRead keeps MonitoringLocker alive. status true means poll the locker; status false means
     * run the open sequence. onCreate sets status false, so the first pass after connecting opens
     * the box.
     */
    boolean loopRead = true;
    boolean status = true;


    /**
     * Polls every 100 ms until a device is found, then drives connectGatt and retries until
     * services are discovered, 5 failures occur, or 10 s pass. On success it hands over to
     * MonitoringLocker.
     */
    final Thread StartConnetingThread = new Thread() {
        public void run() {
            while (connectingsuccess) {

                long sec = System.currentTimeMillis() / 1000;
                Log.d("Cread",sec+">"+seconds+"=="+(sec-seconds));

                // The timeout ends the outer loop after this pass, and handleDismiss shows the
                // connection-problem dialog whose OK button finishes the activity.
                if (sec-seconds >= 10) {

                    connectingsuccess = false;
                    handleDismiss();
                }


                if(admvertismentData) {
                    // Start Connect GATT Service
                    Log.d("Cread", "admvertismentData");
                    // autoConnect is false, so this is a direct connection attempt; its outcome
                    // arrives in bleGattCallback as status_ble 2 or 3.
                    bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);
                    int cnt_connection = 0;
                    while (connection) {

                        Log.d("Cread", "connection=" + status_ble);
                        // cnt_connection counts status_ble 3 events, so the fifth failed
                        // connection or 10 s since start gives up and tears everything down.
                        if(cnt_connection ==5 || System.currentTimeMillis()/1000-seconds >= 10){
                            handleDismiss();
                            break;
                        }
                        // Still waiting for onServicesDiscovered or a failure report.
                        if(status_ble==1) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if(status_ble ==2){
                            // Services are ready. Starting MonitoringLocker and clearing
                            // connectingsuccess makes this thread end after the break.
                            progressDialog.dismiss();
                            Log.d("Cread", "connectionsuccws");
                            MonitoringLocker.start();
                            connectingsuccess = false;
                            connectionsuccws=false;
                            break;

                        }else if(status_ble ==3){
                            Log.d("Cread", "connect Fail");
                            // onConnectionStateChange has already closed the failed gatt, so a
                            // fresh connection object is needed; status_ble goes back to 1 to wait
                            // for it.
                            bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);
                            status_ble = 1;
                            cnt_connection++;
                        }




                    }

                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }
    };
    /**
     * Set by onCharacteristicRead on the plain path when the locker reports the requested box as
     * open; OpenBox checks it after each poll.
     */
    private boolean openBoxResult = false;

    /**
     * Cleared before each status read and set by any successful onCharacteristicRead, so it shows
     * whether a reply came back within the following 1 s sleep.
     */
    private boolean readLockerStatus = false;
    private boolean openLockerstatus = false;
    /**
     * 1-based box number taken from global.Locker.boxID. Zero means nothing is pending, and the
     * read callback then ignores box data.
     */
    private int willOpenBoxNumber = 0;
    boolean read_close = false;
    /**
     * Runs after services are discovered. It alternates between a 1-second status poll and, when
     * status is false, one open attempt using the path chosen by NewEncodeData. It exits when
     * loopRead is cleared by a disconnect, by 5 failed polls, or by a confirmed open.
     */
    final Thread MonitoringLocker = new Thread() {
        public void run() {
            int read_fail_count = 0;
            while (loopRead) {

                /*
                TODO STATUS = TRUE อ่านข้อมูลตู้
                 */
                if (status) {

                    readLockerStatus = false;

                    try {
                        // If the link has dropped (bluetoothGatt null or the service missing), the
                        // exception is logged and the poll counts as failed.
                        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                        bluetoothGatt.readCharacteristic(characteristic);

                    } catch (Exception e) {

                        Log.i("Cread", e.getMessage());
                    }



                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A successful read resets the count. Five misses in a row, e.g. fail, fail,
                    // fail, fail, fail, stop the loop; fail, fail, success returns the count to 0.
                    if(readLockerStatus){
                        Log.d("Cread", "read_Success");
                        read_fail_count =0;
                    }else{
                        read_fail_count++;
                        if(read_fail_count<5){
                            Log.d("Cread", "read_Fail="+read_fail_count);


                        }else {
                            loopRead =false;

                        }
                    }
                }else {
                    // Plain path, chosen when the advertisement used the 2537 header. OpenBox
                    // blocks this thread for up to about 7 s and then either leaves the screen or
                    // shows the failure dialog. Afterwards status returns to polling.
                    if (NewEncodeData == false) {
                        Log.d("Cread", "Send_Tobox");
                        openBoxResult = false;
                        OpenBox(passwordBox, willOpenBoxNumber, LOCKER_OPEN);

                        status = true;
                    }else{

                        if (willOpenBoxNumber > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    OpenBoxDialog = new ProgressDialog(ConfirmCancelDeliveryActivity.this);
                                    OpenBoxDialog.setMessage(getResources().getText(R.string.op_tw));
                                    OpenBoxDialog.setCancelable(false);
                                    OpenBoxDialog.setCanceledOnTouchOutside(false);
                                    try {
                                        OpenBoxDialog.show();
                                    }catch (Exception e){

                                    }
                                }
                            });

                            Log.d("Adv", "willOpenBox=" + willOpenBoxNumber);

                            // Fills WriteFrame, BoxData1..3 and a fresh CheckReadData before any
                            // write, so results from earlier attempts cannot count.
                            MakeDataOpenBox(willOpenBoxNumber, passwordBox, KeyIndex);

                            boolean isWritting = false;

                            // Each of the three frames gets up to 3 write attempts, 800 ms apart.
                            // If a frame cannot be queued, the remaining frames are skipped. A 300
                            // ms gap separates frames. Success here only means writeCharacteristic
                            // accepted the request.
                            for (int i = 0; i < 3; i++) {
                                for (int j = 0; j < 3; j++) {
                                    isWritting = OpenManyBox(WriteFrame[i], OPEN_LOCKER);

                                    if (isWritting) {

                                        break;

                                    } else {

                                        try {
                                            Thread.sleep(800);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (!isWritting) {
                                    break;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                            }
                            // Reads each frame back up to 5 times, 1.5 s apart, stopping early
                            // when its CheckReadData slot turns true. The worst case is 3 × 5 ×
                            // 1.5 = 22.5 s.
                            if (isWritting) {
                                try {

                                    for (int i = 0; i < 3; i++) {
                                        if (i == 0) {
                                            READ_LOCKER = READ_LOCKER_1_96;
                                            ReadFrame = 1;
                                        } else if (i == 1) {
                                            READ_LOCKER = READ_LOCKER_97_192;
                                            ReadFrame = 2;
                                        } else if (i == 2) {
                                            READ_LOCKER = READ_LOCKER_193_288;
                                            ReadFrame = 3;
                                        }


                                        for (int i_count = 0; i_count < 5; i_count++) {
                                            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(READ_LOCKER);
                                            bluetoothGatt.readCharacteristic(characteristic);
                                            try {
                                                Thread.sleep(1500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (CheckReadData[i] == true) {
                                                break;

                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A lost link during read-back closes both dialogs and stops
                                    // connecting. CheckReadData is still checked below and will
                                    // show failure.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (OpenBoxDialog != null) {
                                                OpenBoxDialog.dismiss();
                                            }
                                        }
                                    });
                                    connectingsuccess = false;
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                }

                                // The open counts as confirmed only when all three frames match,
                                // including frames whose requested mask is all zero, because each
                                // must still be read back with a matching length.
                                boolean checksuccess = true;
                                for (int i = 0; i < 3; i++) {
                                    if (CheckReadData[i] == false) {
                                        checksuccess = false;
                                    }
                                }

                                if (checksuccess) {
                                    Log.d("Adv", "Read Success");
                                    // Because openSuccess is set immediately before the test, the
                                    // branch below always runs whenever checksuccess is true.
                                    openSuccess = true;

                                    if (openSuccess) {
                                        loopRead = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (OpenBoxDialog != null) {
                                                    OpenBoxDialog.dismiss();
                                                }
                                            }
                                        });

                                        openBoxResult = true;
                                        // OpenBoxSuccess finishes the activity and starts the next
                                        // screen; the break ends the loop at once.
                                        OpenBoxSuccess();
                                        break;
                                    }
                                } else {
                                    // The failure dialog only dismisses itself, so the loop keeps
                                    // running and goes back to status polling.
                                    new OpenBoxFailProcess().execute();
                                }


                            } else if (connectingsuccess) {
                                new OpenBoxFailProcess().execute();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        OpenBoxDialog.dismiss();
                                    } catch (Exception e) {

                                    }
                                }
                            });
                            // Reset so that later status polls and read callbacks no longer treat
                            // replies as box results.
                            willOpenBoxNumber = 0;
                        }
                        status = true;
                    }
                }
            }

            // Runs once, after the loop ends; pacing inside the loop comes from the sleeps in each
            // branch.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Receives every advertisement, because the scan has no filters. It accepts only manufacturer
     * data (AD type 0xff) that passes the marker check, decodes correctly and carries the expected
     * locker code.
     */
    public ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ADPayloadParser adPayloadParser = ADPayloadParser.getInstance();
            List<ADStructure> structures =  adPayloadParser.parse(result.getScanRecord().getBytes());
            for (ADStructure structure_raw : structures) {
                if(structure_raw.getType() == 0xff){
                    String hex =  Calculate.byteArrayToHex(structure_raw.getData());
                    try {

                        // Bytes 2–3 of the manufacturer data, as hex text, must equal the marker;
                        // anything else is ignored without decoding.
                        String BEACON = hex.substring(4, 8);
                        if(BEACON.equals("beac")) {
                            Log.i(TAG, "Beac="+BEACON);
                            Log.i(TAG, "DAta="+hex);
                            ArrayList cut = Calculate.cover_cut_2_string(hex);
                            Log.i(TAG, "dataList="+cut);

                            ArrayList NewdataList = Calculate.pudStringO(cut,2);
                            Log.i(TAG, "NewdataList="+NewdataList);
                            Log.i(TAG, global.key.length + "==Size==" + NewdataList.size());
                            String keyEncrypt = "";
                            // The loop runs global.key.length times. A payload list shorter than
                            // the key makes get(i) throw, and the catch below only logs it.
                            for (int i = 0; i < global.key.length; i++) {
                                keyEncrypt = keyEncrypt + Calculate.xorHex(global.key[i], (String) NewdataList.get(i));
                            }
                            Log.i(TAG, "XOR="+keyEncrypt);
                            // Offsets into the XOR-ed hex string, two characters per byte:
                            // characters 8–12 are the header and 12–34 are an 11-byte locker code,
                            // compared as ASCII with lockerCode.
                            String header = keyEncrypt.substring(8, 12);
                            Log.i(TAG, "header="+header);
                            String Coder = keyEncrypt.substring(12, 34);
                            Log.i(TAG, "locker code="+Coder);
                            Coder = Calculate.HoxtoAscii(Coder);
                            Log.i(TAG, "ascii="+Coder);

                            if(Coder.equals(lockerCode)) {
                                // Header 2537 is the older layout. Battery is a big-endian 16-bit
                                // value from characters 34–38; e.g. "01" and "2C" give 1×256 + 44
                                // = 300.
                                if (header.equals("2537")) {
                                    String BatLV1 = keyEncrypt.substring(34, 36);
                                    String BatLV2 = keyEncrypt.substring(36, 38);
                                    Long Battery1 = Long.parseLong(BatLV1, 16);
                                    Long Battery2 = Long.parseLong(BatLV2, 16);
                                    BatLV = (Battery1 * 256) + Battery2;

                                    String B0x1 = keyEncrypt.substring(38, 40);
                                    String B0x2 = keyEncrypt.substring(40, 42);
                                    String B0x3 = keyEncrypt.substring(42, 44);
                                    String firmware_id = keyEncrypt.substring(44, 48);

                                    Log.i(TAG, "B0x1 =" + B0x1);
                                    Log.i(TAG, "B0x2 =" + B0x2);
                                    Log.i(TAG, "B0x3 =" + B0x3);
                                    Log.i(TAG, "firmware_id =" + firmware_id);
                                    // Found locker -> stop scanning
                                    Log.d(TAG, "***Found Locker:" + Coder);

                                    // Keeping the device and stopping the scan before raising the
                                    // flags means StartConnetingThread sees a device once
                                    // admvertismentData becomes true.
                                    bteDevice = result.getDevice();

                                    stopBleScanning();

                                    Log.i(TAG, "*** Connecting to device");
                                    admvertismentData = true;
                                    connection = true;
                                    status_ble = 1;

                                } else if (header.equals("2538")) {
                                    String BatLV1 = keyEncrypt.substring(34, 36);
                                    String BatLV2 = keyEncrypt.substring(36, 38);
                                    Long Battery1 = Long.parseLong(BatLV1, 16);
                                    Long Battery2 = Long.parseLong(BatLV2, 16);
                                    BatLV = (Battery1 * 256) + Battery2;
                                    String skeyIndex = keyEncrypt.substring(38, 42);
                                    Log.d(TAG, "sKeyIndex=" + skeyIndex);
                                    KeyIndex = Utils.ConvertStringToShort(skeyIndex);
                                    Log.d(TAG, "KeyIndex=" + KeyIndex);
                                    String sFwVer = keyEncrypt.substring(48, 52);
                                    Log.d(TAG, "sFwVer=" + sFwVer);

                                    String firmware_id = keyEncrypt.substring(44, 48);

                                    Log.i(TAG, "firmware_id =" + firmware_id);
                                    // Found locker -> stop scanning
                                    Log.d(TAG, "***Found Locker:" + Coder);

                                    bteDevice = result.getDevice();

                                    stopBleScanning();

                                    Log.i(TAG, "*** Connecting to device");
                                    admvertismentData = true;
                                    connection = true;
                                    status_ble = 1;
                                    NewEncodeData = true;
                                }

                            }
                        }


                    }catch (Exception e) {
                        // Malformed or short payloads end up here; the exception is only logged
                        // and scanning continues.
                        Log.i("BLE_CancelDL", "!!!Exception leScanCallback Message: " + e.getLocalizedMessage());
                    }
                }
            }


        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Only a registration failure is handled. Its dialog has a single negative button,
            // which turns Bluetooth off and returns to MainActivity.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                showDialogOKUpdata("Ble Error code " + errorCode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                btAdapter.disable();
                                startActivity(new Intent(getApplication(), MainActivity.class));
                                ConfirmCancelDeliveryActivity.this.finish();
                                break;
                        }
                    }
                });


            }
        }
    };

    /**
     * Every case is empty, so messages from the GATT callbacks have no effect here. Connection
     * progress reaches the threads through status_ble and the flags instead.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {
                case BLE_DISCONNECTED:

                    break;
                case BLE_CONNECTED:

                    break;
                case BLE_FAIL_TO_CONNECT:

                    break;
                case BLE_DISCOVERED_SERVICE:

                    break;
                case BLE_WRITE_BOX_SUCCESS:



                    break;
            }
        }
    };

    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The service list read right after discoverServices may still be empty;
            // onServicesDiscovered replaces it with the real list.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.sendEmptyMessage(BLE_CONNECTED);
                connectionsuccws = true;
                gatt.discoverServices();
                bluetoothGattServices = gatt.getServices();
                Log.d("Cread", "LockerActivity: BLE: BLE_CONNECTED");


            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect closes and drops the connection but leaves status_ble
                // unchanged, so the connecting thread does not retry because of it.
                bluetoothGatt = null;
                gatt.close();
                mHandler.sendEmptyMessage(BLE_DISCONNECTED);
                Log.d("Cread", "LockerActivity: BLE: BLE_DISCONNECTED");
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any non-success status closes the connection and sets status_ble to 3, which
                // makes StartConnetingThread reconnect and count the attempt.
                connectionsuccws = false;
                gatt.disconnect();
                gatt.close();
                bluetoothGatt = null;
                connectionStatus = -1;
                mHandler.sendEmptyMessage(BLE_FAIL_TO_CONNECT);
                status_ble = 3 ;
                Log.d("Cread", "LockerActivity: BLE: !!!BLE_FAIL_TO_CONNECT");
                Log.i(TAG, "BLE: !!!BLE_FAIL_TO_CONNECT");
            }
        }

        // Logs each discovered service and characteristic UUID.
        private void displayGattServices(List<BluetoothGattService> gattServices) {
            if (gattServices == null) return;
            String uuid = null;

            for (BluetoothGattService gattService : gattServices) {
                uuid = gattService.getUuid().toString();
                Log.i(TAG, "ServiceOPenBOX discovered: " + uuid);

                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {

                    final UUID charUuid = characteristic.getUuid();
                    Log.i(TAG, "Characteristic discovered for service: " + charUuid);
                }

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
           // Stores the discovered services for OpenBox. Setting status_ble to 2 tells
           // StartConnetingThread to start MonitoringLocker.
           bluetoothGattServices.clear();
            bluetoothGattServices = gatt.getServices();

            displayGattServices(bluetoothGattServices);
            status_ble = 2;
            loopRead =true;
            progressDialog.dismiss();

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if(status == BluetoothGatt.GATT_SUCCESS){
                // Any successful read, from any characteristic, counts as a reply for the polling
                // loop in MonitoringLocker.
                readLockerStatus = true;
                byte[] data = characteristic.getValue();
                Log.i("Cread","length = "+data.length);
                // The plain path decodes by length. A 3-byte value starting 0x01 0x01 tears down
                // the connection. A 20-byte value holds one byte per box, so box 4 is checked at
                // data[3]. Any other length is judged by its first byte.
                if (NewEncodeData == false) {
                    if (data.length == 3) {
                        if (data[0] == 0x01 && data[1] == 0x01) {
                            handleDismiss();

                        }
                    } else if (data.length == 20) {
                        Log.i("Cread", "StatusBox= " + data[0] + data[1] + data[2] + data[3] + data[4]);
                        if (willOpenBoxNumber > 0) {
                            if (data[willOpenBoxNumber - 1] == 1) {
                                openBoxResult = true;
                            }
                        }
                    } else {
                        if (willOpenBoxNumber > 0) {
                            if (data[0] == 0x01) {
                                Log.i("Cread", "BLE: Read Open locker status Success+++");
                                openBoxResult = true;
                            } else {
                                Log.i("Cread", "BLE: Read Open locker status Error!!!");
                            }
                        }
                    }
                } else {
                    // The encrypted path files the reply under the frame number in ReadFrame and
                    // compares it with the bitmask sent for that frame.
                    if (willOpenBoxNumber > 0) {
                        String Hex_data = Utils.ConvertByteArrayToHexString(data);
                        if (ReadFrame.intValue() ==1){
                            ReadDataFrame[0] = Hex_data;
                            Log.d("Adv", "ReadFrame1=" +Hex_data);
                            CheckReadData[0] = CheckOpenSuccess(data,BoxData1);
                        }else if (ReadFrame.intValue() ==2){
                            ReadDataFrame[1] = Hex_data;
                            Log.d("Adv", "ReadFrame2=" +Hex_data);
                            CheckReadData[1] = CheckOpenSuccess(data,BoxData2);

                        }else if (ReadFrame.intValue() ==3){
                            ReadDataFrame[2] = Hex_data;
                            Log.d("Adv", "ReadFrame3=" +Hex_data);
                            CheckReadData[2] = CheckOpenSuccess(data,BoxData3);

                        }
                    }
                }

            } else {
                Log.i("Cread", "BLE: onCharacteristicRead Error!!!");
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The write result is only forwarded to mHandler; OpenManyBox judges a write by
            // whether it was queued.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "BLE: onCharacteristicWrite gat_success+++");
                mHandler.sendEmptyMessage(BLE_WRITE_BOX_SUCCESS);
            } else {
                Log.i(TAG, "BLE: onCharacteristicWrite Error!!!");
                mHandler.sendEmptyMessage(BLE_WRITE_BOX_ERROR);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lockerCode must be set before Initial_Bluetooth starts scanning, because leScanCallback
        // compares every advertisement against it.
        setContentView(R.layout.activity_confirm_cancel_delivery);


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getText(R.string.ConnectingTwisterBox).toString());
        lockerCode = global.LockerCode;

        if(!global.Enable_Bluetooth){
            progressDialog.setCancelable(true);
        }
        // Scanning and StartConnetingThread start here. Since a Thread can be started only once,
        // this must run once per activity instance.
        Initial_Bluetooth();

        if(global.Enable_Bluetooth) {
            // Throws NumberFormatException if boxID is not a decimal number. MonitoringLocker
            // reads these fields only after a connection completes, and status false makes its
            // first pass open the box.
            willOpenBoxNumber = Integer.parseInt(global.Locker.boxID);
            status = false;
            passwordBox = global.LockerPassword;
            Log.d(TAG, "Global.Locker.boxID:" + global.Locker.boxID);
        }
        TextView tv_Receiver  = findViewById(R.id.tv_Receiver);
        tv_Receiver.setText(GData.Receiver.NameReceive);
    }

    /**
     * One-button dialog; the listener handles the positive button.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }
    void Initial_Bluetooth(){
        Log.d(TAG, "Enable_Bluetooth:" + String.valueOf(global.Enable_Bluetooth));
        if(global.Enable_Bluetooth){

            progressDialog.show();
            btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
            btScanner = btAdapter.getBluetoothLeScanner();
            // Low-latency mode with an empty filter list, so every nearby advertisement reaches
            // leScanCallback and the filtering happens there.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            btScanner.startScan(new ArrayList<>(), settings, leScanCallback);

            StartConnetingThread.start();
        }


    }
    void OpenBoxSuccess() {
        // Records which box was opened and when in global state before moving to the next screen.
        global.Locker.boxID = String.valueOf(willOpenBoxNumber);
        global.LockerOpenDate = Utils.GetDateTimeNow();
        finish();
        startActivity(AfterOpenIntent());
    }

    /** Where the screen goes once the box is open: home (OpenLockerActivity goes on to confirm the delivery). */
    protected Intent AfterOpenIntent() {
        Intent intent = new Intent(getApplication(),MainActivity.class);
        // CLEAR_TASK with NEW_TASK clears the task before starting MainActivity, so Back from it
        // cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the teardown from onPause; BLE_Disconnect checks for null, so running it twice
        // does nothing extra.
        BLE_Disconnect();
        stopBleScanning();


    }
    @Override
    protected void onPause() {

        super.onPause();
        // Clearing the flags lets both worker threads leave their loops at the next check;
        // finishing means a paused attempt is never resumed.
        BLE_Disconnect();
        loopRead  = false;
        stopBleScanning();

        finish();

    }
    /**
     * Clears all three loop flags. The field is copied to a local first because a GATT callback
     * may set bluetoothGatt to null at the same time.
     */
    private void BLE_Disconnect() {

        connection =false;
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
     * Called from worker threads. The dialog is shown through an AsyncTask because its
     * onPostExecute runs on the UI thread; the dialog's OK button finishes the activity.
     */
    private void handleDismiss() {
        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();

       new OnShowHandleDismiss().execute();

    }

    /**
     * KeyIndex comes from a 2538-header advertisement, and NewEncodeData is set by the same
     * advertisement; both stay at their defaults for 2537 lockers.
     */
    short KeyIndex =0 ;
    boolean NewEncodeData = false;
    /**
     * Builds one 20-byte frame per 96-box group: 6 password bytes, a 2-byte frame number and a
     * 12-byte bitmask with only the requested box's bit set, encrypted with KeyIndex.
     */
    public void MakeDataOpenBox(int BoxId , String BoxPass ,short KeyIndex){
        Integer a =0;
        Integer b =0;
        Integer c =0;
        Integer d=0;
        Integer f=0;
        CheckReadData = new boolean[3];
        byte[] Userbox1 = new byte[12];
        byte[] Userbox2 = new byte[12];
        byte[] Userbox3 = new byte[12];

        // Each frame covers 96 boxes; set the bit of the box inside its frame
        if((BoxId >= (a+1)) && (BoxId <= (a+96))){
            // The bit is taken MSB first, e.g. box 1 gives Userbox1[0] = 0x80, and box 100 gives b
            // = 4, d = 0, f = 128 >> 3 = 16, so Userbox2[0] = 0x10. Box numbers outside 1..288
            // leave all three masks zero.
            b = BoxId - a;
            d = (b -1)/8;
            f = 128 >>((b-1)%8);
            Userbox1[d] =(byte)(Userbox1[d]^ f);

        }else if ((BoxId >= (a+96+1)) && (BoxId <= (a+192))){
            b = BoxId - (a+96);
            d = (b -1)/8;
            f = 128 >>((b-1)%8);
            Userbox2[d] =(byte)(Userbox2[d]^ f);

        }else if ((BoxId >= (a+192+1)) && (BoxId <= (a+288))){
            b = BoxId-(a+192);
            d = (b -1)/8;
            f = 128 >>((b-1)%8);
            Userbox3[d] =(byte)(Userbox3[d]^ f);

        }

        // Unencrypted copies kept for CheckOpenSuccess to compare against the read-back frames.
        for (int i=0;i<12;i++){
            BoxData1[i] = Userbox1[i];
            BoxData2[i] = Userbox2[i];
            BoxData3[i] = Userbox3[i];
        }
        BoxFrame[0] = Utils.ConvertByteArrayToHexString(Userbox1);
        BoxFrame[1] = Utils.ConvertByteArrayToHexString(Userbox2);
        BoxFrame[2] = Utils.ConvertByteArrayToHexString(Userbox3);
        Log.d("Adv", "boxFrame1=" +BoxFrame[0]);
        Log.d("Adv", "boxFrame2=" +BoxFrame[1]);
        Log.d("Adv", "boxFrame3=" +BoxFrame[2]);

        byte[] comp1 = new byte[20];
        byte[] comp2 = new byte[20];
        byte[] comp3 = new byte[20];

        // The password must yield at least 6 bytes, or the copy below throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_password = Utils.ConvertStringToByteArray(BoxPass);

        for (int i =0;i<6;i++){
            comp1[i] = str_password[i];
            comp2[i] = str_password[i];
            comp3[i] = str_password[i];
        }

        // Bytes 6–7 hold the frame number 1, 2 or 3, high byte first.
        comp1[6] = 0x00;
        comp1[7] = 0x01;

        comp2[6] = 0x00;
        comp2[7] = 0x02;

        comp3[6] = 0x00;
        comp3[7] = 0x03;

        // Bytes 8–19 hold the 12-byte box bitmask, which fills the 20-byte frame.
        for (int i = 0 ;i <12;i++){
            comp1[i+8]= Userbox1[i];
            comp2[i+8]= Userbox2[i];
            comp3[i+8]= Userbox3[i];
        }


        comp1 = EncodeDecode.EncriptAndDecript(comp1 , KeyIndex,0,20);
        comp2 = EncodeDecode.EncriptAndDecript(comp2 , KeyIndex,0,20);
        comp3 = EncodeDecode.EncriptAndDecript(comp3 , KeyIndex,0,20);

        // The hex text of each encrypted frame is what OpenManyBox turns back into bytes.
        WriteFrame[0] =  Utils.ConvertByteArrayToHexString(comp1);
        WriteFrame[1] =  Utils.ConvertByteArrayToHexString(comp2);
        WriteFrame[2] =  Utils.ConvertByteArrayToHexString(comp3);
        Log.d("Adv", "WriteFrame1=" +WriteFrame[0]);
        Log.d("Adv", "WriteFrame2=" +WriteFrame[1]);
        Log.d("Adv", "WriteFrame3=" +WriteFrame[2]);

    }
    boolean openSuccess=false;
    String[] WriteFrame = new String[3];
    byte[] BoxData1 = new byte[12];
    byte[] BoxData2 = new byte[12];
    byte[] BoxData3 = new byte[12];
    /**
     * One flag per frame, set by onCharacteristicRead through CheckOpenSuccess; replaced by a
     * fresh array in each MakeDataOpenBox call.
     */
    boolean[] CheckReadData = new boolean[3];
    String[]  ReadDataFrame =new String[3] ;
    String[]  BoxFrame =new String[3] ;


    /**
     * Non-cancellable dialog with only a negative button, so the listener always receives
     * BUTTON_NEGATIVE.
     */
    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton("ลองใหม่อีกครั้ง", okListener)
                .setCancelable(false)
                .create()
                .show();
    }
    public void stopBleScanning(){
        // Stops the scan on a background executor. The null check covers the case where Bluetooth
        // was disabled in global state and no scanner was created.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null)
                    btScanner.stopScan(leScanCallback);
            }
        });
    }


    public void ClearAllAdvertiseDataBuffer(){
        bleAdvertiseDataInfos.clear();
    }

    private void endScan() {

        btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner.stopScan(leScanCallback);
        ClearAllAdvertiseDataBuffer();
    }

    /**
     * Returns true only when lengths match (at most 12) and every bit set in BoxData is also set
     * in data; extra bits in data are allowed. E.g. BoxData[0] = 0x10 with data[0] = 0x30 passes,
     * and with 0x20 fails. A 20-byte reply is always false.
     */
    boolean CheckOpenSuccess(byte[] data, byte[] BoxData){
        Integer f=0;
        if(BoxData.length == data.length && BoxData.length<=12) {
            boolean Success = true;
            for (int i=0;i<(BoxData.length);i++) {
                int outbox = BoxData[i] & 0xFF;
                byte boxData = BoxData[i];
                byte readData = data[i];
                if(outbox>0){
                    // Every bit requested in BoxData must be reported as set in data
                    for(int j = 0; j< 8;j++){
                        f = 128 >> j;
                        // Because f is at most 128, the sign extension of the byte is masked off,
                        // so the 0x80 bit tests correctly.
                        if((f&boxData)>0 && (f&readData)<=0){
                            Success = false;
                        }
                    }
                }
            }
            return Success;
        }
        return false;

    }
    /**
     * Plain open: writes the bytes of Pass followed by the box number, e.g. "123456" and box 2
     * give "1234562". It waits 1 s, then polls up to 6 times at 1 s intervals, returning through
     * OpenBoxSuccess as soon as openBoxResult is set.
     */
    void OpenBox(final String Pass,int OpenBoxID ,UUID addressBLE){
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(addressBLE);
            byte[] password = Calculate.ConvertStringToByteArray(Pass+OpenBoxID);
            characteristic.setValue(password);
            Log.i("Cread", "writeCharacteristic");
            bluetoothGatt.writeCharacteristic(characteristic);

        } catch (Exception e) {
            Log.i("Cread", "Catch_writeCharacteristic" + e.getMessage());
        }
        try {
            SystemClock.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < 6; i++) {
            try {
                Log.i("Cread", "readCharacteristic");
                BluetoothGattCharacteristic characteristic;
                // Up to 3 boxes: reads the characteristic at index OpenBoxID of the third
                // discovered service. Larger lockers: reads the all-status characteristic, whose
                // 20-byte reply is decoded per box.
                if (global.Locker.lockerqtybox <= 3) {
                    characteristic = bluetoothGattServices.get(2).getCharacteristics().get(OpenBoxID);
                    bluetoothGatt.readCharacteristic(characteristic);
                } else if (global.Locker.lockerqtybox > 3) {
                    characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                    bluetoothGatt.readCharacteristic(characteristic);
                }
                try {
                    SystemClock.sleep(1000);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                Log.i("Cread", "Catch_For" + e.getMessage());
            }
            if (openBoxResult) {
                Log.i("Cread", " open box success");
                OpenBoxSuccess();
                return;
            }
        }

        // After six polls without confirmation, disconnecting clears loopRead, so MonitoringLocker
        // stops after the dialog.
        if(!openBoxResult) {
            if (willOpenBoxNumber > 0) {
                BLE_Disconnect();
                new OpenBoxFailProcess().execute();
            }
        }
    }
    /**
     * Returns whether the write was queued, not whether the locker accepted it.
     */
    boolean OpenManyBox(String frame,UUID address){


        try {

            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(address);

            byte[] data = Calculate.ConvertStringToHexByteArray(frame);
            // Fixed 20-byte buffer: a shorter frame leaves trailing zeros, and a longer one throws
            // and falls into the catch.
            byte[] WriteData = new byte[20];
            Integer count =0;
            for (byte h : data) {
                WriteData[count] = Utils.unsignedToBytes(h);
                count++;

            }
            characteristic.setValue(WriteData);
            return bluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            // A missing connection or service ends connecting and shows the connect-fail dialog;
            // its OK button leads to handleDismiss and then a second dialog that finishes the
            // activity.
            connectingsuccess =false;
            if(progressDialog !=null)
            {
                progressDialog.dismiss();
            }
            new DialogConnectFail().execute();
        }
        return false;
    }
    /**
     * The background step does nothing; the task exists so the dialog in onPostExecute is shown on
     * the UI thread when called from a worker thread.
     */
    private  class DialogConnectFail extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showDialogOK(getResources().getText(R.string.connect_fail).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            handleDismiss();
                            break;
                    }
                }
            });

        }
    }

    /**
     * Shows a fixed failure message on the UI thread; OK only closes the dialog and leaves the
     * activity open.
     */
    public class OpenBoxFailProcess extends AsyncTask<String, Void, String> {
        String Tag2 = "opFail";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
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
    }

    /**
     * Shows the connection-problem message on the UI thread; its OK button finishes the activity.
     */
    public class OnShowHandleDismiss extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            showDialogOK("การเชื่อมต่อตู้มีปัญหา กรุณาลองใหม่อีกครั้ง", new DialogInterface.OnClickListener() {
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
    }

}
