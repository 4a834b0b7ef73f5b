/*
 * Starts uploads of pending measurements when they are due, and separately triggers the daily
 * report. sendIfDue checks SendConditions and the shared sending flag before starting a SendTask.
 * The task's background step uploads each database-backed measurement type through
 * SendSingleDb.uploadDb in STANDARD mode, priority types first. The sending flag is set when the
 * task starts and cleared when it finishes, and sendIfDue checks it before starting another task.
 */
package com.raltatia.datacollection.sending;

import android.os.AsyncTask;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.DatabaseMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages sending of pending measurements.
 */

public class SendManager {
    private static final String LOG_TAG = SendManager.class.getSimpleName();

    public static void startSend() {
        SendTask sendTask = new SendTask();
        sendTask.execute();
    }

    public static void sendIfDue() {
        if (SendConditions.shouldSend() && !SendTask.sending) {
            startSend();
        }
        // This daily check runs whether or not a standard upload was started above.
        if (DailySendSchedule.isDue()) {
            Logger.log(LOG_TAG, "Will send");
            DailySender.send();
            Config.refreshIfStale();
        }
    }

    static class SendTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built on the first run and shared by all later tasks. It holds every type except EMPTY
         * and DAILY whose measurement class is a DatabaseMeasurement.
         */
        private static List<MeasurementType> pendingTypes;

        private static final MeasurementType[] priorityTypes = {
            MeasurementType.CORE_X_WIFISCAN
        };

        private Runnable callback;
        /**
         * Volatile so that a check from another thread sees the value that onPreExecute and
         * onPostExecute write on the main thread.
         */
        static volatile boolean sending = false;

        public SendTask() {}

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendPending(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSendFinished(result);
        }

        protected Void sendPending(Void... params) {
            Logger.log(LOG_TAG, "Sending");

            if (pendingTypes == null) {
                pendingTypes = new ArrayList<>();

                for (MeasurementType type : MeasurementType.values()) {
                    if (type != MeasurementType.EMPTY && type != MeasurementType.DAILY && type.getMeasurementClass() != null &&
                            DatabaseMeasurement.class.isAssignableFrom(type.getMeasurementClass())) {
                        pendingTypes.add(type);
                    }
                }
            }

            for (MeasurementType type : priorityTypes) {
                // Removed from the shared list before uploading, so the second loop does not send
                // the same type again.
                pendingTypes.remove(type);
                DatabaseMeasurement group = (DatabaseMeasurement) type.getMeasurement();
                SendSingleDb.uploadDb(type, group, group.getDatabase(), SendSingleDb.SendMode.STANDARD);
            }

            for (MeasurementType type : pendingTypes) {
                DatabaseMeasurement group = (DatabaseMeasurement) type.getMeasurement();
                SendSingleDb.uploadDb(type, group, group.getDatabase(), SendSingleDb.SendMode.STANDARD);
            }

            return null;
        }

        protected void onSendFinished(Void result) {
            // Cleared on completion so that the next sendIfDue can start a new task.
            sending = false;

            if (callback != null) {
                callback.run();
            }
        }
    }
}
