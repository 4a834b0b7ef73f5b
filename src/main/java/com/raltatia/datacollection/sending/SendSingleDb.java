package com.raltatia.datacollection.sending;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.CollectionSettings;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo.DeviceProperty;
import com.raltatia.datacollection.measurements.deviceinfo.InstallReferrer;
import com.raltatia.datacollection.measurements.deviceinfo.InstallReferrer.InstallReferrerProperty;
import com.raltatia.datacollection.measurements.base.DatabaseMeasurement;
import com.raltatia.datacollection.measurements.base.MeasurementDatabase;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.CsvWriter;
import com.raltatia.datacollection.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSingleDb {
    static final String TAG = SendSingleDb.class.getSimpleName();

    static {
        System.loadLibrary("native-lib");
        try {
            System.loadLibrary("openCollection");
        } catch (UnsatisfiedLinkError ule) {
            // expected only when running in the unit tests
            Logger.e(TAG, "Should only happen in units tests");
        }
    }

    public enum SendMode {
        IMMEDIATE, STANDARD, DAILY, TEST
    }

    private static int consecutiveFailures = 0;

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static void uploadDb(MeasurementType uploadType, DatabaseMeasurement db,
            MeasurementDatabase dbHelper,
            SendMode sendMode) {
        Logger.d(TAG, "DB ", db.getTableName());

        if (DeviceInfo.getCollectionSpeed() == CollectionSettings.CollectionSpeed.NONE.value) {
            return;
        }

        synchronized (dbHelper) {
            ContentValuesUtil.trimTableToDefault(dbHelper, db.getTableName());
        }

        resetFailures();

        for (int uploadAttempt = 0; uploadAttempt < 10
                && consecutiveFailures < 2; uploadAttempt++) {

            SendDatabase.SendRecordBuilder sendRecord = new SendDatabase.SendRecordBuilder();
            sendRecord.setSchedule(sendMode);
            sendRecord.setTime(System.currentTimeMillis());
            sendRecord.setTableName(db.getTableName());

            Cursor cursor = db.openCursor();
            cursor.moveToFirst();
            final int rowCount = cursor.getCount();

            // stop when nothing is left, or when only a few rows remain after an earlier attempt
            if (rowCount == 0
                    || (uploadAttempt > 0 && rowCount
                    < 10)) {
                Logger.d(TAG, "Either I have NO rows to upload OR",
                        " I have already uploaded rows from this table and have few left");
                cursor.close();
                break;
            }

            Logger.d(TAG, "Will attempt upload for ", dbHelper);
            if (shouldUpload(uploadType)) {
                CsvWriter dbExporter = new CsvWriter(AppContext.context, db.getTableName());
                try {
                    dbExporter.writeCursor(cursor);
                } catch (IOException ioe) {
                    Logger.d(TAG, ioe, "DB exporter error");
                }
            }

            final ByteArrayOutputStream bios = new ByteArrayOutputStream();

            try {
                GZIPOutputStream zos = new GZIPOutputStream(bios);
                JsonGenerator writer = new JsonFactory()
                        .createGenerator(zos);

                writer.writeStartObject();

                writeInstallationJson(writer);
                DbRowExporter.writeRows(writer, cursor, sendRecord, dbHelper);

                writer.writeEndObject();
                writer.close();

                final byte[] request = bios.toByteArray();
                final String theUrl = SendConditions.buildUrl(uploadType);

                final Request.Builder outRequest = new Request.Builder()
                        .url(theUrl)
                        .header("Content-Encoding", "gzip")
                        .header("Accept", "*/*")
                        .addHeader("X-CLIENT-ID", Config.getClientId())
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request));

                addHmacHeaders(request, outRequest);

                sendRecord.setBytes(request.length);
                long startSend = System.currentTimeMillis();
                final Response r = AppContext.getHttpClient().newCall(outRequest.build()).execute();
                sendRecord.addRowCount(rowCount);
                sendRecord.addResponseCode(r.code());
                Logger.d(TAG, "response.code() " + r.code());
                if (!(r.code() / 100 == 5) && (dbHelper != null && db != null)) {
                    db.markUploaded((int) sendRecord.getMinId(), (int) sendRecord.getMaxId());
                    resetFailures();
                } else {
                    consecutiveFailures++;
                }

                sendRecord.setDuration(System.currentTimeMillis() - startSend);
                sendRecord.setRows(rowCount);

            } catch (IOException e) {
                consecutiveFailures++;
                Logger.d(TAG, e, "sendSingleDb() IOException");
            } finally {
                sendRecord.save();
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        Logger.d(TAG, "Finished!");

    }

    private static void resetFailures() {
        SendSingleDb.consecutiveFailures = 0;
    }

    private static native String invokeNativeFunction();

    private static native String invokeNativePack();

    private static native String invokeNativePackEx();

    public static String computeHmac(byte[] request, String apiKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] secretKey = okio.ByteString.decodeBase64(apiKey).toByteArray();
            mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));

            char[] hex = toHex(mac.doFinal(request));
            return new String(hex);

        } catch (NoSuchAlgorithmException e) {
            Logger.d(TAG, e, "getHmac2() NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            Logger.d(TAG, e, "getHmac2() InvalidKeyException");
        }

        return "";
    }

    static void addHmacHeaders(byte[] request, Request.Builder requestBuilder) {
        requestBuilder.addHeader("X-hmac-version", "2");
        if ("sdk".equals("sdk")) {
            if ("release".equals("release")) {
                requestBuilder.addHeader("X-hmac", computeHmac(request, SendSingleDb.invokeNativePack()));
            } else {
                requestBuilder.addHeader("X-hmac",
                          computeHmac(request, SendSingleDb.invokeNativePackEx()));
            }
        } else {
            requestBuilder.addHeader("X-hmac", computeHmac(request, SendSingleDb.invokeNativeFunction()));
        }
    }

    public static char[] toHex(byte[] toHash) {
        char[] hexChars = new char[toHash.length * 2];
        for (int j = 0; j < toHash.length; j++) {
            int v = toHash[j] & 0xFF;
            hexChars[j * 2] = SendSingleDb.HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = SendSingleDb.HEX_DIGITS[v & 0x0F];
        }
        return hexChars;
    }

    static void writeInstallationJson(JsonGenerator writer) throws IOException {
        writer.writeObjectFieldStart("installation");
        for (DeviceProperty property : DeviceProperty.values()) {
            writer.writeStringField(property.name(), DeviceInfo.getProperty(property));
        }
        writer.writeEndObject();
    }

    static JSONObject buildInstallationJson() {
        JSONObject info = new JSONObject();
        for (DeviceProperty p : DeviceProperty.values()) {
            try {
                info.put(p.name(), DeviceInfo.getProperty(p));
            } catch (JSONException e) {
                Logger.e(TAG, "Installation JSON exception", e);
            }
        }

        for (InstallReferrerProperty p : InstallReferrerProperty.values()) {
            try {
                info.put(p.name(), InstallReferrer.getValue(p));
            } catch (JSONException e) {
                Logger.e(TAG, "InstallReferrer JSON exception", e);
            }
        }

        return info;
    }

    private static boolean shouldUpload(MeasurementType uploadType) {
        // For all CORE tests, ensure that the applicable permission for this
        // SDK version has been granted.
        boolean hasPermission = (uploadType == MeasurementType.CORE || uploadType == MeasurementType.CORE_X_SPEED)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                AppContext.context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED);

        return hasPermission && CollectionSettings.isUploadAllowed();
    }


    public static class SendSingleDbTask extends AsyncTask<Void, Void, Void> {

        MeasurementType uploadType;
        DatabaseMeasurement db;
        SendMode mode;
        MeasurementDatabase dbHelper;

        public SendSingleDbTask(MeasurementType uploadType, DatabaseMeasurement db,
                MeasurementDatabase dbHelper,
                SendMode mode) {

            super();
            this.db = db;
            this.uploadType = uploadType;
            this.mode = mode;
            this.dbHelper = dbHelper;
        }

        @Override
        protected Void doInBackground(Void... params) {
            runUpload(params);
            return null;
        }

        protected Void runUpload(Void... params) {
            uploadDb(this.uploadType, this.db, this.dbHelper, this.mode);
            return null;
        }


    }
}
