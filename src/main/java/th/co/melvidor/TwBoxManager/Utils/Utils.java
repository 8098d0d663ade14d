package th.co.melvidor.TwBoxManager.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static String GetDateTimeNow() {
        return GetStringDateTimeWithFormat(new Date(), "yyyy-MM-dd'T'HH:mm:ss");
    }

    public static String GetStringDateTimeWithFormat(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /** A 16-bit value written as 4 hex characters (values above 0x7FFF come out negative). */
    public static short ConvertStringToShort(String hex) {
        return (short) Integer.parseInt(hex, 16);
    }

    /** Upper-case hex, two characters a byte. */
    public static String ConvertByteArrayToHexString(byte[] bytes) {
        return Calculate.byteArrayToHex(bytes).toUpperCase(Locale.US);
    }

    /** The ASCII bytes of a text (a locker password gives one byte a digit). */
    public static byte[] ConvertStringToByteArray(String s) {
        return Calculate.ConvertStringToByteArray(s);
    }

    /** The byte itself, taken as its unsigned value 0..255 and stored back in a byte. */
    public static byte unsignedToBytes(byte b) {
        return (byte) (b & 0xFF);
    }
}
