/*
 * Formats epoch-millisecond times for display using shared static SimpleDateFormat instances in
 * the default time zone, dropping leading zeros from the hour, month and day. formatDateTime
 * always gives the full date plus time. formatTimestamp chooses time of day, month-day or
 * year-month-day depending on whether the time falls after today's local midnight and in the
 * current year.
 */
package cn.m15.isms.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateUtils {
    private static SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    private static SimpleDateFormat minuteFormat = new SimpleDateFormat(":mm");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("dd");

    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Result is the yyyy-MM-dd date, two spaces, the hour without a leading zero, then ":mm"; hour
     * "09" and minute 05 give "...  9:05".
     */
    public static String formatDateTime(long timeMillis) {
        String hour = hourFormat.format(timeMillis);
        String newHour = hour;
        if (hour.startsWith("0")) {
            newHour = hour.substring(1);
        }
        String minute = minuteFormat.format(timeMillis);

        String date = dateFormat.format(timeMillis);

        return date + "  " + newHour + minute;
    }

    public static String formatTimestamp(long timestamp) {
        long now = System.currentTimeMillis();
        // Zero or negative input returns the current millis as a plain number string instead of a
        // formatted date.
        if (timestamp < 1) {
            return now + "";
        }
        String formatted = "";
        long diff = now - timestamp;

        String receivedYear = yearFormat.format(timestamp);
        Calendar calendar = Calendar.getInstance();
        String currentYear = String.valueOf(calendar.get(Calendar.YEAR));

        String receivedMonth = monthFormat.format(timestamp);
        // Milliseconds elapsed since local midnight now; at 10:30:00 this is 37,800,000.
        long zeroTime = calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000 //
                + calendar.get(Calendar.MINUTE) * 60 * 1000 //
                + calendar.get(Calendar.SECOND) * 1000;
        if (receivedMonth.startsWith("0")) {
            receivedMonth = receivedMonth.substring(1);
        }
        String receivedDay = dayFormat.format(timestamp);
        if (receivedDay.startsWith("0")) {
            receivedDay = receivedDay.substring(1);
        }

        // A time newer than today's midnight shows as "H:mm": at 10:30, a message 2 hours old has
        // diff 7,200,000 < 37,800,000 and shows "8:30". Future times give a negative diff and take
        // this branch too.
        if (diff < zeroTime) {
            String hour = hourFormat.format(timestamp);
            String newHour = hour;
            if (hour.startsWith("0")) {
                newHour = hour.substring(1);
            }
            String minute = minuteFormat.format(timestamp);
            formatted = newHour + minute;
        } else if (!currentYear.equals(receivedYear)) {
            formatted = receivedYear + "-" + receivedMonth + "-" + receivedDay;
        } else {
            formatted = receivedMonth + "-" + receivedDay;
        }

        return formatted;
    }

}
