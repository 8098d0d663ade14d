package th.co.melvidor.TwBoxManager.Bluetooth;

/** One received locker advertisement; the BLE screens keep a (never filled) list of these. */
public class BleAdvertiseDataInfo {
}
