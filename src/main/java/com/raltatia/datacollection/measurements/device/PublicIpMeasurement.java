/*
 * Looks up the public IP address by fetching a plain-text reply from an IP echo service on a new
 * thread, checks that it is an IPv4 or IPv6 literal, and stores it in a fresh PublicIpData. start
 * returns at once, and getResult hands back that PublicIpData straight away. Its address therefore
 * stays null until the request finishes, and stays null if the request fails or the reply is not
 * an address.
 */
package com.raltatia.datacollection.measurements.device;

import java.io.IOException;

import org.apache.http.conn.util.InetAddressUtils;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;

public class PublicIpMeasurement implements MeasurementTask {
    private static final String TAG = PublicIpMeasurement.class.getSimpleName();

    private PublicIpData ipData;

    @Override
    public void start(MeasurementContext measurementContext) {
        Logger.debug(TAG, "perform()");


        ipData = new PublicIpData();

        ipData.setSourceId(measurementContext.getSourceId());
        // the thread fills this run's result, not one that a later start puts in the field
        final PublicIpData result = ipData;

        Thread t = new Thread(new Runnable() {
            public void run() {
                Logger.debug(TAG, "called IP()");


                okhttp3.Request request = new okhttp3.Request.Builder().url("https://api.ipify.org?format=txt").get().build();

                String ip = null;
                try {
                    ip = AppContext.getHttpClient().newCall(request).execute().body().string();
                    // Any reply that is not a bare IPv4 or IPv6 address, such as an error page, is
                    // replaced by null before it is stored.
                    if(!isValidIp(ip)) {
                        ip = null;
                    }

                    result.setPublicIp(ip);
                } catch (IOException e ) {
                    // On a network failure setPublicIp is never called, so this run's result keeps
                    // its null address and the shared instance keeps its previous one.
                    Logger.error(TAG, e, "perform() IOException");
                }
            }
        });

        t.start();

    }

    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }

        return InetAddressUtils.isIPv4Address(ip) || InetAddressUtils.isIPv6Address(ip);
    }

    /**
     * Returns null if start has not run yet; otherwise returns the object the background thread
     * will fill.
     */
    @Override
    public Measurement getResult() {
        return this.ipData;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.PUBLIC_IP;
    }

    @Override
    public int getTimeout() {
        return 500;
    }

}
