/*
 * Lists the boxes of one locker in a list and a grid, and runs a Bluetooth LE session that finds
 * the locker by its advertisement, connects, and writes and reads GATT characteristics to open a
 * box. The scan callback decodes manufacturer data and matches the locker code taken from GData.
 * It then sets shared flags that StartConnetingThread polls to call connectGatt and retry. Once
 * services are discovered, that thread starts MonitoringLocker, which polls status or sends open
 * frames built by MakeDataOpenBox and checks the read-back with CheckOpenSuccess. The threads and
 * the GATT callback talk mainly through plain shared fields such as status_ble, connection,
 * openBoxResult, ReadFrame and CheckReadData. AsyncTask subclasses with empty background work put
 * dialogs on the main thread, and BLE_Disconnect with stopBleScanning tears the session down on
 * failure, success or destroy.
 */
package th.co.melvidor.TwBoxManager.OpenBox;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.Bluetooth.BleAdvertiseDataInfo;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LockerModel;
import th.co.melvidor.TwBoxManager.Models.POIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicAllBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicStatusbyLockerModels;
import th.co.melvidor.TwBoxManager.OpenBox.EncodeAndDecode.EncodeDecode;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelQRCodeActivity;
import th.co.melvidor.TwBoxManager.Utils.Calculate;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

/**
 * Activity whose state is split between the UI thread, three worker threads and Binder callbacks
 * from the Bluetooth stack. Every loop is stopped by clearing connectingsuccess, connection or
 * loopRead, and BLE_Disconnect clears all three together.
 */
public class ListWillOpenLockerActivity extends AppCompatActivity {

    private static String TAG = "LockerList";
    /**
     * GATT service that holds the characteristics looked up here. getService returns null when the
     * service was not discovered, so each getCharacteristic call on it then throws inside the
     * callers' try blocks.
     */
    private static final UUID LOCKER_SERVICE = UUID.fromString("00011122-3344-5566-7788-99aa00000000");
    /**
     * Characteristic written by the plain-path OpenBox with the password text followed by the box
     * number.
     */
    private static final UUID LOCKER_OPEN = UUID.fromString("00011122-3344-5566-7788-99aa00000001");

    private static final UUID LOCKER_READ_STATUS_BOX1 = UUID.fromString("00011122-3344-5566-7788-99aa00000002");
    private static final UUID LOCKER_READ_STATUS_BOX2 = UUID.fromString("00011122-3344-5566-7788-99aa00000003");
    private static final UUID LOCKER_READ_STATUS_BOX3 = UUID.fromString("00011122-3344-5566-7788-99aa00000004");
    /**
     * Characteristic polled every second by MonitoringLocker, and read by OpenBox for lockers with
     * more than 3 boxes.
     */
    private static final UUID LOCKER_READ_STATUS_ALL = UUID.fromString("00011122-3344-5566-7788-99AA00000007");
    /**
     * Characteristic that receives the three encoded 20-byte frames in the encoded open path.
     */
    private static final UUID OPEN_LOCKER = UUID.fromString("00011122-3344-5566-7788-99AA00000009");

    /**
     * Read-back characteristics, one per 96-box frame; MonitoringLocker reads them in the order 1,
     * 2, 3 and matches each against BoxData1, BoxData2 and BoxData3.
     */
    private static final UUID READ_LOCKER_1_96 = UUID.fromString("00011122-3344-5566-7788-99AA0000000B");
    private static final UUID READ_LOCKER_97_192 = UUID.fromString("00011122-3344-5566-7788-99AA0000000C");
    private static final UUID READ_LOCKER_193_288 = UUID.fromString("00011122-3344-5566-7788-99AA0000000D");
    /**
     * Holds whichever read-back characteristic MonitoringLocker is currently reading; being
     * static, it is shared by every instance of the activity.
     */
    private static UUID READ_LOCKER = null;


    /**
     * Codes the GATT callback posts to mHandler; mHandler acts only on BLE_DISCONNECTED, so the
     * other codes only record events.
     */
    private static final int BLE_CONNECTED = 301;
    private static final int BLE_DISCONNECTED = 302;
    private static final int BLE_FAIL_TO_CONNECT = 303;
    private static final int BLE_DISCOVERED_SERVICE = 304;
    private static final int BLE_WRITE_BOX_SUCCESS = 305;
    private static final int BLE_WRITE_BOX_ERROR = 306;
    private static final int BLE_READ_BOX_SUCCESS = 307;
    private static final int BLE_READ_BOX_ERROR = 308;


