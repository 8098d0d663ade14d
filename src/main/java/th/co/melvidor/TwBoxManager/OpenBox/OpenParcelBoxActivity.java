/*
 * Lets the user pick one compartment of a locker and unlock it over Bluetooth Low Energy. A
 * low-latency scan looks for a manufacturer advert whose XOR-decoded locker code matches
 * global.LockerCode. StartConnetingThread then connects within a ten-second budget and, once
 * services are discovered, starts MonitoringLocker. That thread polls locker status until a slide
 * clears status, then sends the open command, either as password-plus-number text or as three
 * encoded 20-byte frames, and checks the box bitmaps it reads back. Success moves on to
 * ConfirmDeliveryActivity, and failures show dialogs through AsyncTasks whose onPostExecute runs
 * on the main thread.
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
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.LockerManage.LockerAccess;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.OpenBox.EncodeAndDecode.EncodeDecode;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;
import th.co.melvidor.TwBoxManager.Utils.Calculate;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

public class OpenParcelBoxActivity extends AppCompatActivity {
    private static final String TAG = "OpCTRLBx";

    // XOR key bytes (placeholder values)
    public static String[] key = {"00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00",
            "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00", "00"};

    /**
     * Every characteristic this class reads or writes is looked up under this service. If the
     * locker lacks it, getService returns null and the chained getCharacteristic throws. Each
     * caller wraps the lookup in a try block, so the failure lands in that caller's catch rather
     * than crashing the thread.
     */
    private static final UUID LOCKER_SERVICE = UUID.fromString("00011122-3344-5566-7788-99aa00000000");
    /**
     * Legacy open channel. OpenBox writes the password followed by the box number as text here,
     * used whenever the advert header did not switch NewEncodeData on.
     */
    private static final UUID LOCKER_OPEN = UUID.fromString("00011122-3344-5566-7788-99aa00000001");
    private static final UUID LOCKER_READ_STATUS_BOX1 = UUID
            .fromString("00011122-3344-5566-7788-99aa00000002");
    private static final UUID LOCKER_READ_STATUS_BOX2 = UUID
            .fromString("00011122-3344-5566-7788-99aa00000003");
    private static final UUID LOCKER_READ_STATUS_BOX3 = UUID
            .fromString("00011122-3344-5566-7788-99aa00000004");
    /**
     * MonitoringLocker polls this once a second while idle. OpenBox also reads it after a legacy
     * open when global.Locker.lockerqtybox is above three.
     */
    private static final UUID LOCKER_READ_STATUS_ALL = UUID
            .fromString("00011122-3344-5566-7788-99AA00000007");

    /**
     * Receives the three encoded 20-byte frames that OpenManyBox writes in the encoded protocol,
     * one write per range of 96 boxes.
     */
    private static final UUID OPEN_LOCKER = UUID
            .fromString("00011122-3344-5566-7788-99AA00000009");

    /**
     * MonitoringLocker points this at one of the three range characteristics before each
     * verification read. It is static, so every instance of the activity shares the same value.
     */
    private static UUID READ_LOCKER;

    /**
     * Each range characteristic is read back after an encoded open. CheckOpenSuccess only passes a
     * read that is exactly as long as the 12-byte mask MakeDataOpenBox built for the same range,
     * one bit per box.
     */
    private static final UUID READ_LOCKER_1_96 = UUID.fromString("00011122-3344-5566-7788-99AA0000000B");
    private static final UUID READ_LOCKER_97_192 = UUID.fromString("00011122-3344-5566-7788-99AA0000000C");
    private static final UUID READ_LOCKER_193_288 = UUID.fromString("00011122-3344-5566-7788-99AA0000000D");

    /**
     * Tells onCharacteristicRead which range the pending verification read belongs to: 1, 2 or 3
     * selects slot 0, 1 or 2 of CheckReadData and BoxData. The initial 0 matches no branch, so
     * encoded-mode reads are not recorded before the first range check begins.
     */
    private static Integer ReadFrame = 0;

    /**
     * Message codes posted to mHandler. Only BLE_DISCONNECTED has a case there, and every other
     * code falls through the switch with no effect.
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
     * Battery reading taken from the advert as high byte times 256 plus low byte. For example, hex
     * 0C and E4 give 12*256 + 228 = 3300.
     */
    Long BatLV;
    Long BatLVOnSolenoid;

    //BLE
    BluetoothDevice bteDevice = null;
    /**
     * The manager and adapter are fetched in Initial_Bluetooth and again in endScan. The scanner
     * is fetched only in Initial_Bluetooth, and stopBleScanning relies on it.
     */
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;
    /**
     * Current GATT connection. It is written by StartConnetingThread and by bleGattCallback, and
     * read by MonitoringLocker, OpenBox and OpenManyBox on their own threads. It is set to null on
     * disconnect or failure, and any later lookup through it throws inside the callers' try
     * blocks.
     */
    BluetoothGatt bluetoothGatt;
    List<BluetoothGattCharacteristic> gattCharacteristics;

    List<BleAdvertiseDataInfo> bleAdvertiseDataInfos;
    /**
     * Service list snapshot. onServicesDiscovered replaces it once discovery finishes. OpenBox
     * takes index 2 from it when the locker has three boxes or fewer.
     */
    List<BluetoothGattService> bluetoothGattServices;
    ProgressDialog progressDialog;
    Handler handler;

    /**
     * Created on the main thread at the start of each encoded open. It is dismissed on success, on
     * a read exception, or after a failed attempt.
     */
    ProgressDialog OpenBoxDialog;

    /**
     * Copied from global.LockerCode in onCreate before the scan starts. leScanCallback compares
     * each decoded advert's ASCII code against it, and only an exact match starts a connection.
     */
    String lockerCode = "";
    /**
     * Keeps StartConnetingThread looping. It is cleared on connection, timeout or disconnect.
     * OpenManyBox also clears it when a write throws, and MonitoringLocker then skips its own
     * open-failure dialog, because DialogConnectFail is already on its way.
     */
    volatile boolean connectingsuccess = true;
    /**
     * Set when leScanCallback finds the wanted locker. Until then StartConnetingThread only sleeps
     * and checks the timeout, and it never calls connectGatt before a match.
     */
    volatile boolean admvertismentData = false;
    boolean connectionsuccws = false;
    /**
     * Keeps the inner connection loop of StartConnetingThread running. leScanCallback sets it
     * together with admvertismentData, and BLE_Disconnect clears it so the inner loop stops at its
     * next check.
     */
    volatile boolean connection = false;
    /**
     * Connection progress shared between threads: 0 before any match, 1 waiting for a connection,
     * 2 services discovered, 3 connection failed. leScanCallback and bleGattCallback write it, and
     * StartConnetingThread branches on it every 100 ms.
     */
    volatile int status_ble = 0;

    /**
     * Captured when the activity object is constructed, so the ten-second limit covers scanning
     * and connecting together. For example, if the object is built at 1000 s and nothing has
     * connected by 1010 s, the connect thread gives up.
     */
    long millis = System.currentTimeMillis();
    long seconds = (millis / 1000);

    /**
     * MonitoringLocker runs only while this is true. onServicesDiscovered sets it, and
     * BLE_Disconnect, five failed polls or a successful encoded open clear it.
     */
    volatile boolean loopRead = true;


    // A slide sets it false last, after the box and password that the monitor then sends.
    volatile boolean status = true;
    boolean read_close = false;
    /**
     * Set when the matching advert carries header 2538. It selects the encoded three-frame path in
     * MonitoringLocker and the bitmap branch in onCharacteristicRead. Otherwise the legacy text
     * command and status-byte checks are used.
     */
    boolean NewEncodeData = false;

    int limit_read;

    /**
     * Copied from global.LockerPassword when a slide completes. The encoded path sends its first
     * six bytes in each frame, and the legacy path prefixes it to the box number.
     */
    String passwordBox;
    /**
     * Key index parsed from a 2538 advert and passed to EncodeDecode.EncriptAndDecript for every
     * encoded frame. It stays 0 if the advert never supplied one.
     */
    short KeyIndex = 0;

    /**
     * Per range, whether the last verification read contained every requested bit. MakeDataOpenBox
     * replaces the array with a fresh all-false one, so results from an earlier attempt never
     * count toward a new open.
     */
    boolean[] CheckReadData = new boolean[3];
    /**
     * ReadDataFrame keeps the hex of the last read per range and BoxFrame keeps the hex of each
     * requested mask; both are written for logging. WriteFrame holds the encoded frames as hex,
     * which OpenManyBox parses back into bytes.
     */
    String[] ReadDataFrame = new String[3];
    String[] BoxFrame = new String[3];
    String[] WriteFrame = new String[3];
    /**
     * Requested bitmaps kept for CheckOpenSuccess. With box numbers 1 to 20 only BoxData1 gets a
     * bit, and the other two stay all zero. An all-zero mask passes any read of the same length,
     * so those ranges only have to answer.
     */
    byte[] BoxData1 = new byte[12];
    byte[] BoxData2 = new byte[12];
    byte[] BoxData3 = new byte[12];

    boolean openSuccess = false;
    /**
     * Set to -1 when a connection attempt fails.
     */
    int connectionStatus;


    ScanSettings settings;

    /**
     * One slide per box 1 to 20, bound in ActionOpenShareBox. ProtectSlideOther dereferences all
     * twenty, so it may only run after that binding, which holds because only slide listeners call
     * it.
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
     * Drives the connection. Every 100 ms it checks the shared ten-second budget. Once the scan
     * has matched, it opens the GATT link and waits on status_ble, retrying failed attempts. It
     * hands over to MonitoringLocker when services are discovered.
     */
    final Thread StartConnetingThread = new Thread() {
        @Override
        public void run() {
            while (connectingsuccess) {
                long millis = System.currentTimeMillis();
                long nowseconds = (millis / 1000);
                Log.d("Cread", (nowseconds + ">" + seconds + "==" + (nowseconds - seconds)));

                // give up after 10 seconds without a connection
                if ((nowseconds - seconds >= 10)) {
                    // handleDismiss clears connectingsuccess and connection as well, then shows
                    // the connection-problem dialog whose OK button finishes the activity.
                    connectingsuccess = false;
                    handleDismiss();
                }

                if (admvertismentData) {

                    Log.d("Cread", "admvertismentData");
                    // autoConnect false asks for a direct connection. The result arrives on
                    // bleGattCallback, which moves status_ble to 2 after discovery or to 3 on
                    // failure.
                    bluetoothGatt = bteDevice.connectGatt(getApplication(), false, bleGattCallback);
                    //****************** step connection ********************
                    int count_connect = 0;
                    while (connection) {
                        Log.d("Cread", "connection=" + status_ble);
                        // Gives up after five failed attempts or when the budget that started at
                        // `seconds` runs out. Each failure issues a new connectGatt and increments
                        // the count. After the fifth failure the count is 5, so the sixth request
                        // is abandoned on the very next pass without waiting for its result.
                        if (count_connect == 5 || System.currentTimeMillis() / 1000 - seconds >= 10) {
                            handleDismiss();
                            break;
                        } else if (status_ble == 1) {

                            try {
                                StartConnetingThread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (status_ble == 2) {
                            // Services are ready: the progress dialog closes and MonitoringLocker
                            // starts polling. Clearing connectingsuccess lets the outer loop end
                            // after this break, and this thread stops for good.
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
                            count_connect++;
                        }
                    }
                    //****************** step connection ********************
                }
                try {
                    // Pause between outer passes while no matching advert has arrived, so the
                    // timeout check still runs about ten times a second.
                    StartConnetingThread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    //==============================================================================================================
    //=====================================================================
    //=====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_parcel_box);
        // Non-cancelable, so the user cannot dismiss it. It stays until services are discovered or
        // a give-up path dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getText(R.string.ConnectingTwisterBox).toString());
        // Must be set before Initial_Bluetooth starts the scan, because leScanCallback compares
        // every decoded advert with it.
        lockerCode = global.LockerCode;
        // Starts scanning and the connect thread. The ten-second budget is already running because
        // `seconds` was taken when the object was built.
        Initial_Bluetooth();

        TextView tv_lockerCode = findViewById(R.id.tv_lockerID_CentralBox);
        tv_lockerCode.setText(global.LockerCode);

        TextView tv_receiver = findViewById(R.id.tv_receiver);
        // Shows the receiver's name and telephone from GData.Receiver, each after a Thai label.
        tv_receiver.setText("ส่งพัสดุถึงคุณ" + GData.Receiver.NameReceive);
        TextView tv_telephone = findViewById(R.id.tv_receiver_Tel);
        tv_telephone.setText("เบอร์โทร " + GData.Receiver.telephone);
        Button btn_back = findViewById(R.id.btn_back_OpenShareBox);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Binds the twenty slides. Slide listeners are the only path that sets willOpenBoxNumber
        // and clears status, so nothing is sent to the locker before this runs and the user
        // slides.
        ActionOpenShareBox();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //=====================================================================
    //=====================================================================
    //=====================================================================for BLE Connect
    /////////////////ble connect////////////////////////
    void Initial_Bluetooth() {
        progressDialog.show();
        // initializes Bluetooth adapter
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner = btAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        btScanner.startScan(new ArrayList<ScanFilter>(), settings, leScanCallback);
        StartConnetingThread.start();
    }

    /**
     * Disables every slide, then re-enables only the one numbered willOpenBoxNumber. After a
     * choice, the user can slide only that box again, for example to retry after a failed open. A
     * value of 0 or above 20 leaves all slides disabled.
     */
    void ProtectSlideOther() {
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

        switch (willOpenBoxNumber) {
            case 1:
                btn_openboxID1.setEnabled(true);
                break;
            case 2:
                btn_openboxID2.setEnabled(true);
                break;
            case 3:
                btn_openboxID3.setEnabled(true);
                break;
            case 4:
                btn_openboxID4.setEnabled(true);
                break;
            case 5:
                btn_openboxID5.setEnabled(true);
                break;
            case 6:
                btn_openboxID6.setEnabled(true);
                break;
            case 7:
                btn_openboxID7.setEnabled(true);
                break;
            case 8:
                btn_openboxID8.setEnabled(true);
                break;
            case 9:
                btn_openboxID9.setEnabled(true);
                break;
            case 10:
                btn_openboxID10.setEnabled(true);
                break;
            case 11:
                btn_openboxID11.setEnabled(true);
                break;
            case 12:
                btn_openboxID12.setEnabled(true);
                break;
            case 13:
                btn_openboxID13.setEnabled(true);
                break;
            case 14:
                btn_openboxID14.setEnabled(true);
                break;
            case 15:
                btn_openboxID15.setEnabled(true);
                break;
            case 16:
                btn_openboxID16.setEnabled(true);
                break;
            case 17:
                btn_openboxID17.setEnabled(true);
                break;
            case 18:
                btn_openboxID18.setEnabled(true);
                break;
            case 19:
                btn_openboxID19.setEnabled(true);
                break;
            case 20:
                btn_openboxID20.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * For each box 1 to 20, LockerAccess decides what to show. A box not shown takes no space. A
     * shown box without access gets a lock image, a gray slide and no listener. A box with access
     * gets the unlock background, a red slide and a listener that records the choice for
     * MonitoringLocker.
     */
    void ActionOpenShareBox() {
        Log.d(TAG, "ActionOpenCentralBox");
        Drawable dr_open = getResources().getDrawable(R.mipmap.tw_unlock);
        Drawable dr_lock = getResources().getDrawable(R.mipmap.tw_lock);

        ColorStateList slidelayoutColorOpen = ColorStateList.valueOf(getResources().getColor(R.color.red_primary));
        ColorStateList slidelayoutColorLock = ColorStateList.valueOf(getResources().getColor(R.color.gray_light));

        //=================  BoxID 1======================
        btn_openboxID1 = findViewById(R.id.openboxID1);
        LinearLayout layout_openbox1 = findViewById(R.id.layout_BoxID1);

        // Box 1. Find_LockerBoxId_Show decides visibility, and Find_LockerBoxId_Access decides
        // whether the slide can open the box.
        if (LockerAccess.Find_LockerBoxId_Show(1)) {
            if (LockerAccess.Find_LockerBoxId_Access(1)) {
                Log.d(TAG, "Can Access_BoxID1");
                layout_openbox1.setBackgroundResource(R.drawable.tw04_slide_unlock);

                btn_openboxID1.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID1.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        // Slides are ignored while global.Enable_Bluetooth is false, so nothing is
                        // recorded and the monitor keeps polling.
                        if (global.Enable_Bluetooth) {
                            // Accepts the slide when no box is pending, or when this box is the
                            // one chosen before. willOpenBoxNumber_BK keeps the last choice after
                            // the encoded path resets willOpenBoxNumber to 0. The legacy path
                            // never resets it, so after a legacy attempt only the same box passes
                            // this check.
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 1) {
                                // A null model shows a toast and changes nothing, so the monitor
                                // keeps polling and no command is sent.
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(1);
                                if (data != null) {
                                    // Overwritten by OpenBoxSuccess with the plain slide number
                                    // once the box opens.
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 1;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                Log.d(TAG, "Can not Access_BoxID1");
                layout_openbox1.setBackgroundResource(R.drawable.tw04_slide_lock);
                // Locked boxes show the lock drawable and stay disabled without a listener, so
                // sliding them does nothing.
                btn_openboxID1.setButtonImage(dr_lock);
                btn_openboxID1.setEnabled(false);
                btn_openboxID1.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            // The INVISIBLE calls are overridden by the GONE calls right after, so hidden boxes
            // end up taking no layout space.
            layout_openbox1.setVisibility(View.INVISIBLE);
            btn_openboxID1.setVisibility(View.INVISIBLE);
            layout_openbox1.setVisibility(View.GONE);
            btn_openboxID1.setVisibility(View.GONE);
        }
        //=================  BoxID 2======================
        btn_openboxID2 = findViewById(R.id.openboxID2);
        LinearLayout layout_openbox2 = findViewById(R.id.layout_BoxID2);
        if (LockerAccess.Find_LockerBoxId_Show(2)) {
            if (LockerAccess.Find_LockerBoxId_Access(2)) {
                Log.d(TAG, "Can Access_BoxID2");
                layout_openbox2.setBackgroundResource(R.drawable.tw04_slide_unlock);
                // This explicit enable happens before ProtectSlideOther can run, so that method
                // can still disable box 2 once another box has been chosen.
                btn_openboxID2.setEnabled(true);
                btn_openboxID2.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID2.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 2) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(2);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 2;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox2.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID2.setButtonImage(dr_lock);
                btn_openboxID2.setEnabled(false);
                btn_openboxID2.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox2.setVisibility(View.INVISIBLE);
            btn_openboxID2.setVisibility(View.INVISIBLE);
            layout_openbox2.setVisibility(View.GONE);
            btn_openboxID2.setVisibility(View.GONE);
        }
        //=================  BoxID 3======================
        btn_openboxID3 = findViewById(R.id.openboxID3);
        LinearLayout layout_openbox3 = findViewById(R.id.layout_BoxID3);
        if (LockerAccess.Find_LockerBoxId_Show(3)) {
            if (LockerAccess.Find_LockerBoxId_Access(3)) {
                Log.d(TAG, "Can Access_BoxID3");
                layout_openbox3.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID3.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID3.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 3) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(3);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 3;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox3.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID3.setButtonImage(dr_lock);
                btn_openboxID3.setEnabled(false);
                btn_openboxID3.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox3.setVisibility(View.INVISIBLE);
            btn_openboxID3.setVisibility(View.INVISIBLE);
            layout_openbox3.setVisibility(View.GONE);
            btn_openboxID3.setVisibility(View.GONE);
        }
        //=================  BoxID 4======================
        btn_openboxID4 = findViewById(R.id.openboxID4);
        LinearLayout layout_openbox4 = findViewById(R.id.layout_BoxID4);
        if (LockerAccess.Find_LockerBoxId_Show(4)) {
            if (LockerAccess.Find_LockerBoxId_Access(4)) {
                Log.d(TAG, "Can Access_BoxID4");
                layout_openbox4.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID4.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID4.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 4) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(4);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 4;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox4.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID4.setButtonImage(dr_lock);
                btn_openboxID4.setEnabled(false);
                btn_openboxID4.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox4.setVisibility(View.INVISIBLE);
            btn_openboxID4.setVisibility(View.INVISIBLE);
            layout_openbox4.setVisibility(View.GONE);
            btn_openboxID4.setVisibility(View.GONE);
        }
        //=================  BoxID 5======================
        btn_openboxID5 = findViewById(R.id.openboxID5);
        LinearLayout layout_openbox5 = findViewById(R.id.layout_BoxID5);
        if (LockerAccess.Find_LockerBoxId_Show(5)) {
            if (LockerAccess.Find_LockerBoxId_Access(5)) {
                Log.d(TAG, "Can Access_BoxID5");
                layout_openbox5.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID5.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID5.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 5) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(5);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 5;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox5.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID5.setButtonImage(dr_lock);
                btn_openboxID5.setEnabled(false);
                btn_openboxID5.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox5.setVisibility(View.INVISIBLE);
            btn_openboxID5.setVisibility(View.INVISIBLE);
            layout_openbox5.setVisibility(View.GONE);
            btn_openboxID5.setVisibility(View.GONE);
        }
        //=================  BoxID 6======================
        btn_openboxID6 = findViewById(R.id.openboxID6);
        LinearLayout layout_openbox6 = findViewById(R.id.layout_BoxID6);
        if (LockerAccess.Find_LockerBoxId_Show(6)) {
            if (LockerAccess.Find_LockerBoxId_Access(6)) {
                Log.d(TAG, "Can Access_BoxID6");
                layout_openbox6.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID6.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID6.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 6) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(6);
                                if (data != null) {

                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 6;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox6.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID6.setButtonImage(dr_lock);
                btn_openboxID6.setEnabled(false);
                btn_openboxID6.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox6.setVisibility(View.INVISIBLE);
            btn_openboxID6.setVisibility(View.INVISIBLE);
            layout_openbox6.setVisibility(View.GONE);
            btn_openboxID6.setVisibility(View.GONE);
        }
        //=================  BoxID 7======================
        btn_openboxID7 = findViewById(R.id.openboxID7);
        LinearLayout layout_openbox7 = findViewById(R.id.layout_BoxID7);
        if (LockerAccess.Find_LockerBoxId_Show(7)) {
            if (LockerAccess.Find_LockerBoxId_Access(7)) {
                Log.d(TAG, "Can Access_BoxID7");
                layout_openbox7.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID7.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID7.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 7) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(7);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 7;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox7.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID7.setButtonImage(dr_lock);
                btn_openboxID7.setEnabled(false);
                btn_openboxID7.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox7.setVisibility(View.INVISIBLE);
            btn_openboxID7.setVisibility(View.INVISIBLE);
            layout_openbox7.setVisibility(View.GONE);
            btn_openboxID7.setVisibility(View.GONE);
        }
        //=================  BoxID 8======================
        btn_openboxID8 = findViewById(R.id.openboxID8);
        LinearLayout layout_openbox8 = findViewById(R.id.layout_BoxID8);
        if (LockerAccess.Find_LockerBoxId_Show(8)) {
            if (LockerAccess.Find_LockerBoxId_Access(8)) {
                Log.d(TAG, "Can Access_BoxID8");
                layout_openbox8.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID8.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID8.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 8) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(8);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 8;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox8.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID8.setButtonImage(dr_lock);
                btn_openboxID8.setEnabled(false);
                btn_openboxID8.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox8.setVisibility(View.INVISIBLE);
            btn_openboxID8.setVisibility(View.INVISIBLE);
            layout_openbox8.setVisibility(View.GONE);
            btn_openboxID8.setVisibility(View.GONE);
        }
        //=================  BoxID 9======================
        btn_openboxID9 = findViewById(R.id.openboxID9);
        LinearLayout layout_openbox9 = findViewById(R.id.layout_BoxID9);
        if (LockerAccess.Find_LockerBoxId_Show(9)) {
            if (LockerAccess.Find_LockerBoxId_Access(9)) {
                Log.d(TAG, "Can Access_BoxID9");
                layout_openbox9.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID9.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID9.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 9) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(9);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 9;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox9.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID9.setButtonImage(dr_lock);
                btn_openboxID9.setEnabled(false);
                btn_openboxID9.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox9.setVisibility(View.INVISIBLE);
            btn_openboxID9.setVisibility(View.INVISIBLE);
            layout_openbox9.setVisibility(View.GONE);
            btn_openboxID9.setVisibility(View.GONE);
        }
        //=================  BoxID 10======================
        btn_openboxID10 = findViewById(R.id.openboxID10);
        LinearLayout layout_openbox10 = findViewById(R.id.layout_BoxID10);
        if (LockerAccess.Find_LockerBoxId_Show(10)) {
            if (LockerAccess.Find_LockerBoxId_Access(10)) {
                Log.d(TAG, "Can Access_BoxID10");
                layout_openbox10.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID10.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID10.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 10) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(10);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 10;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox10.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID10.setButtonImage(dr_lock);
                btn_openboxID10.setEnabled(false);
                btn_openboxID10.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox10.setVisibility(View.INVISIBLE);
            btn_openboxID10.setVisibility(View.INVISIBLE);
            layout_openbox10.setVisibility(View.GONE);
            btn_openboxID10.setVisibility(View.GONE);
        }
        //=================  BoxID 11======================
        btn_openboxID11 = findViewById(R.id.openboxID11);
        LinearLayout layout_openbox11 = findViewById(R.id.layout_BoxID11);
        if (LockerAccess.Find_LockerBoxId_Show(11)) {
            if (LockerAccess.Find_LockerBoxId_Access(11)) {
                Log.d(TAG, "Can Access_BoxID11");
                layout_openbox11.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID11.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID11.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 11) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(11);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 11;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox11.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID11.setButtonImage(dr_lock);
                btn_openboxID11.setEnabled(false);
                btn_openboxID11.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox11.setVisibility(View.INVISIBLE);
            btn_openboxID11.setVisibility(View.INVISIBLE);
            layout_openbox11.setVisibility(View.GONE);
            btn_openboxID11.setVisibility(View.GONE);
        }
        //=================  BoxID 12======================
        btn_openboxID12 = findViewById(R.id.openboxID12);
        LinearLayout layout_openbox12 = findViewById(R.id.layout_BoxID12);
        if (LockerAccess.Find_LockerBoxId_Show(12)) {
            if (LockerAccess.Find_LockerBoxId_Access(12)) {
                Log.d(TAG, "Can Access_BoxID12");
                layout_openbox12.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID12.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID12.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 12) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(12);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 12;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox12.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID12.setButtonImage(dr_lock);
                btn_openboxID12.setEnabled(false);
                btn_openboxID12.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox12.setVisibility(View.INVISIBLE);
            btn_openboxID12.setVisibility(View.INVISIBLE);
            layout_openbox12.setVisibility(View.GONE);
            btn_openboxID12.setVisibility(View.GONE);
        }
        //=================  BoxID 13======================
        btn_openboxID13 = findViewById(R.id.openboxID13);
        LinearLayout layout_openbox13 = findViewById(R.id.layout_BoxID13);
        if (LockerAccess.Find_LockerBoxId_Show(13)) {
            if (LockerAccess.Find_LockerBoxId_Access(13)) {
                Log.d(TAG, "Can Access_BoxID13");
                layout_openbox13.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID13.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID13.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 13) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(13);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 13;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox13.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID13.setButtonImage(dr_lock);
                btn_openboxID13.setEnabled(false);
                btn_openboxID13.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox13.setVisibility(View.INVISIBLE);
            btn_openboxID13.setVisibility(View.INVISIBLE);
            layout_openbox13.setVisibility(View.GONE);
            btn_openboxID13.setVisibility(View.GONE);
        }
        //=================  BoxID 14======================
        btn_openboxID14 = findViewById(R.id.openboxID14);
        LinearLayout layout_openbox14 = findViewById(R.id.layout_BoxID14);
        if (LockerAccess.Find_LockerBoxId_Show(14)) {
            if (LockerAccess.Find_LockerBoxId_Access(14)) {
                Log.d(TAG, "Can Access_BoxID14");
                layout_openbox14.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID14.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID14.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 14) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(14);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 14;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox14.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID14.setButtonImage(dr_lock);
                btn_openboxID14.setEnabled(false);
                btn_openboxID14.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox14.setVisibility(View.INVISIBLE);
            btn_openboxID14.setVisibility(View.INVISIBLE);
            layout_openbox14.setVisibility(View.GONE);
            btn_openboxID14.setVisibility(View.GONE);
        }
        //=================  BoxID 15======================
        btn_openboxID15 = findViewById(R.id.openboxID15);
        LinearLayout layout_openbox15 = findViewById(R.id.layout_BoxID15);
        if (LockerAccess.Find_LockerBoxId_Show(15)) {
            if (LockerAccess.Find_LockerBoxId_Access(15)) {
                Log.d(TAG, "Can Access_BoxID15");
                layout_openbox15.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID15.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID15.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 15) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(15);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 15;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox15.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID15.setButtonImage(dr_lock);
                btn_openboxID15.setEnabled(false);
                btn_openboxID15.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox15.setVisibility(View.INVISIBLE);
            btn_openboxID15.setVisibility(View.INVISIBLE);
            layout_openbox15.setVisibility(View.GONE);
            btn_openboxID15.setVisibility(View.GONE);
        }
        //=================  BoxID 16======================
        btn_openboxID16 = findViewById(R.id.openboxID16);
        LinearLayout layout_openbox16 = findViewById(R.id.layout_BoxID16);
        if (LockerAccess.Find_LockerBoxId_Show(16)) {
            if (LockerAccess.Find_LockerBoxId_Access(16)) {
                Log.d(TAG, "Can Access_BoxID16");
                layout_openbox16.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID16.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID16.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 16) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(16);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 16;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox16.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID16.setButtonImage(dr_lock);
                btn_openboxID16.setEnabled(false);
                btn_openboxID16.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox16.setVisibility(View.INVISIBLE);
            btn_openboxID16.setVisibility(View.INVISIBLE);
            layout_openbox16.setVisibility(View.GONE);
            btn_openboxID16.setVisibility(View.GONE);
        }
        //=================  BoxID 17======================
        btn_openboxID17 = findViewById(R.id.openboxID17);
        LinearLayout layout_openbox17 = findViewById(R.id.layout_BoxID17);
        if (LockerAccess.Find_LockerBoxId_Show(17)) {
            if (LockerAccess.Find_LockerBoxId_Access(17)) {
                Log.d(TAG, "Can Access_BoxID17");
                layout_openbox17.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID17.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID17.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 17) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(17);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 17;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox17.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID17.setButtonImage(dr_lock);
                btn_openboxID17.setEnabled(false);
                btn_openboxID17.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox17.setVisibility(View.INVISIBLE);
            btn_openboxID17.setVisibility(View.INVISIBLE);
            layout_openbox17.setVisibility(View.GONE);
            btn_openboxID17.setVisibility(View.GONE);
        }
        //=================  BoxID 18======================
        btn_openboxID18 = findViewById(R.id.openboxID18);
        LinearLayout layout_openbox18 = findViewById(R.id.layout_BoxID18);
        if (LockerAccess.Find_LockerBoxId_Show(18)) {
            if (LockerAccess.Find_LockerBoxId_Access(18)) {
                Log.d(TAG, "Can Access_BoxID18");
                layout_openbox18.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID18.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID18.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 18) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(18);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 18;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox18.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID18.setButtonImage(dr_lock);
                btn_openboxID18.setEnabled(false);
                btn_openboxID18.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox18.setVisibility(View.INVISIBLE);
            btn_openboxID18.setVisibility(View.INVISIBLE);
            layout_openbox18.setVisibility(View.GONE);
            btn_openboxID18.setVisibility(View.GONE);
        }
        //=================  BoxID 19======================
        btn_openboxID19 = findViewById(R.id.openboxID19);
        LinearLayout layout_openbox19 = findViewById(R.id.layout_BoxID19);
        if (LockerAccess.Find_LockerBoxId_Show(19)) {
            if (LockerAccess.Find_LockerBoxId_Access(19)) {
                Log.d(TAG, "Can Access_BoxID19");
                layout_openbox19.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID19.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID19.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 19) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(19);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 19;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox19.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID19.setButtonImage(dr_lock);
                btn_openboxID19.setEnabled(false);
                btn_openboxID19.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox19.setVisibility(View.INVISIBLE);
            btn_openboxID19.setVisibility(View.INVISIBLE);
            layout_openbox19.setVisibility(View.GONE);
            btn_openboxID19.setVisibility(View.GONE);
        }
        //=================  BoxID 20======================
        btn_openboxID20 = findViewById(R.id.openboxID20);
        LinearLayout layout_openbox20 = findViewById(R.id.layout_BoxID20);
        if (LockerAccess.Find_LockerBoxId_Show(20)) {
            if (LockerAccess.Find_LockerBoxId_Access(20)) {
                Log.d(TAG, "Can Access_BoxID20");
                layout_openbox20.setBackgroundResource(R.drawable.tw04_slide_unlock);
                btn_openboxID20.setSlideBackgroundColor(slidelayoutColorOpen);
                btn_openboxID20.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        if (global.Enable_Bluetooth) {
                            if (willOpenBoxNumber == 0 || willOpenBoxNumber_BK == 20) {
                                LockerBoxIdModels data = LockerAccess.Get_LockerBoxId_Access(20);
                                if (data != null) {
                                    global.Locker.boxID = data.boxID;
                                    passwordBox = global.LockerPassword;
                                    willOpenBoxNumber = 20;
                                    willOpenBoxNumber_BK = willOpenBoxNumber;
                                    status = false;
                                    ProtectSlideOther();
                                } else {
                                    Toast.makeText(getApplication(), "LockerBoxIdModels=null.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            } else {
                layout_openbox20.setBackgroundResource(R.drawable.tw04_slide_lock);
                btn_openboxID20.setButtonImage(dr_lock);
                btn_openboxID20.setEnabled(false);
                btn_openboxID20.setSlideBackgroundColor(slidelayoutColorLock);
            }
        } else {
            layout_openbox20.setVisibility(View.INVISIBLE);
            btn_openboxID20.setVisibility(View.INVISIBLE);
            layout_openbox20.setVisibility(View.GONE);
            btn_openboxID20.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the monitor thread, after an encoded open passes verification or from OpenBox when
     * a legacy read reports the box open. It records the slide number and the open time in
     * globals, closes this screen and starts ConfirmDeliveryActivity.
     */
    void OpenBoxSuccess() {
        global.Locker.boxID = String.valueOf(willOpenBoxNumber);
        global.LockerOpenDate = Utils.GetDateTimeNow();
        finish();
        startActivity(new Intent(getApplication(), ConfirmDeliveryActivity.class));
        Log.d(TAG, "OpenBoxSuccess OK");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLE_Disconnect();
        stopBleScanning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLE_Disconnect();
        stopBleScanning();
        finish();
    }

    /**
     * Clears all three loop flags, so the outer and inner connect loops and MonitoringLocker stop
     * at their next check.
     */
    private void BLE_Disconnect() {
        connection = false;
        connectingsuccess = false;
        loopRead = false;
        // Reads the field into a local once, because the GATT callback may set the field to null
        // on another thread between the check and the calls.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            bluetoothGatt = null;
        }
    }

    //=====================================================================
    private void handleDismiss() {
        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();
        new OnShowHandleDismiss().execute();
    }

    /**
     * Same teardown as handleDismiss but without the follow-up dialog.
     */
    private void handleDismiss_back() {
        BLE_Disconnect();
        stopBleScanning();
        progressDialog.dismiss();
    }

    //=====================================================================
    public void MakeDataOpenBox(int number, String password, short Keyindex) {
        Integer boxID = 0;
        Integer boxByteID = 0;
        Integer inByteID = 0;
        Integer boxValue = 0;
        Integer boxBitID = 0;
        // Fresh all-false array, so verification results from an earlier attempt can never satisfy
        // this one.
        CheckReadData = new boolean[3];
        byte[] writeValue1 = new byte[12];   //BoxID
        byte[] writeValue2 = new byte[12];   //BoxID
        byte[] writeValue3 = new byte[12];   //BoxID

        //Box id
        boxID = number;
        // Maps the box into its range bitmap as byte (n-1)/8 with bit 128 >> (n-1)%8, most
        // significant bit first. For example, box 10 sets 0x40 in byte 1 of range one, and box 100
        // sets 0x10 in byte 0 of range two. Numbers outside 1 to 288 leave all three bitmaps zero.
        if (boxID >= 1 && boxID <= 96) {
            boxValue = (boxID - 0);
            boxByteID = ((boxValue - 1) / 8);
            boxBitID = 128 >> ((boxValue - 1) % 8);
            writeValue1[boxByteID] = (byte) (writeValue1[boxByteID] ^ boxBitID);  //Box id table 1-96
        } else if (boxID >= 97 && boxID <= 192) {
            boxValue = (boxID - 96);
            boxByteID = ((boxValue - 1) / 8);
            boxBitID = 128 >> ((boxValue - 1) % 8);
            writeValue2[boxByteID] = (byte) (writeValue2[boxByteID] ^ boxBitID);  //Box id table 97-192
        } else if (boxID >= 193 && boxID <= 288) {
            boxValue = (boxID - 192);
            boxByteID = ((boxValue - 1) / 8);
            boxBitID = 128 >> ((boxValue - 1) % 8);
            writeValue3[boxByteID] = (byte) (writeValue3[boxByteID] ^ boxBitID);  //Box id table 193-288
        }

        // Keeps the requested masks, because onCharacteristicRead compares each range read against
        // them on the GATT thread.
        for (int i = 0; i < 12; i++) {
            BoxData1[i] = writeValue1[i];
            BoxData2[i] = writeValue2[i];
            BoxData3[i] = writeValue3[i];
        }

        BoxFrame[0] = Utils.ConvertByteArrayToHexString(writeValue1);
        BoxFrame[1] = Utils.ConvertByteArrayToHexString(writeValue2);
        BoxFrame[2] = Utils.ConvertByteArrayToHexString(writeValue3);
        Log.d("Adv", "boxFrame1=" + BoxFrame[0]);
        Log.d("Adv", "boxFrame2=" + BoxFrame[1]);
        Log.d("Adv", "boxFrame3=" + BoxFrame[2]);

        byte[] writeValueArr = new byte[20];
        byte[] writeValueArr2 = new byte[20];
        byte[] writeValueArr3 = new byte[20];

        // The password must convert to at least six bytes, because exactly the first six go into
        // bytes 0 to 5 of every frame. Any further bytes are not sent.
        byte[] str_password = Utils.ConvertStringToByteArray(password);
        Log.d("Adv", "str_password length=" + str_password.length);
        for (int i = 0; i < 6; i++) {
            writeValueArr[i] = str_password[i];
            writeValueArr2[i] = str_password[i];
            writeValueArr3[i] = str_password[i];
        }

        //command
        writeValueArr[6] = 0x00;
        writeValueArr[7] = 0x01;

        writeValueArr2[6] = 0x00;
        writeValueArr2[7] = 0x02;

        writeValueArr3[6] = 0x00;
        writeValueArr3[7] = 0x03;

        // Bytes 8 to 19 carry the 12-byte bitmap, so each frame is exactly 20 bytes: 6 + 2 + 12.
        for (int i = 0; i < 12; i++) {
            writeValueArr[i + 8] = writeValue1[i];
            writeValueArr2[i + 8] = writeValue2[i];
            writeValueArr3[i + 8] = writeValue3[i];
        }

        // All 20 bytes of each frame pass through EncodeDecode.EncriptAndDecript with the key
        // index from the advert before sending.
        byte[] Encode1 = EncodeDecode.EncriptAndDecript(writeValueArr, Keyindex, 0, 20);
        byte[] Encode2 = EncodeDecode.EncriptAndDecript(writeValueArr2, Keyindex, 0, 20);
        byte[] Encode3 = EncodeDecode.EncriptAndDecript(writeValueArr3, Keyindex, 0, 20);

        WriteFrame[0] = Utils.ConvertByteArrayToHexString(Encode1);
        WriteFrame[1] = Utils.ConvertByteArrayToHexString(Encode2);
        WriteFrame[2] = Utils.ConvertByteArrayToHexString(Encode3);

        Log.d("Adv", "WriteFrame1=" + WriteFrame[0]);
        Log.d("Adv", "WriteFrame2=" + WriteFrame[1]);
        Log.d("Adv", "WriteFrame3=" + WriteFrame[2]);
    }

    /**
     * openBoxResult is set by onCharacteristicRead on the legacy path or by the encoded
     * verification. readLockerStatus is cleared before each idle poll and set by any successful
     * read callback.
     */
    private boolean openBoxResult = false;
    private boolean readLockerStatus = false;
    private boolean openLockerstatus = false;

    /**
     * 0 means no box is pending, and 1 to 20 come from the slides. The encoded path resets it to 0
     * after a failed attempt. willOpenBoxNumber_BK keeps the last choice for the slide guard.
     */
    private int willOpenBoxNumber = 0;
    private int willOpenBoxNumber_BK = 0;

    /**
     * Runs once services are discovered. While status is true it polls the locker and ends the
     * session after five read failures in a row. When a slide clears status, it sends the open
     * command on the legacy or encoded path, shows success or failure, and then sets status back
     * to true.
     */
    final Thread MonitoringLocker = new Thread() {
        @Override
        public void run() {
            int readFailCount = 0;
            while (loopRead) {
                if (status) {
                    readLockerStatus = false;
                    try {
                        // The request returns at once. The value arrives later in
                        // onCharacteristicRead, which sets readLockerStatus during the sleep
                        // below.
                        BluetoothGattCharacteristic characterOpenBox = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                        bluetoothGatt.readCharacteristic(characterOpenBox);
                    } catch (Exception e) {
                        Log.i("Cread", e.getMessage());
                    }
                    try {
                        MonitoringLocker.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only consecutive misses count, and one successful read resets the counter.
                    // For example, two misses followed by a success leave it at 0, and five misses
                    // in a row, about five seconds, end the session.
                    if (readLockerStatus) {
                        Log.d("Cread", "read_Success");
                        readFailCount = 0;
                    } else { // read Fail
                        readFailCount++;
                        if (readFailCount >= 5) {
                            loopRead = false;
                            // Skips the connection-problem dialog if the activity is already
                            // closing.
                            if (!isFinishing()) {
                                handleDismiss();
                            }
                            return;
                        } else {
                            Log.d("Cread", "read_Fail=" + readFailCount);
                        }
                    }
                } else {
                    // Legacy path: OpenBox blocks for about one second after the write and up to
                    // three more seconds of status reads.
                    if (NewEncodeData == false) {
                        Log.d("Cread", "Send_Tobox");
                        openBoxResult = false;
                        OpenBox(passwordBox, willOpenBoxNumber, LOCKER_OPEN);
                        // The failure dialog appears only when no read reported the box open.
                        // willOpenBoxNumber is left as it is, so the slide guard accepts only the
                        // same box afterwards.
                        if (openBoxResult == false && willOpenBoxNumber > 0) {
                            new OpenBoxFailProcess().execute();
                        }
                        status = true;
                    } else { //newEncode Data
                        if (willOpenBoxNumber > 0) {
                            // Dialogs must be created on the main thread, so this is posted there
                            // while this thread continues building the frames.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    OpenBoxDialog = new ProgressDialog(OpenParcelBoxActivity.this);
                                    OpenBoxDialog.setMessage(getResources().getText(R.string.op_tw));
                                    OpenBoxDialog.setCancelable(false); //can't cancel
                                    OpenBoxDialog.setCanceledOnTouchOutside(false); //can't touch other side of box
                                    try {
                                        OpenBoxDialog.show();
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            Log.d("Adv", "willOpenBox=" + willOpenBoxNumber);
                            // Uses whatever KeyIndex the latest 2538 advert supplied.
                            MakeDataOpenBox(willOpenBoxNumber, passwordBox, KeyIndex);

                            Boolean check = false;

                            // Sends the three frames in order, up to three attempts each with 800
                            // ms between attempts and 300 ms between frames. If any frame fails
                            // all attempts, the remaining frames are not sent and check stays
                            // false. True here only means Android accepted the write request.
                            for (int i = 0; i < 3; i++) {
                                for (int k = 0; k < 3; k++) {
                                    check = OpenManyBox(WriteFrame[i], OPEN_LOCKER);
                                    if (check) {
                                        break;
                                    }
                                    try {
                                        MonitoringLocker.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!check) {
                                    break;
                                }

                                try {
                                    MonitoringLocker.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////// check open box success //////////////////////////////////////////////////////
                            if (check) {
                                // Reads each range characteristic up to five times, 1.5 s apart,
                                // and stops early once that range passes. The worst case is 3 × 5
                                // × 1.5 = 22.5 s.
                                for (int i = 0; i < 3; i++) {
                                    try {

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

                                        for (int k = 0; k < 5; k++) {
                                            BluetoothGattCharacteristic characterOpenBox = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(READ_LOCKER);
                                            bluetoothGatt.readCharacteristic(characterOpenBox);
                                            try {
                                                MonitoringLocker.sleep(1500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // This slot is filled on the GATT thread while this
                                            // thread sleeps, using ReadFrame to tell which range
                                            // the read belongs to.
                                            if (CheckReadData[i]) {
                                                break;
                                            }
                                        }

                                    } catch (Exception e) {

                                        // A lookup failure, for example after the connection is
                                        // set to null, closes both dialogs and marks the
                                        // connection as failed. The remaining ranges stay
                                        // unchecked, so the all-read test below fails and the
                                        // open-failure dialog follows.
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
                                        break;
                                    }

                                }

                                // All three ranges must pass, including the two whose masks are
                                // zero, so each range characteristic must answer with 12 bytes.
                                boolean allRead = true;
                                for (int k = 0; k < 3; k++) {
                                    if (CheckReadData[k] == false) {
                                        allRead = false;
                                    }
                                }
                                if (allRead) {
                                    Log.d("Adv", "Read Success");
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
                                        // Opening the next screen and returning ends this thread.
                                        // status is not restored, but loopRead is already false.
                                        OpenBoxSuccess();
                                        return;
                                    }
                                } else {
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

                            // After a failed attempt the pending box is cleared. The slide guard
                            // then passes any slide, but ProtectSlideOther left only the previous
                            // box enabled.
                            willOpenBoxNumber = 0;

                        }
                        // Returns to idle polling. This also covers a cleared status when no box
                        // was pending, where nothing is sent.
                        status = true;
                    }

                }
                try {
                    // Short pause between loop passes.
                    MonitoringLocker.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Returns true only when both arrays have the same length of at most 12 and every bit set in
     * the request is also set in the read. For example, request 0x40 against read 0xC0 passes, and
     * against read 0x80 it fails. Two all-zero requests pass any read of the same length.
     */
    boolean CheckOpenSuccess(byte[] byteReadData, byte[] byterOpenBox) {
        if (byterOpenBox.length != byteReadData.length) {
            return false;
        }
        if (byterOpenBox.length > 12) {
            return false;
        }

        boolean result = true;

        // every bit set in the requested frame must also be set in the read frame
        for (int k = 0; k < byterOpenBox.length; k++) {
            byte readByte = byteReadData[k];
            byte openByte = byterOpenBox[k];
            // Bytes with no requested bits are skipped, so extra bits in the read never cause a
            // failure.
            if ((openByte & 0xff) > 0) {
                for (int i = 0; i < 8; i++) {
                    Integer bitValue = 128 >> i;    // value : 80 40
                    if (((bitValue) & openByte) > 0) {
                        if (!(((bitValue) & readByte) > 0)) {
                            result = false;
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Legacy open: writes the password and box number as one text command, waits a second, then
     * reads status up to three times, one second apart. It calls OpenBoxSuccess as soon as the
     * read callback sets openBoxResult.
     */
    void OpenBox(String Pass, int Number, UUID BLE_WRITE) {
        // String concatenation, for example password "123456" and box 7 give "1234567", converted
        // to bytes by Calculate.ConvertStringToByteArray.
        String STR = Pass + Number;
        try {
            BluetoothGattCharacteristic characterOpenBox = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(BLE_WRITE);
            characterOpenBox.setValue(Calculate.ConvertStringToByteArray(STR));
            Log.i("Cread", "writeCharacteristic");
            bluetoothGatt.writeCharacteristic(characterOpenBox);
        } catch (Exception e) {
            Log.i("Cread", "Catch_writeCharacteristic" + e.getMessage());
        }

        try {
            // Gives the locker a second to act on the write before the first status read.
            SystemClock.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }


        for (int i = 0; i < 3; i++) {
            try {
                Log.i("Cread", "readCharacteristic");
                BluetoothGattCharacteristic characterOpenBox;
                // Lockers with three boxes or fewer are read through the characteristic at index
                // Number of the third discovered service. Larger lockers use
                // LOCKER_READ_STATUS_ALL, whose reply onCharacteristicRead checks byte by byte.
                if (global.Locker.lockerqtybox <= 3) {
                    characterOpenBox = bluetoothGattServices.get(2).getCharacteristics().get(Number);
                } else if (global.Locker.lockerqtybox > 3) {
                    characterOpenBox = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(LOCKER_READ_STATUS_ALL);
                } else {
                    return;
                }

                bluetoothGatt.readCharacteristic(characterOpenBox);

                SystemClock.sleep(1000);
            } catch (Exception e) {
                Log.i("Cread", "Catch_For" + e.getMessage());
            }

            // openBoxResult is set on the GATT thread during the sleep, so this check sees the
            // result of the read just issued.
            if (openBoxResult) {
                Log.i("Cread", " open box success");
                OpenBoxSuccess();
                break;
            }
        }
    }

    /**
     * Turns one hex frame back into bytes and writes it to the given characteristic. Input shorter
     * than 20 bytes leaves trailing zeros, and input longer than 20 throws and is treated as a
     * failed connection. The return value shows only whether Android accepted the request, so the
     * box's state is checked later by the verification reads.
     */
    boolean OpenManyBox(String Write_Key, UUID BLE_CHANNEL) {
        BluetoothGattCharacteristic characterOpenBox;

        try {
            characterOpenBox = bluetoothGatt.getService(LOCKER_SERVICE).getCharacteristic(BLE_CHANNEL);

            byte[] Buffdata = Calculate.ConvertStringToHexByteArray(Write_Key);
            byte[] value = new byte[20];
            int i = 0;
            for (byte b : Buffdata) {
                value[i] = Utils.unsignedToBytes(b);
                i++;
            }

            characterOpenBox.setValue(value);
            return bluetoothGatt.writeCharacteristic(characterOpenBox);

        } catch (Exception e) {
            // A failed lookup or write here is reported as a connection failure. Clearing
            // connectingsuccess stops MonitoringLocker from adding its own open-failure dialog.
            connectingsuccess = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            new DialogConnectFail().execute();
            return false;
        }

    }


    /**
     * Shows the Thai open-failure message on the main thread. Its OK button only closes the
     * dialog, so the connection stays up and the same box can be slid again.
     */
    public class OpenBoxFailProcess extends AsyncTask<String, Void, String> {
        String Tag2 = "opFail";

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            showDialogOK("ไม่สามารถเปิดตู้ได้ ให้ตรวจสอบฝาตู้รับของ แล้วลองเปิดตู้ใหม่อีกครั้ง",
                    new DialogInterface.OnClickListener() {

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
        protected String doInBackground(String... arg0) {


            return "";
        }

    }

    /**
     * Shows the Thai connection-problem message on the main thread after handleDismiss. Its OK
     * button also finishes the activity, so the user has to start over.
     */
    public class OnShowHandleDismiss extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showDialogOK("การเชื่อมต่อตู้มีปัญหา กรุณาลองสแกนตู้อีกครั้ง",
                    new DialogInterface.OnClickListener() {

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
        protected String doInBackground(String... arg0) {


            return "";
        }

    }

    /**
     * Alert with a single positive button labelled from R.string.ok, which passes BUTTON_POSITIVE
     * to the listener.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

    /**
     * Non-cancelable alert whose only button is negative with a Thai label, so its listener
     * receives BUTTON_NEGATIVE.
     */
    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton("ลองใหม่อีกครั้ง", okListener)
                .setCancelable(false)
                .create()
                .show();
    }


    //ScanCallBack
    public ScanCallback leScanCallback = new ScanCallback() {
        // For each advert, finds manufacturer-specific AD structures, converts their data to hex,
        // and decodes them by XOR with global.key. When the decoded locker code matches
        // lockerCode, it reads the battery value and, for header 2538, the key index. It then
        // stores the device, stops scanning and sets the flags that StartConnetingThread waits
        // for.
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            // ADPayloadParser splits the raw scan record into its AD structures, so one advert can
            // yield several structures.
            List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanResult.getScanRecord().getBytes());
            for (ADStructure structure : structures) {
                // manufacturer specific data
                if (structure.getType() == 0xFF) {
                    String serviced = Calculate.byteArrayToHex(structure.getData());
                    try {
                        // Hex characters 4 to 8 are the bytes at index 2 and 3 of the manufacturer
                        // data, compared with "beac". Data too short for the substring throws, and
                        // the catch below skips the advert.
                        if (serviced.substring(4, 8).equals("beac")) {
                            Log.i(TAG, "Beac=" + serviced.substring(4, 8));
                            Log.i(TAG, "DAta=" + serviced);
                            // Split String into Array
                            ArrayList<String> dataList = Calculate.cover_cut_2_string(serviced);
                            Log.i(TAG, "dataList=" + dataList);
                            ArrayList<String> NewdataList = Calculate.pudStringO(dataList, 2);
                            Log.i(TAG, "NewdataList=" + NewdataList);
                            String XOR = "";
                            Log.i(TAG, global.key.length + "==Size==" + NewdataList.size());
                            // Each global.key entry is XORed with the piece at the same index. A
                            // list shorter than the key throws and the advert is skipped, and
                            // pieces beyond the key's length are ignored.
                            for (int i = 0; i < global.key.length; i++) {
                                XOR += Calculate.xorHex(global.key[i], NewdataList.get(i));
                            }

                            Log.i(TAG, "XOR=" + XOR);
                            // In the decoded hex, characters 8 to 12 hold the header, and
                            // characters 12 to 34 hold 11 bytes of locker code, which HoxtoAscii
                            // turns into text for comparison.
                            String header = XOR.substring(8, 12);
                            Log.i(TAG, "header=" + header);
                            String lockerCodeHex = XOR.substring(12, 34);
                            Log.i(TAG, "locker code=" + lockerCodeHex);
                            String ascii = Calculate.HoxtoAscii(lockerCodeHex);
                            Log.i(TAG, "ascii=" + ascii);

                            // Adverts from other lockers are ignored, and scanning continues until
                            // a match or the ten-second limit.
                            if (ascii.equals(lockerCode)) {

                                // Header 2537: battery bytes at hex characters 34 to 38, followed
                                // by three box bytes and a firmware id that are only logged.
                                // NewEncodeData stays false, so the legacy commands are used.
                                if (header.equals("2537")) {
                                    String battery_HighVoltage = XOR.substring(34, 36);
                                    String battery_LowVoltage = XOR.substring(36, 38);

                                    Long batteryHigh = Long.parseLong(battery_HighVoltage, 16);
                                    Long batteryLow = Long.parseLong(battery_LowVoltage, 16);

                                    BatLV = batteryHigh * 256 + batteryLow;

                                    Log.i(TAG, "B0x1 =" + XOR.substring(38, 40));
                                    Log.i(TAG, "B0x2 =" + XOR.substring(40, 42));
                                    Log.i(TAG, "B0x3 =" + XOR.substring(42, 44));
                                    Log.i(TAG, "firmware_id =" + XOR.substring(44, 48));
                                    Log.d(TAG, "***Found Locker:" + ascii);
                                    // Keeps the device and stops scanning. Then it raises
                                    // admvertismentData, connection and status_ble = 1, which
                                    // StartConnetingThread waits for before calling connectGatt.
                                    bteDevice = scanResult.getDevice();
                                    stopBleScanning(); // stop scan for other devices
                                    Log.i(TAG, "*** Connecting to device");
                                    admvertismentData = true;
                                    connection = true;
                                    status_ble = 1;

                                } else if (header.equals("2538")) {
                                    String battery_HighVoltage = XOR.substring(34, 36);
                                    String battery_LowVoltage = XOR.substring(36, 38);

                                    Long batteryHigh = Long.parseLong(battery_HighVoltage, 16);
                                    Long batteryLow = Long.parseLong(battery_LowVoltage, 16);

                                    BatLV = batteryHigh * 256 + batteryLow;

                                    String sKeyIndex = XOR.substring(38, 42);
                                    Log.d(TAG, "sKeyIndex=" + sKeyIndex);
                                    KeyIndex = (Utils.ConvertStringToShort(sKeyIndex));
                                    Log.d(TAG, "KeyIndex=" + KeyIndex);

                                    String sFwVer = XOR.substring(48, 52);
                                    Log.d(TAG, "sFwVer=" + sFwVer);
                                    Log.i(TAG, "firmware_id =" + XOR.substring(44, 48));
                                    Log.d(TAG, "***Found Locker:" + ascii);
                                    bteDevice = scanResult.getDevice();
                                    stopBleScanning(); // stop scan for other devices
                                    Log.i(TAG, "*** Connecting to device");
                                    admvertismentData = true;
                                    connection = true;
                                    status_ble = 1;
                                    NewEncodeData = true;
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "!!!Exception leScanCallback Message: " + e.getLocalizedMessage());
                    }
                }
            }

        }

        @Override
        public void onScanFailed(int error) {
            super.onScanFailed(error);
            if (error == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                showDialogOKUpdata("Ble Error code " + error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                btAdapter.disable();
                                startActivity(new Intent(getApplication(), MainActivity.class));
                                finish();
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        }
    };//scan device

    /**
     * Stops the scan on AsyncTask's shared executor, so callers do not wait for the stop on their
     * own thread, including the scan callback itself.
     */
    public void stopBleScanning() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btScanner.stopScan(leScanCallback);
            }
        });
    }


    //-----------------------------------------------------------------
    // handle disconnect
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

    /**
     * Empties the advert list used by endScan.
     */
    public void ClearAllAdvertiseDataBuffer() {
        bleAdvertiseDataInfos.clear();
    }


    /**
     * Fetches the manager and adapter again, stops the scan and clears the stored adverts.
     */
    private void endScan() {
        // initializes Bluetooth adapter
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner.stopScan(leScanCallback);
        ClearAllAdvertiseDataBuffer();
    }

    /**
     * Android delivers these callbacks off the main thread. They exchange results with the two
     * worker threads only through shared fields such as status_ble, readLockerStatus,
     * openBoxResult and CheckReadData.
     */
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt GATT, final BluetoothGattCharacteristic CHARA) {
            super.onCharacteristicChanged(GATT, CHARA);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt_obj, final int status, final int newState) {
            super.onConnectionStateChange(bluetoothGatt_obj, status, newState);
            // On connection it stores the link and starts service discovery. The list taken right
            // after discovery starts is replaced in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = bluetoothGatt_obj;
                mHandler.sendEmptyMessage(BLE_CONNECTED);
                connectionsuccws = true;
                bluetoothGatt_obj.discoverServices();
                bluetoothGattServices = bluetoothGatt_obj.getServices();

                Log.d("Cread", "LockerActivity: BLE: BLE_CONNECTED");

            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                bluetoothGatt = null;
                bluetoothGatt_obj.close();
                mHandler.sendEmptyMessage(BLE_DISCONNECTED);
                Log.d("Cread", "LockerActivity: BLE: BLE_DISCONNECTED");
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                connectionsuccws = false;
                bluetoothGatt_obj.disconnect();
                bluetoothGatt_obj.close();
                bluetoothGatt = null;
                connectionStatus = -1;
                mHandler.sendEmptyMessage(BLE_FAIL_TO_CONNECT);
                status_ble = 3;
                Log.d("Cread", "LockerActivity: BLE: !!!BLE_FAIL_TO_CONNECT");
                Log.i(TAG, "BLE: !!!BLE_FAIL_TO_CONNECT");
            }
        }

        // Logs each discovered service and characteristic UUID. A null list logs nothing.
        private void displayGattServices(List<BluetoothGattService> gattServices) {
            if (gattServices == null) return;
            String uuid = null;
            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {
                uuid = gattService.getUuid().toString();
                Log.i(TAG, "ServiceOpenBOX discovered: " + uuid);

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.i(TAG, "Characteristic discovered for service: " + uuid);
                }
            }

        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            bluetoothGattServices.clear();
            bluetoothGattServices = gatt.getServices();
            displayGattServices(bluetoothGattServices);
            status_ble = 2;
            loopRead = true;
            progressDialog.dismiss();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                readLockerStatus = true;
                byte[] data = characteristic.getValue();
                Log.i("Cread", "length = " + data.length);

                if (NewEncodeData == false) {
                    // Legacy replies are told apart by length. With 3 bytes, a 1 in both of the
                    // first two bytes ends the session through handleDismiss. With 20 bytes, the
                    // byte at index box number minus one is checked. With any other length, the
                    // first byte is checked.
                    if (data.length == 3) {

                        if (data[0] == 1 && data[1] == 1) {
                            handleDismiss();
                        }

                    } else if (data.length == 20) {
                        Log.i("Cread", "StatusBox= " + data[0] + data[1] + data[2] + data[3] + data[4]);

                        if (willOpenBoxNumber > 0) {
                            // For example, box 5 reads data[4], and a value of 1 marks the open as
                            // successful.
                            if (data[willOpenBoxNumber - 1] == 1) {
                                openBoxResult = true;
                            }
                        }
                    } else {
                        if (willOpenBoxNumber > 0) {
                            if (data[0] == 1) {
                                Log.i("Cread", "BLE: Read Open locker status Success+++");
                                openBoxResult = true;
                            } else {
                                Log.i("Cread", "BLE: Read Open locker status Error!!!");
                            }
                        }
                    }
                } else { // new encrypt data
                    // Encoded replies are recorded only while a box is pending. ReadFrame, set by
                    // the monitor before each range read, decides which slot and mask this reply
                    // is checked against.
                    if (willOpenBoxNumber > 0) {
                        String readFrame = Utils.ConvertByteArrayToHexString(data);
                        if (ReadFrame == 1) {
                            ReadDataFrame[0] = readFrame;
                            Log.d("Adv", "ReadFrame1=" + readFrame);
                            CheckReadData[0] = CheckOpenSuccess(data, BoxData1);
                        } else if (ReadFrame == 2) {
                            ReadDataFrame[1] = readFrame;
                            Log.d("Adv", "ReadFrame2=" + readFrame);
                            CheckReadData[1] = CheckOpenSuccess(data, BoxData2);
                        } else if (ReadFrame == 3) {
                            ReadDataFrame[2] = readFrame;
                            Log.d("Adv", "ReadFrame3=" + readFrame);
                            CheckReadData[2] = CheckOpenSuccess(data, BoxData3);
                        }
                    }
                }
            } else {
                Log.i("Cread", "BLE: onCharacteristicRead Error!!!");
            }

        } //onCharacteristicRead

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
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
     * Shown after a write or lookup failure in OpenManyBox. Its OK button calls handleDismiss,
     * which closes the link and then shows the connection-problem dialog whose OK finishes the
     * activity.
     */
    private class DialogConnectFail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showDialogOK(getResources().getText(R.string.connect_fail).toString(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    handleDismiss();
                                    break;

                                default:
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
