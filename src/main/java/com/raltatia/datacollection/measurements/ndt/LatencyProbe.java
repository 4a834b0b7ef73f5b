/*
 * Measures round-trip latency to a fixed URL by timing repeated HTTP HEAD connections and adding
 * each result to a TestReport. start() arms a Handler timeout and launches a background thread
 * that resolves the host once, then samples until the shared volatile flag is set or 50 tries
 * pass. When the timeout fires it sets that flag and calls notifyError or notifyFinished depending
 * on the report's weighted latency.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.os.Handler;
import android.os.SystemClock;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class LatencyProbe extends SpeedTestStage {
    /**
     * The tag is taken from SpeedTestStage, so log lines carry the parent class name.
     */
    private static final String logTag = SpeedTestStage.class.getSimpleName();

    /**
     * Default url used for latency measurements.
     */
    private static String targetUrl = "http://google.com";

    /**
     * Volatile because the timeout callback writes it while the sampling thread reads it.
     */
    private volatile boolean finished;

    private long delayMillis = Config.getPingMaxDuration();
    /**
     * Starts this LatencyProbe.
     *
     * @param report : The TestReport object to write metrics to.
     */
    @Override void start(TestReport report) {
        this.result = report;
        finished = false;

        // A no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread that has one.
        Handler timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override public void run() {
                finished = true;
                // A weighted latency below 1 counts as no usable measurement.
                if (result.getWeightedLatency() < 1) {
                    notifyError();
                } else {
                    notifyFinished();
                }
            }
        }, delayMillis);

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                resolveHostAddress();
                int tries = 0;
                // If all 50 samples finish before the timeout, the thread exits but completion is
                // still reported only when the timeout fires.
                while (!finished && tries < 50) {
                    result.addSample(LatencyProbe.measureHttpRtt(targetUrl));
                    reportProgress();
                    tries++;

                    try {
                        // An interrupt is only logged, so the loop keeps sampling.
                        Thread.sleep(Config.getPingWaitTime());
                    } catch (InterruptedException e) {
                        Logger.logException(logTag, e, "start() InterruptedException");
                    }
                }
            }
        });
        t.start();
    }

    /**
     * On a lookup failure the report's IP and host stay unset and sampling still proceeds.
     */
    private void resolveHostAddress() {
        try {
            InetAddress address = InetAddress.getByName(new URL(targetUrl).getHost());
            result.setLatencyIp(address.getHostAddress());
            result.setLatencyHost(address.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logException(logTag, e, "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logException(logTag, e, "setIp() MalformedURLException");
        }
    }

    /**
     * Times only connect(), not the response, and returns milliseconds, or -1 on any caught
     * exception or a status outside 2xx and 3xx.
     */
    static int measureHttpRtt(final String urlAddress) {
        HttpURLConnection httpConnection = null;
        int rtt;
        try {
            URL url = new URL(urlAddress);
            long tStart;

            if (urlAddress.startsWith("https")) {
                httpConnection = (HttpsURLConnection) url.openConnection();
            } else {
                httpConnection = (HttpURLConnection) url.openConnection();
            }

            httpConnection.setRequestProperty("User-Agent", "Android Application:");
            httpConnection.setRequestMethod("HEAD");
            httpConnection.setRequestProperty("Connection", "close");
            httpConnection.setConnectTimeout(Config.getPingTimeout());
            httpConnection.setReadTimeout(1000);

            tStart = SystemClock.elapsedRealtime();
            httpConnection.connect();
            rtt = (int) (SystemClock.elapsedRealtime() - tStart);

            try {
                // Integer division buckets the status: 301/100 is 3 and is kept, while 404/100 is
                // 4 and gives -1. An IOException here leaves the connect time as the result.
                if ((httpConnection.getResponseCode() / 100 != 2) &&
                        (httpConnection.getResponseCode() / 100 != 3)) {
                    rtt = -1;
                }
            } catch (IOException e) {
                Logger.log(logTag, "getHttpRttTime IOException", e);
            }

            httpConnection.disconnect();
        } catch (SocketTimeoutException e) {
            Logger.log(logTag, "SocketTimeoutException");
            return -1;
        } catch (MalformedURLException e) {
            Logger.log(logTag, "MalformedURLException");
            return -1;
        } catch (IOException e) {
            Logger.log(logTag, "IOException");
            return -1;
        } finally {
            // Runs on every path, including the exception returns, so the connection is always
            // released.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return rtt;
    }
}