    /**
     * Rows shown by both adapters, one map per box keyed by lockerCode, boxID, statusBox,
     * NameReceive, TelReceive, createdDate and sentby. Update_ListView replaces the whole list,
     * and the click listeners read this field at click time.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> box;
    int connectionStatus;
    /**
     * progressDialog covers scanning and connecting; OpenBoxDialog is built anew on the UI thread
     * each time an encoded open starts.
     */
    ProgressDialog progressDialog, OpenBoxDialog;
    ProgressDialog progressDialogAPI;
    /**
     * Box list of the first locker in GData.ListPublicStatusbyLocker, copied in onCreate; it stays
     * empty when that list is empty.
     */
    List<PublicAllBoxIdModels> PublicAllBoxId = new ArrayList<PublicAllBoxIdModels>();
    /**
     * Locker code that the scan callback must decode from an advertisement before it connects;
     * null when GData had no locker, and then no advertisement matches.
     */
    String lockerCode;
    Adapter adapter;
    CustomGridViewAdapter customGridViewAdapter;
    /**
     * Battery level from the advertisement, high byte times 256 plus low byte.
     */
    Long BatLV, BatLVOnSolenoid;
    ListView listView;
    GridView gridView;
    /**
     * Becomes true once UpdateListView has run, which ends processUpdateListView.
     */
    boolean updateListView = false;
    Handler handler;

    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;
    /**
     * Device taken from the matching scan result. StartConnetingThread calls connectGatt on it, so
     * it must be set before admvertismentData becomes true, as the scan callback does.
     */
    BluetoothDevice bteDevice = null;
    ScanSettings settings;
    BluetoothManager btManager;
    /**
     * Connection supervisor. It loops every 100 ms while connectingsuccess is true and gives up
     * through handleDismiss 10 s after the activity was constructed. Once the scan callback sets
     * admvertismentData, it calls connectGatt and waits on status_ble: 1 waiting, 2 services
     * discovered, 3 failed. A Thread can be started only once, so Initial_Bluetooth must run at
     * most once per activity.
     */
    final Thread StartConnetingThread = new Thread() {
        public void run() {
            long millis;
            while (connectingsuccess) {

                millis = System.currentTimeMillis();
                long nowseconds = millis / 1000;

                Log.d("Cread", nowseconds + ">" + seconds + "==" + (nowseconds - seconds));
                // seconds is taken when the activity object is built, so the 10 s budget includes
                // time before scanning starts. Example: seconds 1000 and now 1010 gives 10 and
                // ends the attempt. This check is not reached while the inner loop below runs.
                if (nowseconds - seconds >= 10) {
                    connectingsuccess = false;
                    handleDismiss();
                }

                if (admvertismentData == true) {

                    Log.d("Cread", "admvertismentData");

                    // autoConnect false requests a direct connection; the GATT callback reports
                    // the outcome back through status_ble.
                    bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);

                    int count = 0;
                    while (connection == true) {
                        Log.d("Cread", "connection=" + status_ble);
                        // count rises on each status 3. After the fifth failure the next pass
                        // calls handleDismiss even though a reconnect was just issued, and
                        // handleDismiss clears connectingsuccess, so the outer loop ends too.
                        if (count == 5) {
                            handleDismiss();
                            break;
                        }

                        // Status 1 means the GATT callback has not answered yet.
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
                        } else if (status_ble == 3) {
                            Log.d("Cread", "connect Fail");
                            bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);
                            status_ble = 1;
                            count = count + 1;
                        }
                    }
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Session loop started once services are discovered, running while loopRead is true. With
     * status true it polls LOCKER_READ_STATUS_ALL. With status false it opens a box, by the plain
     * OpenBox write when NewEncodeData is false or by the three-frame encoded write and read-back
     * otherwise, then returns to polling. Each pass ends with a 100 ms sleep.
     */
    final Thread MonitoringLocker = new Thread() {
        public void run() {
            int readFailCount = 0;
            while (loopRead) {
                if (status) {
                    // Poll the overall locker status; give up after 5 failed reads in a row
                    readLockerStatus = false;
                    try {
                        BluetoothGattCharacteristic readLocker = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                        bluetoothGatt.readCharacteristic(readLocker);
                    } catch (Exception ex1) {
                        Log.i("Cread", ex1.getMessage());
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (readLockerStatus) {
                        Log.d("Cread", "read_Success");
                        readFailCount = 0;
                    } else {
                        readFailCount++;
                        // Example: fail, fail, success resets the count to 0, while five failures
                        // in a row end this thread with no dialog shown.
                        if (readFailCount >= 5) {
                            loopRead = false;
                            return;
                        }
                        Log.d("Cread", "read_Fail=" + readFailCount);
                    }
                } else if (NewEncodeData == false) {
                    Log.d("Cread", "Send_Tobox");
                    openBoxResult = false;
                    OpenBox(passwordBox, willOpenBoxNumber, LOCKER_OPEN);
                    if (!openBoxResult && willOpenBoxNumber > 0) {
                        new OpenBoxFailProcess().execute();
                    }
                    // Back to polling whatever the result, so each request is tried once.
                    status = true;
                } else {
                    // Encoded open, which relies on KeyIndex from a header 2538 advertisement;
                    // willOpenBoxNumber 0 means there is nothing to open, and only status is
                    // reset.
                    if (willOpenBoxNumber > 0) {
                        // The dialog must be created on the UI thread; any exception from show()
                        // is ignored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OpenBoxDialog = new ProgressDialog(ListWillOpenLockerActivity.this);
                                OpenBoxDialog.setMessage(getResources().getText(R.string.op_tw));
                                OpenBoxDialog.setCancelable(false);
                                OpenBoxDialog.setCanceledOnTouchOutside(false);
                                try {
                                    OpenBoxDialog.show();
                                } catch (Exception ex1) {
                                }
                            }
                        });
                        Log.d("Adv", "willOpenBox=" + willOpenBoxNumber);
                        // Fills WriteFrame and BoxData1 to BoxData3 and resets CheckReadData, so
                        // it must run before the write and read loops below.
                        MakeDataOpenBox(willOpenBoxNumber, passwordBox, KeyIndex);

                        // Write the three encoded frames, up to 3 tries each
                        boolean writeOk = false;
                        for (int frame = 0; frame < 3; frame++) {
                            for (int retry = 0; retry < 3; retry++) {
                                String writeFrame = WriteFrame[frame];
                                // OpenManyBox returns true once the write is queued, not when the
                                // locker confirms it. It returns false when the write was refused
                                // or threw, and the thrown case also shows DialogConnectFail.
                                writeOk = OpenManyBox(writeFrame, OPEN_LOCKER);
                                if (writeOk) {
                                    break;
                                }
                                try {
                                    // Pause before the next try; a write started while another
                                    // GATT request is still pending is refused, so retrying at
                                    // once would meet the same busy stack.
                                    sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A frame that fails all three tries stops the remaining frames and
                            // skips the read-back, so the open ends as failed.
                            if (!writeOk) {
                                break;
                            }
                            try {
                                sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (writeOk) {
                            // Read back each 96-box frame, up to 5 tries each
                            try {
                                for (int frame = 0; frame < 3; frame++) {
                                    // ReadFrame must be set before readCharacteristic, because
                                    // onCharacteristicRead uses it to choose which CheckReadData
                                    // slot the answer fills.
                                    if (frame == 0) {
                                        READ_LOCKER = READ_LOCKER_1_96;
                                        ReadFrame = 1;
                                    } else if (frame == 1) {
                                        READ_LOCKER = READ_LOCKER_97_192;
                                        ReadFrame = 2;
                                    } else if (frame == 2) {
                                        READ_LOCKER = READ_LOCKER_193_288;
                                        ReadFrame = 3;
                                    }
                                    // Each read waits 1.5 s for the callback; with up to 5 tries,
                                    // one frame can take 7.5 s and the whole read-back up to 22.5
                                    // s.
                                    for (int retry = 0; retry < 5; retry++) {
                                        BluetoothGattCharacteristic readLocker = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(READ_LOCKER);
                                        bluetoothGatt.readCharacteristic(readLocker);
                                        try {
                                            sleep(1500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // CheckReadData is written by the GATT callback, so the
                                        // answer is seen here only if it arrived within the sleep.
                                        if (CheckReadData[frame]) {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ex1) {
                                // Any exception, for example from a null service after a
                                // disconnect, ends the read-back. The dialogs close and
                                // OpenBoxFailProcess reports the failure, then the CheckReadData
                                // test below still runs.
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
                                new OpenBoxFailProcess().execute();
                            }

                            // Success needs all three frames to match, including the two frames
                            // that carry no box bit.
                            boolean allRead = true;
                            for (int frame = 0; frame < 3; frame++) {
                                if (!CheckReadData[frame]) {
                                    allRead = false;
                                }
                            }
                            // On success, loopRead stops this thread after the return.
                            // OpenBoxSuccess finishes the activity and opens the delivery
                            // confirmation, and handleDismiss_back tears down Bluetooth without
                            // the error dialog.
                            if (allRead) {
                                Log.d("Adv", "Read Success");
                                openSuccess = true;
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
                                OpenBoxSuccess();
                                handleDismiss_back();
                                return;
                            }
                        }
                        // Reached on any failed encoded open; zeroing willOpenBoxNumber drops the
                        // request.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    OpenBoxDialog.dismiss();
                                } catch (Exception ex1) {
                                }
                            }
                        });
                        willOpenBoxNumber = 0;
                    }
                    status = true;
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Time in whole seconds since the epoch when the activity object was created;
     * StartConnetingThread measures its 10 s timeout from here.
     */
    long millis = System.currentTimeMillis();
    long seconds = millis / 1000;
    /**
     * connectingsuccess keeps StartConnetingThread running, and admvertismentData and connection
     * are raised by the scan callback when the locker is found. connectionsuccws records a
     * connected GATT.
     */
    boolean connectingsuccess = true, admvertismentData = false, connectionsuccws = false;
    boolean connection = false;
    /**
     * Connection progress shared by the GATT callback and StartConnetingThread: 0 before a match,
     * 1 waiting, 2 services discovered, 3 failed.
     */
    int status_ble = 0;
    List<BluetoothGattService> bluetoothGattServices;
    List<BluetoothGattCharacteristic> gattCharacteristics;
    BluetoothGatt bluetoothGatt;
    List<BleAdvertiseDataInfo> bleAdvertiseDataInfos;
    /**
     * Keeps MonitoringLocker running. It is cleared on a successful encoded open, after five
     * failed status reads, or by BLE_Disconnect.
     */
    boolean loopRead = true;


    /**
     * Password sent in open requests; MakeDataOpenBox needs it to convert to at least 6 bytes.
     */
    String passwordBox;
    boolean status = true; // read=true, write=false

    /**
     * Box number to open, 1 to 288 in the encoded path; 0 means no request. MonitoringLocker
     * resets it to 0 after a failed encoded open.
     */
    private int willOpenBoxNumber = 0;
    private int willOpenBoxNumber_BK = 0;
    /**
     * Set by onCharacteristicRead when the plain-path status shows the box open; cleared before
     * each plain-path open.
     */
    private boolean openBoxResult = false;
    /**
     * Set by every successful characteristic read; MonitoringLocker uses it to count failed status
     * polls.
     */
    private boolean readLockerStatus = false;
    int limit_read;
    boolean read_close = false;

    private boolean openLockerstatus = false;

    /**
     * Raised when the advertisement header selects the encoded protocol; it switches both
     * MonitoringLocker and onCharacteristicRead to the three-frame handling.
     */
    boolean NewEncodeData = false;

    /**
     * Key index decoded from the advertisement and passed with every frame to
     * EncodeDecode.EncriptAndDecript.
     */
    short KeyIndex = 0;
    /**
     * Per-frame results of CheckOpenSuccess, indexed 0 to 2; MakeDataOpenBox replaces it with a
     * fresh all-false array before each open.
     */
    boolean[] CheckReadData = new boolean[3];
    String[] ReadDataFrame = new String[3];
    /**
     * Hex text of the plain box bitmaps and of the encoded frames; BoxFrame is only logged, and
     * WriteFrame feeds OpenManyBox.
     */
    String[] BoxFrame = new String[3];
    String[] WriteFrame = new String[3];
    /**
     * Plain 12-byte bitmaps of the current request, 96 boxes per frame, which CheckOpenSuccess
     * compares against the read-back.
     */
    byte[] BoxData1 = new byte[12];
    byte[] BoxData2 = new byte[12];
    byte[] BoxData3 = new byte[12];
    boolean openSuccess = false;
    /**
     * Which read-back frame, 1 to 3, the next onCharacteristicRead belongs to; it is 0 until the
     * first encoded read.
     */
    private static Integer ReadFrame = 0;

    public static String[] key = {"00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00"};

    /**
     * Sets up the connecting dialog, the header text and both box views from GData. The box list
     * itself is filled once, about a second later, through processUpdateListView, and Bluetooth is
     * not started here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_will_open_locker);

        progressDialog = new ProgressDialog(ListWillOpenLockerActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.ConnectingTwisterBox).toString());


        global.BoxStatus = 2;
        // Opens the QR confirmation screen; onPause then finishes this activity, so it does not
        // stay on the back stack.
        findViewById(R.id.btn_back_LKStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplication(), ConfirmReceiverByTelQRCodeActivity.class));

            }
        });


        ((TextView) findViewById(R.id.tv_lockerID_Status)).setText("ตู้ " + global.LockerCode);
        PublicStatusbyLockerModels psl;
        // Only the first locker is used; with an empty list lockerCode stays null and both views
        // stay empty.
        if (GData.ListPublicStatusbyLocker.size() > 0) {
            psl = GData.ListPublicStatusbyLocker.get(0);
            lockerCode = psl.lockerCode;

            PublicAllBoxId = psl.PublicAllBoxId;
        }
        listView = findViewById(R.id.lv_twisterBox);
        // Rows come from the field Array at click time. parseInt throws if a boxID is not numeric,
        // including the text null that Update_ListView writes for a missing ID.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nswRequest_boxId = Array.get(position).get("boxID");
                String StatusBox = Array.get(position).get("statusBox");

                global.BoxID = Integer.parseInt(nswRequest_boxId);

                // Box 0 is never opened from here. Only a status exactly equal to Empty leads to
                // OpenLockerActivity; any other status shows the full-box warning.
                if (global.BoxID > 0) {///ช่อง 0 คือ ทั้งลิ้นชัก
                    if (StatusBox.equals("Empty")) {
                        global.BoxStatus = 2;
                        global.Locker.boxID = String.valueOf(global.BoxID);
                        Intent i = new Intent(getApplication(), OpenLockerActivity.class);
                        startActivity(i);
                    }else{
                        showMessageBox(getResources().getText(R.string.text_worning).toString(),
                                getResources().getText(R.string.ThisBoxIsFull).toString(),
                                getResources().getText(R.string.text_ok).toString());
                    }
                }
            }
        });


        gridView= findViewById(R.id.gridview);
        // Starts with the initially empty list; Update_ListView later replaces this adapter.
        gridView.setAdapter(new CustomGridViewAdapter(ListWillOpenLockerActivity.this, Array));
        // Same rules as the list view's click handler.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nswRequest_boxId=Array.get(position).get("boxID");
                String StatusBox=Array.get(position).get("statusBox");

                global.BoxID = Integer.parseInt(nswRequest_boxId);

                if (global.BoxID>0) {///ช่อง 0 คือ ทั้งลิ้นชัก
                    if (StatusBox.equals("Empty")) {
                        global.BoxStatus = 2;
                        global.Locker.boxID = String.valueOf(global.BoxID);
                        Intent i = new Intent(getApplication(), OpenLockerActivity.class);
                        startActivity(i);
                    }else{
                        showMessageBox(getResources().getText(R.string.text_worning).toString(),
                                getResources().getText(R.string.ThisBoxIsFull).toString(),
                                getResources().getText(R.string.text_ok).toString());
                    }
                }
            }
        });
        // Fills the list once, off the main thread; the task it launches does its work in
        // onPostExecute on the main thread.
        processUpdateListView.start();


    }



    /**
     * Launches UpdateListView once and then ends. The first pass executes the task and sets
     * updateListView, sleeps 1 s and breaks, so the loop repeats only if execute throws.
     */
    Thread processUpdateListView = new Thread() {
        public void run() {

            while (true) {

                try {
                    if (updateListView == false) {
                        new UpdateListView().execute();
                        updateListView = true;
                    }
                } catch (Exception ex1) {
                    Log.d("Thread", "UpdateListView=" + ex1.getMessage());
                }

                try {
                    sleep(1000);
                    Log.d("Thread", "UpdateListView Sleep1000");


                } catch (InterruptedException ex1) {

                    ex1.printStackTrace();
                    Log.d("Thread", "ex1:" + ex1.getMessage());
                }
                if (updateListView == true) {
                    break;
                }
            }
            Log.d("Thread", "UpdateListView End Thread");
        }
    };

    /**
     * Shows the connecting dialog, starts a low-latency BLE scan whose results go to
     * leScanCallback, and starts StartConnetingThread to wait for that callback. The empty filter
     * list lets every nearby advertiser through, so all filtering happens in the callback. A
     * second call throws because the thread was already started.
     */
    void Initial_Bluetooth() {

        progressDialog.show();

        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner = btAdapter.getBluetoothLeScanner();

        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        btScanner.startScan(filters, settings, leScanCallback);

        StartConnetingThread.start();

    }


    /**
     * Finds this activity's locker among advertisements. For each manufacturer-specific structure
     * whose hex text reads beac at characters 4 to 8, it decodes the payload with global.key and
     * reads the header and locker code. On a match it records the device, stops scanning and
     * raises the flags StartConnetingThread waits for.
     */
    public ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            String data;
            List<ADStructure> structures=ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());
            for (ADStructure structure:structures){

                // 255 (0xFF) is the standard AD type for manufacturer-specific data.
                if (structure.getType() == 255) {

                    data =Calculate.byteArrayToHex(structure.getData());

                    try {
                        // data is hex text with two characters per byte, so characters 4 to 8 are
                        // data bytes 2 and 3; substring throws on short data, and the catch below
                        // swallows it.
                        String beac_check = data.substring(4, 8);
                        if (beac_check.equals("beac")) {
                            Log.i(TAG, "Beac=" + beac_check);

                            String code = data.substring(0, data.length());
                            Log.i(TAG, "DAta=" + code);

                            ArrayList<String> cover_check = Calculate.cover_cut_2_string(code);
                            Log.i(TAG, "dataList=" + cover_check);

                            // Calculate.cover_cut_2_string and Calculate.pudStringO turn the hex
                            // text into the list that is paired entry by entry with global.key
                            // below.
                            ArrayList<String> code_check = Calculate.pudStringO(cover_check, 2);
                            Log.i(TAG, "NewdataList=" + code_check);

                            String sum_XOR = "";
                            Log.i(TAG, global.key.length + "==Size==" + code_check.size());

                            // Decode the advertisement payload with the XOR key
                            String xor;
                            // The loop runs over global.key's length, so the payload list must
                            // have at least that many entries; otherwise get throws and this
                            // structure is skipped.
                            for (int i = 0; i < global.key.length; i++) {
                                xor = Calculate.xorHex(global.key[i], code_check.get(i));
                                sum_XOR += xor;
                            }
                            Log.i(TAG, "XOR=" + sum_XOR);

                            // Offsets count hex characters of the decoded text: 8 to 12 the
                            // header, 12 to 34 an 11-byte locker code converted to ASCII, and 34
                            // to 38 the battery.
                            String header = sum_XOR.substring(8, 12);
                            Log.i(TAG, "header=" + header);
                            String locker = sum_XOR.substring(12, 34);
                            Log.i(TAG, "locker code=" + locker);
                            String lockerChar = Calculate.HoxtoAscii(locker);
                            Log.i(TAG, "ascii=" + lockerChar);

                            // Advertisements from other lockers are ignored, and scanning goes on
                            // until this code appears.
                            if (lockerChar.equals(lockerCode)) {

                                // Header 2537 selects the plain-write path and header 2538 the
                                // encoded path; any other header is ignored.
                                if (header.equals("2537")) {
                                    String battery_HighValue = sum_XOR.substring(34, 36);
                                    String battery_lowValue = sum_XOR.substring(36, 38);

                                    Long parsedValue_B = Long.parseLong(battery_HighValue, 16);
                                    Long parsedValue_A = Long.parseLong(battery_lowValue, 16);
                                    // Example: high 01 and low 2C give 1 * 256 + 44 = 300.
                                    BatLV = ((parsedValue_B * 256) + (parsedValue_A));

                                    // B0x1 to B0x3 and firmware_id are only logged.
                                    String B0x1 = sum_XOR.substring(38, 40);
                                    Log.i(TAG, "B0x1 =" + B0x1);

                                    String B0x2=  sum_XOR.substring(40, 42);
                                    Log.i(TAG, "B0x2 =" + B0x2);

                                    String B0x3=  sum_XOR.substring(42, 44);
                                    Log.i(TAG, "B0x3 =" + B0x3);

                                    String firmware_id = sum_XOR.substring(44, 48);
                                    Log.i(TAG, "firmware_id =" + firmware_id);

                                    Log.d(TAG, "***Found Locker:" + lockerChar);
                                    // bteDevice must be set before admvertismentData, since
                                    // StartConnetingThread calls connectGatt on it as soon as it
                                    // sees the flag; status_ble 1 makes its inner loop wait.
                                    bteDevice = result.getDevice();
                                    stopBleScanning();

                                    Log.i(TAG, "*** Connecting to device");

                                    admvertismentData = true;
                                    connection = true;
                                    status_ble = 1;
                                }else if (header.equals("2538")) {
                                    String battery_HighValue = sum_XOR.substring(34, 36);
                                    String battery_lowValue = sum_XOR.substring(36, 38);

                                    Long parsedValue_B = Long.parseLong(battery_HighValue, 16);
                                    Long parsedValue_A = Long.parseLong(battery_lowValue, 16);
                                    BatLV = ((parsedValue_B * 256) + (parsedValue_A));
                                    // The four hex characters at 38 to 42 give the 16-bit key
                                    // index later used by MakeDataOpenBox; the characters at 48 to
                                    // 52 are only logged.
                                    String sKeyIndex = sum_XOR.substring(38, 42);
                                    Log.d(TAG, "sKeyIndex=" + sKeyIndex);
                                    KeyIndex = Utils.ConvertStringToShort(sKeyIndex);
                                    Log.d(TAG, "KeyIndex=" + KeyIndex);
                                    String sFwVer = sum_XOR.substring(48, 52);
                                    Log.d(TAG, "sFwVer=" + sFwVer);


                                    String firmware_id = sum_XOR.substring(44, 48);
                                    Log.i(TAG, "firmware_id =" + firmware_id);

                                    Log.d(TAG, "***Found Locker:" + lockerChar);
                                    bteDevice = result.getDevice();
                                    stopBleScanning();

                                    Log.i(TAG, "*** Connecting to device");

                                    admvertismentData = true;
                                    connection = true;
                                    status_ble = 1;
                                    // Raised after the device and flags, switching the session to
                                    // the encoded path.
                                    NewEncodeData = true;
                                }
                            }

                        }
                    } catch (Exception es) {
                        // Any parse error, such as a short payload or a non-hex battery field,
                        // just skips this structure.
                        Log.i(TAG, "!!!Exception leScanCallback Message: " + es.getLocalizedMessage());

                    }
                }
            }

        }

        // Only registration failure is handled, with a dialog whose single button disables the
        // Bluetooth adapter and returns to MainActivity; other scan errors only reach the
        // superclass.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                showDialogOKUpdata("Ble Error code " + errorCode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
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
     * Runs on a Bluetooth Binder thread, not the main thread. It reports to the worker threads by
     * writing shared fields and to mHandler by messages.
     */
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Connected: discovery starts here and its result arrives in onServicesDiscovered,
            // which replaces the getServices list read right after.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Connection to BLE in GATT succeeded
                bluetoothGatt = gatt;
                mHandler.sendEmptyMessage(BLE_CONNECTED);
                connectionsuccws = true;
                bluetoothGatt.discoverServices();
                bluetoothGattServices = gatt.getServices();

                Log.d("Cread", "LockerActivity: BLE: BLE_CONNECTED");
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnection from BLE
                bluetoothGatt = null;
                gatt.close();

                mHandler.sendEmptyMessage(BLE_DISCONNECTED);
                Log.d("Cread", "LockerActivity: BLE: BLE_DISCONNECTED");

            } else if (status != BluetoothGatt.GATT_SUCCESS) {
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



        // Logs every discovered service and characteristic UUID; a null list does nothing.
        private void displayGattServices(List<BluetoothGattService> gattServices) {
            if (gattServices == null) return;

            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                Log.i(TAG, "ServiceOpenBOX discovered: " + uuid);

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i(TAG, "Characteristic discovered for service: " + uuid);
                }
            }
        }

        // Does not check status. status_ble 2 releases StartConnetingThread, which then starts
        // MonitoringLocker.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            bluetoothGattServices.clear();
            bluetoothGattServices = gatt.getServices();
            displayGattServices(bluetoothGattServices);
            status_ble=2;
            loopRead = true;
            progressDialog.dismiss();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                readLockerStatus = true;

                //Read Status Box
                byte[] boxStBytes = characteristic.getValue();
                Log.i("Cread", "length = " + boxStBytes.length);

                if (NewEncodeData == false) {
                    // A 3-byte value whose first two bytes are both 1 ends the session through
                    // handleDismiss, which also shows the connection error dialog.
                    if (boxStBytes.length == 3) {//read location

                        if (boxStBytes[0]==1 && boxStBytes[1]==1){
                            handleDismiss();
                        }

                    } else if (boxStBytes.length == 20) {//read status box

                        Log.i("Cread", "StatusBox= " + boxStBytes[0] + "" + boxStBytes[1] + "" + boxStBytes[2] + "" + boxStBytes[3] + "" + boxStBytes[4]);

                        if (willOpenBoxNumber > 0) {
                            if (boxStBytes[willOpenBoxNumber - 1] == 1) {
                                openBoxResult = true;
                            }
                        }

                    } else {

                        if (willOpenBoxNumber > 0) {
                            if (boxStBytes[0] == 1) {
                                Log.i("Cread", "BLE: Read Open locker status Success+++");
                                openBoxResult = true;
                            } else {
                                Log.i("Cread", "BLE: Read Open locker status Error!!!");
                            }
                        }
                    }
                } else {

                    // Reads that arrive while no open is requested are ignored.
                    if (willOpenBoxNumber > 0) {

                        String readFrame = Utils.ConvertByteArrayToHexString(boxStBytes);

                        // ReadFrame is a static Integer; comparing it with an int unboxes it and
                        // compares the values.
                        if (ReadFrame == 1) {
                            ReadDataFrame[0] = readFrame;
                            Log.d("Adv", "ReadFrame1=" + readFrame);
                            CheckReadData[0] = CheckOpenSuccess(boxStBytes, BoxData1);
                        } else if (ReadFrame == 2) {
                            ReadDataFrame[1] = readFrame;
                            Log.d("Adv", "ReadFrame2=" + readFrame);
                            CheckReadData[1] = CheckOpenSuccess(boxStBytes, BoxData2);
                        } else if (ReadFrame == 3) {
                            ReadDataFrame[2] = readFrame;
                            Log.d("Adv", "ReadFrame3=" + readFrame);
                            CheckReadData[2] = CheckOpenSuccess(boxStBytes, BoxData3);
                        }

                    }
                }

            } else {
                Log.i("Cread", "BLE: onCharacteristicRead Error!!!");
            }


        }


        // The write result only reaches mHandler, which ignores both codes, so OpenManyBox's
        // retries depend on writeCharacteristic's return value, not on this callback.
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
     * Clears the loop flags and releases the GATT, then stops the scan, so worker threads still
     * running find their flags cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLE_Disconnect();
        stopBleScanning();
    }
    /**
     * Finishing on pause means any move to another screen, including OpenLockerActivity and
     * ConfirmDeliveryActivity, ends this activity and, through onDestroy, its Bluetooth session.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }


    /**
     * Created during construction on the main thread, so handleMessage runs there; only
     * BLE_DISCONNECTED is acted on, by logging.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BLE_DISCONNECTED:
                    Log.i(TAG, "LockerActivity: BLE_DISCONNECTED");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Empty, so the system back button does nothing; the user leaves through btn_back_LKStatus or
     * a dialog.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Clears the three loop flags first, so StartConnetingThread and MonitoringLocker stop at
     * their next check, then disconnects and closes the GATT. The field is copied to a local, so a
     * callback that nulls it in between cannot cause a NullPointerException here.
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
     * Failure teardown: disconnect, stop scanning, close the connecting dialog and show the
     * connection error. It is called from worker threads and the GATT callback, so the dialog goes
     * through OnShowHandleDismiss to reach the main thread.
     */
    private void handleDismiss(){

        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();
        new OnShowHandleDismiss().execute();

    }

    /**
     * Success teardown, like handleDismiss but without the error dialog; used after
     * OpenBoxSuccess.
     */
    private void handleDismiss_back(){

        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();

    }

    /**
     * Has no background work; it exists to run onPostExecute on the main thread, where pressing OK
     * finishes the activity.
     */
    public class OnShowHandleDismiss extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);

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
        protected String doInBackground(String... uri) {
            return "";
        }
    }

    /**
     * Builds the three 20-byte open frames for one box. Each frame holds a 96-bit bitmap with only
     * the requested box set, the first 6 password bytes and the frame number, and is passed
     * through EncodeDecode.EncriptAndDecript with keyIndex. The hex results go to WriteFrame and
     * the plain bitmaps to BoxData1 to BoxData3. CheckReadData is reset, so each read-back is
     * compared with the current request.
     */
    public void MakeDataOpenBox(int willOpenBox, String password, short keyIndex) {
        String WriteFrame1;
        String WriteFrame2;
        String WriteFrame3;
        Integer selectbox = 0;
        Integer Byte_position = 0;
        Integer box_determine = 0;
        CheckReadData =  new boolean[3];
        byte[] boxFrame1 = new byte[12];
        byte[] boxFrame2 = new byte[12];
        byte[] boxFrame3 = new byte[12];

        // Set the bit of the box to open in its 96-box frame (MSB first)
        if (willOpenBox >= 1 && willOpenBox <= 96 ){
            // Example: box 100 falls in frame 2 as selectbox 4, giving byte (4 - 1) / 8 = 0 and
            // mask 0x80 >> 3 = 0x10, so boxFrame2[0] becomes 0x10; box 96 gives byte 11 and mask
            // 0x01. A box outside 1 to 288 sets no bit.
            selectbox = (willOpenBox)-0;
            Byte_position = (selectbox - 1)/8; // i, start from 0
            box_determine = 0x80 >> (((selectbox - 1)%8));
            // XOR into a freshly zeroed array just sets the bit.
            boxFrame1[Byte_position] = (byte)(box_determine ^ boxFrame1[Byte_position]);


        } else if (willOpenBox >= 97 && willOpenBox <= 192 ) {
            selectbox = (willOpenBox) - 96;
            Byte_position = (selectbox - 1) / 8; // i, start from 0
            box_determine = 0x80 >> (((selectbox - 1) % 8));
            boxFrame2[Byte_position] = (byte)(box_determine ^ boxFrame2[Byte_position]);
        }
        else if (willOpenBox >= 193 && willOpenBox <= 288 ) {
            selectbox = (willOpenBox) - 192;
            Byte_position = (selectbox - 1) / 8; // i, start from 0
            box_determine = 0x80 >> (((selectbox - 1) % 8));
            boxFrame3[Byte_position] = (byte)(box_determine ^ boxFrame3[Byte_position]);
        }

        // The local arrays are dropped on return, so CheckOpenSuccess reads these field copies.
        for (int k=0;k<12;k++){

            BoxData1[k] = boxFrame1[k];
            BoxData2[k] = boxFrame2[k];
            BoxData3[k] = boxFrame3[k];

        }

        BoxFrame[0]= Utils.ConvertByteArrayToHexString(boxFrame1);
        BoxFrame[1] = Utils.ConvertByteArrayToHexString(boxFrame2);
        BoxFrame[2] = Utils.ConvertByteArrayToHexString(boxFrame3);

        Log.d("Adv","boxFrame1=" + BoxFrame[0]);
        Log.d("Adv","boxFrame2=" + BoxFrame[1]);
        Log.d("Adv","boxFrame3=" + BoxFrame[2]);

        // Frame layout: 6 password bytes, 2-byte frame number, 12 box bytes
        byte frame1[] = new byte[20];
        byte frame2[] = new byte[20];
        byte frame3[] = new byte[20];
        // password must convert to at least 6 bytes, or the copy below throws; only the first 6
        // are used.
        byte[] passwordBytes = Utils.ConvertStringToByteArray(password);

        for  (int i=0;i<6;i++) {
            frame1[i] = passwordBytes[i];
            frame2[i] = passwordBytes[i];
            frame3[i] = passwordBytes[i];
        }

        // Bytes 6 and 7 carry the frame number 1, 2 or 3, with byte 6 always 0.
        frame1[6] = 0;
        frame1[7] = 1;

        frame2[6] = 0;
        frame2[7] = 2;

        frame3[6] = 0;
        frame3[7] = 3;

        for (int i=0 ;i<12;i++) {
            frame1[i+8] = boxFrame1[i];
            frame2[i+8] = boxFrame2[i];
            frame3[i+8] = boxFrame3[i];
        }

        // Each frame is processed over all 20 bytes with the same keyIndex from the advertisement.
        byte[] encodedFrame1 = EncodeDecode.EncriptAndDecript(frame1, keyIndex,0,20);
        byte[] encodedFrame2 = EncodeDecode.EncriptAndDecript(frame2, keyIndex,0,20);
        byte[] encodedFrame3 = EncodeDecode.EncriptAndDecript(frame3, keyIndex,0,20);

        WriteFrame1 = Utils.ConvertByteArrayToHexString(encodedFrame1);
        WriteFrame2 = Utils.ConvertByteArrayToHexString(encodedFrame2);
        WriteFrame3 = Utils.ConvertByteArrayToHexString(encodedFrame3);

        WriteFrame[0] = WriteFrame1;
        WriteFrame[1] = WriteFrame2;
        WriteFrame[2] = WriteFrame3;

        Log.d("Adv","WriteFrame1="+WriteFrame1);
        Log.d("Adv","WriteFrame2="+WriteFrame2);
        Log.d("Adv","WriteFrame3="+WriteFrame3);

    }

    /**
     * Stops the scan on an AsyncTask worker, so it can be called from any thread; the null check
     * covers the case where Initial_Bluetooth never ran.
     */
    public void stopBleScanning() {
        AsyncTask.execute(new Runnable() {

            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (btScanner != null)
                    btScanner.stopScan(leScanCallback);
            }
        });
    }

    /**
     * Empties the stored advertisement list, which must already have been assigned.
     */
    public void ClearAllAdvertiseDataBuffer() {
        bleAdvertiseDataInfos.clear();
    }

    /**
     * Stops the scan directly on the calling thread, then clears the advertisement buffer.
     */
    private void endScan() {
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        if (btScanner != null)
            btScanner.stopScan(leScanCallback);

        ClearAllAdvertiseDataBuffer();
    }


    /**
     * Returns true when every bit set in BoxData is also set in rcdata; extra bits in rcdata do
     * not matter. Arrays of different length or longer than 12 bytes give false, and two empty
     * arrays give true. Example: BoxData 0x10 against rcdata 0x30 passes, against 0x20 fails.
     */
    boolean CheckOpenSuccess(byte[] rcdata, byte[] BoxData) {

        if (BoxData.length == rcdata.length && BoxData.length <=12) {

            // Every bit requested in BoxData must also be set in the received data
            boolean status_read = true;
            for (int i = 0; i < BoxData.length; i++) {
                byte bo = rcdata[i];
                byte open = BoxData[i];

                // Bytes with no requested bit are skipped; & 255 reads the byte as unsigned, so
                // 0x80, negative as a Java byte, still counts.
                if ((open & 255) > 0) {

                    for (int check = 0; check < 8; ++check) {
                        Integer baseByte = 0x80 >> check;

                        if ((baseByte & open) > 0) {

                            // Sign extension of bo only affects bits above the low 8, so testing
                            // against a mask from 0x80 down to 0x01 is exact.
                            if ((baseByte & bo) <= 0) {
                                status_read = false;
                            }
                        }
                    }

                }
            }
            return status_read;
        } else {
            return false;
        }

    }


    /**
     * Non-cancelable dialog with only a negative button, so its listener must handle
     * BUTTON_NEGATIVE, as onScanFailed does.
     */
    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ListWillOpenLockerActivity.this)
                .setMessage(message)
                .setNegativeButton(("ลองใหม่อีกครั้ง"), okListener)
                .setCancelable(false)
                .create()
                .show();
    }





    /**
     * Plain-path open: writes the password text followed by the box number, waits 1 s, then reads
     * status up to three times at 1 s intervals. It stops early once onCharacteristicRead has set
     * openBoxResult. It blocks the calling thread for up to about 4 s, so it belongs on a worker
     * thread.
     */
    @SuppressLint("MissingPermission")
    void OpenBox(String password, int boxNo, UUID uuid) {
        try {

            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(uuid);
            // Example: password abc and box 2 form the text abc2, which
            // Calculate.ConvertStringToByteArray turns into the written bytes.
            byte[] openBoxBytes = Calculate.ConvertStringToByteArray(password+boxNo);

            characteristic.setValue(openBoxBytes);
            Log.i("Cread", "writeCharacteristic");
            bluetoothGatt.writeCharacteristic(characteristic);


        }catch(Exception e){
            Log.i("Cread","Catch_writeCharacteristic"+ e.getMessage());
        }

        try {
            SystemClock.sleep(1000);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        for (int k=0;k<3;k++){

            try {
                Log.i("Cread", "readCharacteristic");
                // Lockers with up to 3 boxes read characteristic number boxNo of the third
                // discovered service, so this depends on the order discovery listed them in.
                if (global.Locker.lockerqtybox<=3){
                    BluetoothGattCharacteristic readLocker = bluetoothGattServices.get(2).getCharacteristics().get(boxNo);
                    bluetoothGatt.readCharacteristic(readLocker);

                }else if (global.Locker.lockerqtybox>3){
                    BluetoothGattCharacteristic readLocker = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                    bluetoothGatt.readCharacteristic(readLocker);
                }


                try {
                    SystemClock.sleep(1000);
                } catch (Exception ex1) {

                }

            } catch (Exception ex1) {
                Log.i("Cread", "Catch_For" + ex1.getMessage());
            }
            // openBoxResult is set by the GATT callback. On success OpenBoxSuccess finishes the
            // activity and no more reads are made.
            if (openBoxResult == true) {
                Log.i("Cread", " open box success");
                OpenBoxSuccess();
                break;
            }
        }

    }

    /**
     * Turns a hex frame into bytes, copies them into a 20-byte buffer and queues the write. It
     * returns false when the stack refuses the write or any step throws, including a frame longer
     * than 20 bytes. The thrown case also stops StartConnetingThread, closes the connecting dialog
     * and shows DialogConnectFail on the main thread.
     */
    @SuppressLint("MissingPermission")
    boolean OpenManyBox(String writeFrame, UUID uuid) {
        try {

            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(uuid);

            byte[] frameBytes = Calculate.ConvertStringToHexByteArray(writeFrame);
            byte bytes[] = new byte[20];
            Integer index = 0;
            for (byte b : frameBytes) {
                bytes[index] = Utils.unsignedToBytes(b);
                index++;
            }

            characteristic.setValue(bytes);
            if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                return false;
            }

        } catch (Exception ex1) {

            connectingsuccess = false;
            if (progressDialog!=null) {
                progressDialog.dismiss();
            }

            new DialogConnectFail().execute();

            return false;

        }

        return true;
    }

    /**
     * Records the opened box and the current time in global, then finishes and starts
     * ConfirmDeliveryActivity; it is called from worker threads.
     */
    void OpenBoxSuccess() {
        global.Locker.boxID = String.valueOf(willOpenBoxNumber);
        global.LockerOpenDate = Utils.GetDateTimeNow();
        finish();
        Intent i = new Intent(getApplication(), ConfirmDeliveryActivity.class);
        startActivity(i);
        Log.d(TAG, "OpenBoxSuccess OK");


    }

    /**
     * Rebuilds Array from PublicAllBoxId and puts new adapters on both views, so it must run on
     * the main thread, as UpdateListView's onPostExecute does. Each value is joined to an empty
     * string, so a null field becomes the text null. With no boxes the old adapters stay in place.
     */
    void Update_ListView() {


        Array = new ArrayList<HashMap<String, String>>();
        PublicAllBoxIdModels lbid;
        for (int j = 0; j < PublicAllBoxId.size(); j++) {
            lbid=PublicAllBoxId.get(j);


            box = new HashMap<String, String>();
            box.put("lockerCode", "" + lockerCode);
            box.put("boxID", "" + lbid.boxID);
            box.put("statusBox", "" + lbid.statusBox);
            box.put("NameReceive", "" + lbid.NameReceive);
            box.put("TelReceive", "" + lbid.TelReceive);
            box.put("createdDate", "" + lbid.createdDate);
            box.put("sentby", "" + lbid.sentby);

            Array.add(box);
        }

        Log.d(TAG, "PublicAllBoxId.size()=" + PublicAllBoxId.size());

        if (PublicAllBoxId.size() > 0) {
            adapter = new Adapter(this, Array);
            listView.setAdapter(adapter);

            customGridViewAdapter = new CustomGridViewAdapter(ListWillOpenLockerActivity.this, Array);
            gridView.setAdapter(customGridViewAdapter);

        }


    }

    /**
     * Searches every locker in GData for a box with this number and returns the first match, or a
     * new empty model when none matches. A non-numeric boxID throws NumberFormatException, which
     * is not caught here.
     */
    PublicAllBoxIdModels Get_PublicAllBoxId(int boxID_number) {
        PublicAllBoxIdModels rPublicAllBoxId =new PublicAllBoxIdModels();
        PublicStatusbyLockerModels psl = null;
        if (GData.ListPublicStatusbyLocker.size() > 0) {
            for (int i = 0; i < GData.ListPublicStatusbyLocker.size(); i++) {
                psl = GData.ListPublicStatusbyLocker.get(i);

                for (int j = 0; j < psl.PublicAllBoxId.size(); j++) {
                    PublicAllBoxIdModels lbm = psl.PublicAllBoxId.get(j);

                    int intBoxID = Integer.parseInt(lbm.boxID);

                    Log.d("Found123", "j=" + j + " lbm.boxID=" + lbm.boxID);

                    if (boxID_number == intBoxID) {
                        Log.d("Found123", "j=" + j + " transnumDelivery=" + lbm.transnumDelivery);
                        return lbm;
                    }


                }

            }
        }

        return rPublicAllBoxId;

    }

    /**
     * The background step is empty; the task exists so Update_ListView runs on the main thread,
     * after which updateListView ends processUpdateListView.
     */
    public class UpdateListView extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);

            Update_ListView();
            updateListView = true;

        }

        @Override
        protected String doInBackground(String... uri) {
            return null;
        }
    }

    /**
     * Fetches the locker's box status for the current sender, parses it into GData and global, and
     * tells the user when the sender has no access or the call failed. Without a sender id it
     * sends the user to MainActivity instead. In onPostExecute, statusCode 200 with accessBox
     * false means not the owner, and any other code means a network problem.
     */
    public class GetAllStatusBoxLocker extends AsyncTask<String, Void, String> {
        String Tag2 = "GetStatusBox";
        boolean accessBox = false;
        String jsonString = "";
        int statusCode = 0;
        JSONModels RtM = new JSONModels();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialogAPI = new ProgressDialog(ListWillOpenLockerActivity.this);
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources().getText(R.string.wait));
            progressDialogAPI.show();
        }

        @Override
        protected String doInBackground(String... uri) {

            // An empty sender id means no sender is set; finish ends this activity.
            if (GData.Sender.id.equals("")) {
                Intent i = new Intent(ListWillOpenLockerActivity.this.getApplication(), MainActivity.class);
                startActivity(i);
                finish();
                progressDialogAPI.dismiss();
            } else {
                // The query carries the locker code and the sender's telephone number.
                String url = global.Base_url_Twister_API + "/LockerInfo/GetAllStatusBoxLocker?"
                        + "LockerCode=" + global.LockerCode
                        + "&Telnum=" + GData.Sender.telephone
                        + "";

                Log.d(Tag2, "url=" + url);


                try {
                    // Any exception here leaves statusCode at 0, which onPostExecute reports as a
                    // network problem.
                    RtM = new ReadJSON().getHttpsGet_JSONArray(url, new JSONArray(), "");
                    statusCode = RtM.statusCode;
                    Log.d(Tag2, "statusCode=" + statusCode);
                } catch (Exception ex1) {
                    Log.d(Tag2, "ex1=" + ex1.getStackTrace());
                    Log.d(Tag2, "ex2=" + ex1.getMessage());
                }


                try {
                    if (statusCode == 200) {
                        jsonString = RtM.responseBody;

                        if (jsonString != null) {

                            accessBox = GetAllStatusBoxLockerModelsFromJsonArray(jsonString);
                            if (GData.ListAllStatusBoxLocker.isEmpty()) {
                                statusCode = 500; // not parsed: the network message, not the not-owner one
                            }

                        } else {
                            statusCode = 500;
                        }

                    }

                } catch (Exception ex1) {
                    Log.d(Tag2, "ex3=" + ex1.getStackTrace());
                    Log.d(Tag2, "ex4=" + ex1.getMessage());
                    statusCode = 500;

                    // On a parse error with no sender or receiver id, the user is sent back to
                    // MainActivity.
                    if (GData.Sender.id.equals("") || GData.Receiver.id.equals("")) {
                        Intent i = new Intent(ListWillOpenLockerActivity.this.getApplication(), MainActivity.class);
                        startActivity(i);
                        finish();
                    }


                }
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);

            progressDialogAPI.dismiss();


            Log.d(Tag2, "accessBox=" + accessBox);

            if (accessBox && statusCode == 200) {
                Log.d(Tag2, "accessBox OK");
            } else {
                String showsms = "";
                if (statusCode == 200) {
                    showsms += "" + "ไม่อนุญาตให้เอาของเข้าตู้ล็อคเกอร์นี้ เนื่องจากไม่ใช่เจ้าของ" + "ค่ะ";
                } else {
                    showsms += "" + getResources().getText(R.string.text_checkNetwork).toString();
                }
                showDialogOK("" + showsms, new DialogInterface.OnClickListener() {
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

    }

    /**
     * Parses one locker object, its LockerBoxId array and each box's POId array into a single
     * AllStatusBoxLockerModels, then copies box count, password and authorisation into global. The
     * shared lists are cleared first, so a JSONException leaves ListAllStatusBoxLocker empty,
     * which the caller treats as a failed call. It returns false on a JSONException or when the
     * authorisation is NotAccess.
     */
    private static boolean GetAllStatusBoxLockerModelsFromJsonArray(String jsonString) {
        boolean resultMsIstGood = false;
        try {
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;
            GData.ListAllStatusBoxLocker.clear();

            JSONObject jObject = new JSONObject(jsonString);
            Log.d("GetDLStatusBox", "lockerCode=" + jObject.getString("lockerCode"));

            AllStatusBoxLockerModels lbm = new AllStatusBoxLockerModels();

            lbm.lockerID = jObject.getString("lockerID");
            lbm.lockerCode = jObject.getString("lockerCode");
            lbm.lockerName = jObject.getString("lockerName");
            lbm.lockerTypeCode = jObject.getString("lockerTypeCode");
            lbm.registryCode = jObject.getString("registryCode");
            lbm.publicName = jObject.getString("publicName");
            lbm.lockerPassword = jObject.getString("lockerPassword");
            lbm.lockerAddress = jObject.getString("lockerAddress");
            lbm.zoneID = jObject.getString("zoneID");
            lbm.lockerLat = jObject.getString("lockerLat");
            lbm.lockerLon = jObject.getString("lockerLon");
            lbm.lockerActive = jObject.getString("lockerActive");
            lbm.lockerqtybox = jObject.getInt("lockerqtybox");
            lbm.mappingID = jObject.getString("mappingID");
            lbm.userID = jObject.getString("userID");
            lbm.userType = jObject.getString("userType");

            String LockerAuthorize = "";
            lbm.LockerBoxId.clear();

            // LockerBoxId and POId are read with getString and parsed again, so either a JSON
            // array or text holding one is accepted.
            JSONArray LockerBoxId = new JSONArray(jObject.getString("LockerBoxId"));
            for (int k = 0; k < LockerBoxId.length(); k++) {
                JSONObject LockerBoxIdjobject = LockerBoxId.getJSONObject(k);
                Log.d("GetDLStatusBox", "boxID=" + LockerBoxIdjobject.getString("boxID"));

                LockerBoxIdModels lbim = new LockerBoxIdModels();
                lbim.boxID = LockerBoxIdjobject.getString("boxID");
                lbim.accessID = LockerBoxIdjobject.getString("accessID");
                lbim.statusAccess = LockerBoxIdjobject.getString("statusAccess");
                lbim.authorize = LockerBoxIdjobject.getString("authorize");
                lbim.statusBox = LockerBoxIdjobject.getString("statusBox");
                lbim.customerUserId = LockerBoxIdjobject.getString("customerUserId");
                lbim.transnumDelivery = LockerBoxIdjobject.getString("transnumDelivery");

                // Overwritten for each box, so the last box's authorize value decides access.
                LockerAuthorize = lbim.authorize;


                JSONArray POIdArray = new JSONArray(LockerBoxIdjobject.getString("POId"));
                // BoxStatus becomes 1 when the box named by LockerModel.boxID has at least one
                // POId entry.
                if (LockerModel.boxID.equals(lbim.boxID) && POIdArray.length() > 0) {
                    global.BoxStatus = 1;
                }

                for (int l = 0; l < POIdArray.length(); l++) {
                    JSONObject POIdjobject = POIdArray.getJSONObject(l);

                    POIdModels pim = new POIdModels();
                    pim.id = POIdjobject.getString("id");
                    pim.createDate = POIdjobject.getString("createDate");
                    pim.customerUserId = POIdjobject.getString("customerUserId");

                    lbim.POId.add(pim);

                }

                lbm.LockerBoxId.add(lbim);

            }
            GData.ListAllStatusBoxLocker.add(lbm);

            global.Lockerqtybox = lbm.lockerqtybox;
            global.LockerPassword = lbm.lockerPassword;
            global.Locker.lockerqtybox = lbm.lockerqtybox;
            global.LockerAuthorize = LockerAuthorize;

            resultMsIstGood = (global.LockerAuthorize.equals("NotAccess")) ? false : true;

            Log.d("GetDLStatusBox", "GetOK");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GetDLStatusBox", "ex1=" + e.getMessage());
        }


        return resultMsIstGood;
    }

    /**
     * Cancelable dialog with one positive button, and the listeners here react to BUTTON_POSITIVE.
     * It must run on the main thread, which is why the worker-thread callers go through AsyncTask
     * onPostExecute.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ListWillOpenLockerActivity.this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

    /**
     * Posts to the UI thread itself, so it can be called from any thread.
     */
    private void showMessageBox(final String title, final String content, final String positiveText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(ListWillOpenLockerActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(positiveText)
                        .show();
            }
        });
    }

    /**
     * List rows over the shared maps. Empty boxes show a cleared row and the empty icon; full
     * boxes show the receiver, the phone and, when createdDate contains T, the time of entry. A
     * new view is inflated for every row, and convertView is not reused.
     */
    class Adapter extends BaseAdapter {
        ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
        Context context;

        public Adapter(Context applicationContext, ArrayList<HashMap<String, String>> list) {

            Array = list;
            context = applicationContext;
        }

        @Override
        public int getCount() {
            return Array.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_list_box, parent, false);

            LinearLayout layout = view.findViewById(R.id.layout);
            ImageView iv_box = view.findViewById(R.id.iv_box);
            TextView tv_boxId = view.findViewById(R.id.tv_boxId);
            String statusBox = " :" + Array.get(position).get("statusBox");

            TextView tv_ReceiverName = view.findViewById(R.id.tv_ReceiverName);
            TextView tv_ReceiverTel = view.findViewById(R.id.tv_ReceiverTel);
            TextView tv_SendTime = view.findViewById(R.id.tv_SendTime);
            String createdDate = Array.get(position).get("createdDate");


            // statusBox is prefixed with " :" before this test, so any status containing Empty
            // counts as empty here, while the click handlers require an exact match.
            if (statusBox.contains("Empty")) {
                statusBox = ": ว่าง";
                tv_SendTime.setText("");
                tv_ReceiverName.setText("");
                tv_ReceiverTel.setText("");
                iv_box.setImageResource(R.drawable.tw04_statusbox_empty);
            } else {

                String NameReceive = Array.get(position).get("NameReceive");
                String sentby = Array.get(position).get("sentby");

                // Feature 0 gives one label for every full box; otherwise sentby equal to other
                // picks a second label and anything else a third. Rows built by Update_ListView
                // always hold a string here.
                if (global.Feature == 0) {
                    statusBox = ": " + "ส่งถึง " + NameReceive;
                } else if (sentby.equals("other")) {
                    statusBox = ": " + "พัสดุถึง " + NameReceive;
                } else {
                    statusBox = ": " + "สินค้าถึง " + NameReceive;
                }
                tv_ReceiverName.setText(NameReceive);
                tv_ReceiverTel.setText("เบอร์โทรติดต่อ: " + Array.get(position).get("TelReceive"));

                // The parts before and after the first T are joined with a space, and any part
                // after a second T is dropped; without a T the send time keeps its inflated text.
                if (createdDate.contains("T")) {
                    String[] datetime = createdDate.split("T");
                    createdDate = datetime[0] + " " + datetime[1];
                    tv_SendTime.setText("นำเข้าตู้เมื่อ: " + createdDate);
                }

                iv_box.setImageResource(R.drawable.tw04_statusbox_full);

            }
            tv_boxId.setText("ช่อง" + Array.get(position).get("boxID") + statusBox);
            return view;
        }

    }

    /**
     * Grid cells built like Adapter rows, plus tvBoxId showing the bare box number.
     */
    private class CustomGridViewAdapter extends BaseAdapter {
        ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
        Context context;

        public CustomGridViewAdapter(Context applicationContext, ArrayList<HashMap<String, String>> list) {

            Array = list;
            context = applicationContext;
        }

        @Override
        public int getCount() {
            return Array.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_grid_box, parent, false);
            if (view != null) {

                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView iv_box = view.findViewById(R.id.iv_box);
                TextView tvBoxId = view.findViewById(R.id.tvBoxId);
                TextView tv_boxId = view.findViewById(R.id.tv_boxId);
                String statusBox = " :" + Array.get(position).get("statusBox");

                TextView tv_ReceiverName = view.findViewById(R.id.tv_ReceiverName);
                TextView tv_ReceiverTel = view.findViewById(R.id.tv_ReceiverTel);
                TextView tv_SendTime = view.findViewById(R.id.tv_SendTime);
                String createdDate = Array.get(position).get("createdDate");


                if (statusBox.contains("Empty")) {
                    statusBox = ": ว่าง";
                    tv_SendTime.setText("");
                    tv_ReceiverName.setText("");
                    tv_ReceiverTel.setText("");
                    iv_box.setImageResource(R.drawable.tw04_statusbox_empty);
                } else {

                    String NameReceive = Array.get(position).get("NameReceive");
                    String sentby = Array.get(position).get("sentby");

                    if (global.Feature == 0) {
                        statusBox = ": " + "ส่งถึง " + NameReceive;
                    } else if (sentby.equals("other")) {
                        statusBox = ": " + "พัสดุถึง " + NameReceive;
                    } else {
                        statusBox = ": " + "สินค้าถึง " + NameReceive;
                    }
                    tv_ReceiverName.setText(NameReceive);
                    tv_ReceiverTel.setText("เบอร์โทรติดต่อ: " + Array.get(position).get("TelReceive"));

                    if (createdDate.contains("T")) {
                        String[] datetime = createdDate.split("T");
                        createdDate = datetime[0] + " " + datetime[1];
                        tv_SendTime.setText("นำเข้าตู้เมื่อ: " + createdDate);
                    }

                    iv_box.setImageResource(R.drawable.tw04_statusbox_full);

                }
                tv_boxId.setText("ช่อง" + Array.get(position).get("boxID") + statusBox);
                tvBoxId.setText(Array.get(position).get("boxID"));
            }
            return view;
        }

    }

    /**
     * Shows the open-failed dialog on the main thread; with no background work, it can be started
     * from worker threads.
     */
    public class OpenBoxFailProcess extends AsyncTask<String, Void, String> {
        String Tag2 = "opFail";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);

            showDialogOK(""+ "ไม่สามารถเปิดตู้ได้ ให้ตรวจสอบฝาตู้รับของ แล้วลองเปิดตู้ใหม่อีกครั้ง"
                    ,new DialogInterface.OnClickListener(){public void onClick (DialogInterface dialog,int which){
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            break;

                    }
                }
            });

        }

        @Override
        protected String doInBackground(String... uri) {
            return "";
        }
    }
    /**
     * Shows the connection-failed dialog. OK runs handleDismiss, which tears down Bluetooth and
     * then shows the second error dialog from OnShowHandleDismiss.
     */
    private class DialogConnectFail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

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

        @Override
        protected String doInBackground(String... params) {
            return "";
        }
    }

}
