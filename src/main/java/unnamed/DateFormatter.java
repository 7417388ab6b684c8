/*
 * Formats a message timestamp relative to the device's current time in the default time zone,
 * picking the coarsest label that still tells the days apart.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times shown over chat messages: the time of day for today, "昨天" for yesterday, the date within
 * this year, the full date before. Short form leaves the time of day out for other days.
 */
public class DateFormatter {

    public static String formatChatTime(long time, boolean shortForm) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Date date = then.getTime();
        String hourMinute = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);

        if (sameDay(now, then)) {
            return hourMinute;
        }
        // Yesterday is found by stepping a copy of now back one day, so on 1 January it becomes 31
        // December of the previous year and sameDay still matches it.
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        String day;
        if (sameDay(yesterday, then)) {
            day = "昨天";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            day = new SimpleDateFormat("M月d日", Locale.CHINA).format(date);
        } else {
            day = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(date);
        }
        return shortForm ? day : day + " " + hourMinute;
    }

    /**
     * Both year and day of year must agree, so the same day in different years is never treated as
     * equal.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
