package com.raltatia.datacollection.measurements.ndt;

import android.os.Handler;
import android.os.SystemClock;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TimedTestRunner extends BaseMeasurement {

    private static final String logTag = TimedTestRunner.class.getSimpleName();
    private long durationMillis;
    private List<Config.ServerEntry> serverEntries;
    private int repeatCount;
    private boolean timeUp = false;
    private Handler handler;

    private Runnable timeoutTask;

    private SpeedTestResult.ServerLatency cdnServer =
            new SpeedTestResult.ServerLatency();
    private List<SpeedTestResult.ServerLatency> serverLatencies =
            new ArrayList<SpeedTestResult.ServerLatency>();

    private int runningThreads = 0;

    public TimedTestRunner(List<Config.ServerEntry> serverEntries,
                           long durationMillis,
                           int repeatCount) {
        this.durationMillis = durationMillis;
        this.serverEntries = serverEntries;
        this.repeatCount = repeatCount;
    }

    @Override
    void start(final SpeedTestResult result) {
        this.testResult = result;
        result.setCdnServer(cdnServer);
        result.setServers(serverLatencies);

        notifyStarted();

        timeUp = false;

        handler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                timeUp = true;
                notifyFinished();
            }
        };

        handler.postDelayed(timeoutTask, durationMillis);

        runningThreads = serverEntries.size();

        Logger.log(logTag, "testThreadsRunning ", runningThreads);

        for(Config.ServerEntry entry: serverEntries) {
            startSeriesTest(entry.getUrl(), repeatCount, entry.getName());
        }
    }

    private void startSeriesTest(final String url,
                                 final int count,
                                 final String name) {
        Logger.log(logTag, "Test for ", url);

        final SpeedTestResult.ServerLatency latency = new SpeedTestResult.ServerLatency();
        serverLatencies.add(latency);
        latency.setUrl(url);
        latency.setName(name);

        new Thread(new Runnable() {
            @Override
            public void run() {
                resolveHost(latency, url);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.logError(logTag, e, "startSeriesTest() InterruptedException");
                }
                int index = 0;
                while (!timeUp && index < count) {
                    latency.addLatency(HttpRttMeasurement.measureHttpRtt(url));

                    testResult.clearDownloadDone();
                    index++;

                    try {
                        Thread.sleep(Config.getLatencyInterval());
                    } catch (InterruptedException e) {
                        Logger.logError(logTag, e, "startSeriesTest() InterruptedException");
                    }
                }

                if (index == count && !timeUp) {
                    onSeriesFinished();
                }
                Logger.log(logTag, "finished ", url);
            }
        }).start();
    }

    private void onSeriesFinished() {
        runningThreads--;
        if(runningThreads == 0) {
            handler.removeCallbacks(timeoutTask);
            handler.post(timeoutTask);
        }
    }

    private void resolveHost(SpeedTestResult.ServerLatency latency, String url) {
        try {
            SystemClock.elapsedRealtime();

            URL urlObj = new URL(url);
            InetAddress IA = InetAddress.getByName(urlObj.getHost());
            latency.setIp(IA.getHostAddress());
            latency.setHost(IA.getCanonicalHostName());

            SystemClock.elapsedRealtime();
        } catch (UnknownHostException e) {
            Logger.logError(logTag, e, "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logError(logTag, e, "setIp() MalformedURLException");
        }
    }
}
