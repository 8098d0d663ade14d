package lockerstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the parcel lockers around the phone: one {@link Locker} per locker of the
 * replacement server's seed file (stubs/server/seed.json), in range of the phone while started.
 */
public final class Lockers {

    private static final Map<String, Locker> started = new LinkedHashMap<>();

    private Lockers() {
    }

    /** Switches the phone's Bluetooth on and starts every locker of the seed file. */
    public static synchronized void startAll() throws Exception {
        stopAll();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        JSONArray lockers = new JSONObject(seed).getJSONArray("lockers");
        for (int i = 0; i < lockers.length(); i++) {
            Locker locker = new Locker(adapter, String.format("C0:FF:EE:00:00:%02X", i + 1), lockers.getJSONObject(i));
            started.put(locker.code, locker);
            locker.start();
        }
    }

    public static synchronized Locker get(String lockerCode) {
        return started.get(lockerCode);
    }

    public static synchronized void stopAll() {
        for (Locker locker : started.values()) {
            locker.stop();
        }
        started.clear();
    }
}
