package lockerstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import th.co.melvidor.TwBoxManager.OpenBox.EncodeAndDecode.EncodeDecode;

/**
 * Stands in for one parcel locker's Bluetooth LE side (the device no machine here has), over
 * Robolectric's Bluetooth shadows: while started it advertises its code (header 2537 = legacy
 * firmware, 2538 = encoded firmware with its key index), accepts a GATT connection and answers
 * the open commands and status reads from its own boxes. A box it opens stays open until
 * {@link #close(int)} (the person shutting the door).
 */
public final class Locker {

    private static final String BASE = "00011122-3344-5566-7788-99aa0000";
    private static final long ADVERTISING_INTERVAL_MS = 200;

    public final String code;
    private final String password;
    private final int boxes;
    private final String header;
    private final short keyIndex;
    private final boolean[] open;

    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private ExecutorService radio;
    private final BluetoothAdapter adapter;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                    SystemClock.elapsedRealtimeNanos());
            try {
                for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            } catch (ConcurrentModificationException e) {
                // a scan started or stopped meanwhile: the next advertisement reaches it
            }
            air.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    Locker(BluetoothAdapter adapter, String address, JSONObject seed) {
        this.adapter = adapter;
        code = seed.optString("lockerCode");
        password = seed.optString("lockerPassword");
        boxes = seed.optInt("lockerqtybox");
        header = seed.optString("header");
        keyIndex = (short) seed.optInt("keyIndex");
        open = new boolean[boxes];
        device = adapter.getRemoteDevice(address);
        int rw = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int[][] ports = {{0x01, write}, {0x07, read}, {0x09, write}, {0x0B, read}, {0x0C, read}, {0x0D, read}};
        for (int[] p : ports) {
            service.addCharacteristic(new Port(p[0], p[1], rw));
        }
    }

    private static UUID uuid(int suffix) {
        return UUID.fromString(BASE + String.format("%04x", suffix));
    }

    /** The person closes the box's door. */
    public synchronized void close(int box) {
        open[box - 1] = false;
    }

    public synchronized List<Integer> openBoxes() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < boxes; i++) {
            if (open[i]) {
                out.add(i + 1);
            }
        }
        return out;
    }

    /** Starts advertising and accepting connections. */
    void start() {
        radio = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "locker " + code);
            t.setDaemon(true);
            return t;
        });
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        air.post(advertise);
    }

    /** Goes out of range: stops advertising, refuses connections and drops the ones it has. */
    public void stop() {
        air.removeCallbacks(advertise);
        shadowOf(device).setGattConnectionInterceptor(null);
        for (BluetoothGatt gatt : connections) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        connections.clear();
        if (radio != null) {
            radio.shutdownNow();
        }
    }

    /**
     * A phone connects: the locker reports the connection, then completes the service discovery
     * the phone asks for in its connection callback (answered after that callback has returned,
     * as on a phone; the shadow alone would answer inside it).
     */
    private void accept(BluetoothGatt gatt) {
        radio.execute(() -> {
            connections.add(gatt);
            shadowOf(gatt).notifyConnection(device.getAddress());
            shadowOf(gatt).addDiscoverableService(service);
            gatt.discoverServices();
        });
    }

    private byte[] advertisement() {
        byte[] data = new byte[26];
        data[0] = (byte) 0xFF; // company id: none registered
        data[1] = (byte) 0xFF;
        data[2] = (byte) 0xBE;
        data[3] = (byte) 0xAC;
        data[4] = (byte) Integer.parseInt(header.substring(0, 2), 16);
        data[5] = (byte) Integer.parseInt(header.substring(2, 4), 16);
        byte[] name = code.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, data, 6, Math.min(11, name.length));
        data[17] = 0x0C; // battery 3300 mV
        data[18] = (byte) 0xE4;
        if (header.equals("2538")) {
            data[19] = (byte) (keyIndex >> 8);
            data[20] = (byte) keyIndex;
        }
        data[23] = 0x01; // firmware id 0001
        data[24] = 0x01; // firmware version 1.0
        byte[] record = new byte[3 + 2 + data.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (data.length + 1);
        record[4] = (byte) 0xFF; // manufacturer specific data
        System.arraycopy(data, 0, record, 5, data.length);
        return record;
    }

    /** A value written to one of the locker's characteristics. */
    private synchronized void command(int port, byte[] value) {
        if (port == 0x01) {
            // legacy: ASCII password followed by the box number
            String text = new String(value, StandardCharsets.US_ASCII);
            if (text.startsWith(password)) {
                openBox(text.substring(password.length()));
            }
        } else if (port == 0x09 && value.length == 20) {
            // encoded: 6 password bytes, frame number, bitmap of the frame's 96 boxes
            byte[] frame = EncodeDecode.EncriptAndDecript(value.clone(), keyIndex, 0, 20);
            byte[] pass = password.getBytes(StandardCharsets.US_ASCII);
            int number = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
            if (pass.length < 6 || !Arrays.equals(Arrays.copyOf(frame, 6), Arrays.copyOf(pass, 6))
                    || number < 1 || number > 3) {
                return;
            }
            for (int bit = 0; bit < 96; bit++) {
                int box = (number - 1) * 96 + bit + 1;
                if ((frame[8 + bit / 8] & (0x80 >> (bit % 8))) != 0 && box <= boxes) {
                    open[box - 1] = true;
                }
            }
        }
    }

    private void openBox(String number) {
        try {
            int box = Integer.parseInt(number);
            if (box >= 1 && box <= boxes) {
                open[box - 1] = true;
            }
        } catch (NumberFormatException e) {
            // not a box number: nothing opens
        }
    }

    /** The value a read of one of the locker's characteristics gives. */
    private synchronized byte[] answer(int port) {
        if (port == 0x07) {
            byte[] status = new byte[20];
            for (int i = 0; i < 20 && i < boxes; i++) {
                status[i] = (byte) (open[i] ? 1 : 0);
            }
            return status;
        }
        byte[] bitmap = new byte[12];
        int first = (port - 0x0B) * 96;
        for (int bit = 0; bit < 96 && first + bit < boxes; bit++) {
            if (open[first + bit]) {
                bitmap[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return bitmap;
    }

    /** A characteristic whose writes are commands to the locker and whose reads answer its state. */
    private final class Port extends BluetoothGattCharacteristic {
        private final int port;
        private byte[] written = new byte[0];

        Port(int port, int properties, int permissions) {
            super(uuid(port), properties, permissions);
            this.port = port;
        }

        @Override
        public boolean setValue(byte[] value) {
            written = value.clone();
            command(port, written);
            return true;
        }

        @Override
        public byte[] getValue() {
            return (getProperties() & PROPERTY_WRITE) != 0 ? written.clone() : answer(port);
        }
    }
}
