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
}
