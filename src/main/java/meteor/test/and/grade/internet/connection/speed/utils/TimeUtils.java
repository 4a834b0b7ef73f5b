/*
 * Time helpers: fixed span lengths, rounding a timestamp to a local day boundary, relative "time
 * ago" labels and month-year titles. The label text comes from the app's string resources and the
 * default locale.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;

public class TimeUtils {

    /**
     * Each span is built from the one before it, so a month is a fixed 31 days and ALL_TIME is 50
     * × 12 such months, about 50.9 years, not calendar lengths.
     */
    public enum TimeSpan {
        HOUR(DateUtils.HOUR_IN_MILLIS),
        DAY(HOUR.getMillis() * 24),
        WEEK(DAY.getMillis() * 7),
        MONTH(DAY.getMillis() * 31),
        THREE_MONTHS(MONTH.getMillis() * 3),
        ALL_TIME(MONTH.getMillis() * 12 * 50);

        TimeSpan(long millis) {
            this.millis = millis;
        }

        private long millis;

        public long getMillis() {
            return millis;
        }
    }

    public static long nextDayBoundary(long timestamp) {
        // Returns the start of the local day containing the timestamp: shift into local time,
        // floor to whole days, then shift back. At +2h, 22:00 UTC becomes 00:00 local on the next
        // day, which maps back to 22:00 UTC.
        Calendar calendar = Calendar.getInstance();
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        // The offsets are those in effect now, so a timestamp on the other side of a DST change is
        // shifted by today's offset.
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        int offset = zoneOffset + dstOffset;
        long adjusted = timestamp + offset;
        long floor = (adjusted / DateUtils.DAY_IN_MILLIS) * DateUtils.DAY_IN_MILLIS;
        return floor - offset;
    }

    public static String timeAgo(long timestamp) {
        String timeAgo = "";

        long diff = System.currentTimeMillis() - timestamp;
        // A timestamp in the future gives an empty string.
        if (diff < 0) return timeAgo;

        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        // Under one minute the label is "just now". For example, 150 minutes gives 2 hours and
        // 3000 minutes gives 50 hours, shown as 2 days; the plural form is used only for values
        // above 1.
        if (minutes < 60) {
            if (minutes == 0)
                timeAgo = Application.getAppContext().getString(R.string.just_now);
            else
                timeAgo = String.format(
                        "%d " + Application.getAppContext().getResources().getString(R.string.minutes_short) + " "
                                + Application.getAppContext().getResources().getString(R.string.ago),
                        minutes);
        } else if (minutes >= 60) {
            long hours = minutes / 60;
            if (hours < 24) {
                String text = Application.getAppContext().getResources().getString(hours > 1 ? R.string.hours : R.string.hour);
                timeAgo = String.format(
                        "%d " + text + " " + Application.getAppContext().getResources().getString(R.string.ago),
                        hours);
            } else {
                long days = hours / 24;
                String text = Application.getAppContext().getResources().getString(days > 1 ? R.string.days : R.string.day);
                timeAgo = String.format(
                        "%d " + text + " " + Application.getAppContext().getResources().getString(R.string.ago),
                        days);
            }
        }

        return timeAgo;
    }

    public static String formatMonthYear(long timestamp) {
        String result = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            int year = cal.get(Calendar.YEAR);
            String month = StringUtils.capitalize(monthName(cal));
            result = month + " " + year;
        } catch (Exception ex) {
            Logger.logExceptionWithTag("TimeUtils", ex);
        }
        return result;
    }

    public static String monthName(Calendar cal) {
        // LLLL is the standalone full month name in the default locale; formatMonthYear
        // capitalizes it, because some locales give it in lowercase.
        SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
        return monthFormat.format(cal.getTime());
    }

    public static int toHours(long millis) {
        // Truncates, so 90 minutes gives 1.
        return (int)(millis / DateUtils.HOUR_IN_MILLIS);
    }

}
