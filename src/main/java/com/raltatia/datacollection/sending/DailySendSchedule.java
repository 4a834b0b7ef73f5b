/*
 * When the daily report is due: a day after the last DAILY send that the send log holds (at the
 * first check of a run), then a day after the last time it fell due.
 */
package com.raltatia.datacollection.sending;

public class DailySendSchedule {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static long lastDueTime = -1;

    public static synchronized boolean isDue() {
        if (lastDueTime < 0) {
            lastDueTime = SendDatabase.getInstance().getLastTime(SendSingleDb.SendMode.DAILY);
        }
        long now = System.currentTimeMillis();
        if (now < lastDueTime + DAY_MILLIS) {
            return false;
        }
        lastDueTime = now;
        return true;
    }
}
