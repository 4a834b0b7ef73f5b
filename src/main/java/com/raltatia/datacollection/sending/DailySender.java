/*
 * Builds one daily report and posts it on a new background thread, then records the attempt as a
 * DAILY row in the send log. The payload pairs the installation JSON from the SendSingleDb base
 * with a one-element reports array that holds every VersionInfo property. It is encoded as UTF-8,
 * signed through addHmacHeaders, and posted to the daily endpoint from SendConditions.buildUrl.
 * Only a call that gets an HTTP response reaches rb.save, so a network IOException leaves no
 * record.
 */
package com.raltatia.datacollection.sending;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.deviceinfo.VersionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySender extends SendSingleDb{
    public DailySender() {}

    public static void send() {

        // The builder is created on the caller's thread but filled and saved only inside the
        // worker thread. Marking it DAILY keeps these rows apart from the STANDARD rows that
        // SendConditions reads.
        final SendDatabase.SendRecordBuilder rb = new SendDatabase.SendRecordBuilder();
        rb.setSchedule(SendMode.DAILY);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject versionJson = new JSONObject();
                for (VersionInfo.VersionProperty versionProperty:
                        VersionInfo.VersionProperty.values()) {
                    try {
                        // A property that fails to serialize is logged and skipped, so the report
                        // still goes out with the others.
                        versionJson.put(versionProperty.name(), VersionInfo.getVersionProperty(versionProperty));
                    } catch (JSONException e) {
                        Logger.logException(TAG, e);
                    }

                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(versionJson);

                JSONObject payload = new JSONObject();
                try {
                    payload.put("installation", buildInstallationJson());
                    payload.put("reports", jsonArray);
                } catch (JSONException e) {
                    Logger.logException(TAG, e);
                }

                // Starts as an empty array so the request body and the byte count below still have
                // a value if UTF-8 encoding fails.
                byte[] bytes = new byte[0];
                try {
                    bytes = payload.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(TAG, e);
                }
                Logger.log(TAG, "Daily JSON ", payload.toString());

                Request.Builder requestBuilder = new Request.Builder()
                    .url(SendConditions.buildUrl(MeasurementType.DAILY))
                    .header("Accept", "*/*")
                    .header("X-CLIENT-ID", Config.getClientId())
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bytes));
                // The signature is computed over the same bytes that form the body, so the body
                // must not change after this call.
                addHmacHeaders(bytes, requestBuilder);

                rb.setBytes(bytes.length);
                long start = System.currentTimeMillis();

                Response response;
                try {
                    Request request = requestBuilder.build();

                    response = AppContext.getHttpClient().newCall(request).execute();

                    rb.addResponseCode(response.code());

                    long duration = System.currentTimeMillis() - start;
                    rb.setDuration(duration);
                    rb.setTime(System.currentTimeMillis());
                    // Each daily report counts as one row, matching the single entry in the
                    // reports array.
                    rb.setRows(1);

                    rb.save();

                } catch (IOException e) {
                    Logger.logException(TAG, e);
                }
            }
        }).start();
    }
}
