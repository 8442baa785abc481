/*
 * Parses a "yyyy-MM-dd" date into epoch milliseconds at midnight in the default time zone.
 */
package tv.dalvorio.dalvorio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static long parseDateTime(String dateTime) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Stays 0 when parsing fails, so a bad date maps to the epoch.
        long time = 0;

        try {
            final Date d = format.parse(dateTime);
            time = d.getTime();
        } catch (ParseException e) {
        }

        return time;
    }
}
