/*
 * Measures HTTP round-trip latency to a list of servers and records the results in a shared
 * TestReport. start schedules a timeout on an Android Handler, then starts two threads per server:
 * one resolves the server's IP address and host name, the other runs up to repeatCount probes with
 * a pause between them. Each series that finishes all its probes before the timeout counts down a
 * shared counter, and the last one fires the timeout task at once so the stage ends early. If the
 * timer fires first, timeUp stops every probe loop.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LatencyTest extends SpeedTestStage {

    private static final String logTag = LatencyTest.class.getSimpleName();
    private long durationMillis;
    private List<Config.ServerInfo> serverEntries;
    private int repeatCount;
    /**
     * Set only by timeoutTask; each probe loop checks it before every probe.
     */
    private boolean timeUp = false;
    private Handler handler;

    private Runnable timeoutTask;

    private TestReport.ServerLatency cdnServer =
            new TestReport.ServerLatency();
    private List<TestReport.ServerLatency> serverLatencies =
            new ArrayList<TestReport.ServerLatency>();

    /**
     * Number of series still expected to complete; it is only changed inside the synchronized
     * onSeriesFinished.
     */
    private int runningThreads = 0;

    public LatencyTest(List<Config.ServerInfo> serverEntries,
                       long durationMillis,
                       int repeatCount) {
        this.durationMillis = durationMillis;
        this.serverEntries = serverEntries;
        this.repeatCount = repeatCount;
    }

    @Override
    void start(final TestReport result) {
        this.result = result;
        result.setCdnServer(cdnServer);
        result.setServers(serverLatencies);

        notifyTestStarted();

        timeUp = false;

        // Handler binds to the calling thread's Looper, so timeoutTask runs on the thread that
        // called start.
        handler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                timeUp = true;
                notifyFinished();
            }
        };

        handler.postDelayed(timeoutTask, durationMillis);

        // Set before any series thread starts, so an early finisher cannot reach zero too soon.
        // With an empty server list it stays 0, and the stage ends only when the timer fires.
        runningThreads = serverEntries.size();

        Logger.log(logTag, "testThreadsRunning ", runningThreads);

        for(Config.ServerInfo entry: serverEntries) {
            startSeriesTest(entry.getEndpoint(), repeatCount, entry.getName());
        }
    }

    private void startSeriesTest(final String url,
                                 final int count,
                                 final String name) {
        Logger.log(logTag, "Test for ", url);

        final TestReport.ServerLatency latency = new TestReport.ServerLatency();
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
                    latency.addLatency(LatencyProbe.measureHttpRtt(url));

                    result.clearDownloadDone();
                    index++;

                    try {
                        Thread.sleep(Config.getPingWaitTime());
                    } catch (InterruptedException e) {
                        Logger.logError(logTag, e, "startSeriesTest() InterruptedException");
                    }
                }

                // A series cut short by the timeout does not count down. For example, with count 5
                // and timeUp set after 3 probes, index is 3 and nothing is decremented.
                if (index == count && !timeUp) {
                    onSeriesFinished();
                }
                Logger.log(logTag, "finished ", url);
            }
        }).start();
    }

    private synchronized void onSeriesFinished() {
        runningThreads--;
        if(runningThreads == 0) {
            // Cancelling the delayed post and posting again runs timeoutTask once, right away,
            // rather than after durationMillis.
            handler.removeCallbacks(timeoutTask);
            handler.post(timeoutTask);
        }
    }

    /**
     * Runs on its own thread alongside the probes. On an unknown host or a malformed URL the error
     * is logged and the IP and host stay unset.
     */
    private void resolveHost(TestReport.ServerLatency latency, String url) {
        try {
            URL urlObj = new URL(url);
            InetAddress address = InetAddress.getByName(urlObj.getHost());
            latency.setIp(address.getHostAddress());
            latency.setHost(address.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logError(logTag, e, "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logError(logTag, e, "setIp() MalformedURLException");
        }
    }
}
