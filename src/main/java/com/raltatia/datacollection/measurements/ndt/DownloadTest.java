/*
 * Measures download throughput by opening several parallel HTTP GET streams to one server and
 * adding up the bytes they read. If no URL is given, the server is picked at random or by latency.
 * start resets state, arms a no-data timeout, releases the worker threads together through a
 * barrier, then records server details on another thread. The first counted chunk from any worker
 * sets the start time and time-to-first-byte, tells its listener and schedules the
 * fixed-length time-up. Later chunks add to a shared byte total and publish progress at most every
 * 30 ms, until timeUpRunnable computes the mean speed or the timeout aborts a test that received
 * nothing.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

class DownloadTest extends SpeedTestStage
{
    private static final String TAG = DownloadTest.class.getSimpleName();

    private URL url;
    /**
     * volatile because worker threads poll it in their read loops while main-looper callbacks set
     * it.
     */
    private volatile boolean finished = false;
    /**
     * Flipped once, by whichever worker's chunk arrives first; the no-data timeout checks it to
     * decide whether to abort.
     */
    private AtomicBoolean firstChunkReceived = new AtomicBoolean(false);
    /**
     * Excludes each worker's discarded first read and the first counted chunk; writes go through
     * addBytes' lock.
     */
    private long totalBytes;
    private long startTime = 0;
    private String serverUrl;
    private boolean needsServer = false;
    private final Random random = new Random();
    private final int threadCount;
    /**
     * Overwritten in the constructor to the capped test duration plus 1000 ms, so workers stop on
     * their own one second after the scheduled time-up.
     */
    private long maxDurationMs = 11000;
    private final long maxTestDurationMs;

    private AtomicBoolean firstByteStarted  = new AtomicBoolean(false);
    private long firstByteTime = 0;

    /**
     * Bound to the looper of the thread that constructs the test, which therefore runs
     * timeUpRunnable; that thread must have a looper.
     */
    private final Handler handler = new Handler();
    /**
     * Runs once when the window elapses or a worker sees the hard limit; the finished check makes
     * any second post do nothing. Bits per millisecond equal kilobits per second: 1,250,000 bytes
     * in 1000 ms gives 8 * 1,250,000 / 1000 = 10000.
     */
    private final Runnable timeUpRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!finished)
                {
                    finished = true;
                    result.setDownloadTime(SystemClock.elapsedRealtime()
                                           - startTime);
                    result.setDownloadSize(totalBytes);
                    // time already in ms so *1000 for s e.g. (kb/s)
                    result.meanSpeed = (8 * result.getDownloadSize() / result
                        .getDownloadTime());
                    reportProgress();
                    notifyFinished();
                    if (handler != null)
                    {
                        handler.removeCallbacks(this);
                    }
                }
            }
        }
    ;

    public DownloadTest(long maxTransferTimeMs, String myUrl, int threadCount) {
        this.threadCount = threadCount;
        // Example: a request for 20000 ms becomes 15000 ms of measuring and a 16000 ms hard limit.
        this.maxTestDurationMs = Math.min(maxTransferTimeMs, 15000); // test duration capped at 15s

        maxDurationMs = maxTestDurationMs + 1000; // set a non-changing internal timeout

        serverUrl = myUrl;
        // A null or empty URL defers the server choice to start(), which picks from
        // Config's download servers.
        if (serverUrl == null || serverUrl.equals("")) {
            needsServer = true;
        }
        if (!needsServer && !serverUrl.startsWith("http://") && !serverUrl.startsWith("https://"))
        {
            serverUrl = "http://" + serverUrl;
        }
    }

    /**
     * synchronized because every worker thread adds to the same total.
     */
    private synchronized void addBytes(int bytes)
    {
        totalBytes += bytes;
    }

    /**
     * Records when the first worker is about to connect; onDataRead measures time-to-first-byte
     * from this moment.
     */
    private void markFirstByte() {
        if (!firstByteStarted.get()) {
            firstByteTime = SystemClock.elapsedRealtime();

            firstByteStarted = new AtomicBoolean(true);
        }
    }

    /**
     * Keeps the latency results whose URL is among the candidates, then narrows them to those with
     * a positive mean latency below Config's threshold for the current network type, and picks one
     * at random. If none pass, it falls back to all matched candidates. Example: latencies 40, 0
     * and 300 against a threshold of 100 leave only the 40 ms server.
     */
    private String chooseServerBelowThreshold(List<String> urlsUsedForUpload) {
        Logger.log(TAG, "chooseServerUsingMaxThreshold");
        List<String> filteredUrls = new ArrayList<String>();
        List<String> finalOutputUrls;
        List<Float> filteredLatencyList = new ArrayList<Float>();
        Logger.log(TAG, "Str is null ", result == null);
        Logger.log(TAG, "Str latencyTestResults is null ",
                 result.servers == null);
        for (TestReport.ServerLatency serverLatency : result.servers) {
            if (urlsUsedForUpload.contains(serverLatency.getUrl())) {
                Logger.log(TAG, "Adding server url ", serverLatency.getUrl());
                Logger.log(TAG, "Adding server ping ",
                         serverLatency.getMeanLatency());
                filteredUrls.add(serverLatency.getUrl());
                filteredLatencyList.add((float) (serverLatency
                    .getMeanLatency()));
            }
        }
        List<String> thresholdFilteredUrls = new ArrayList<String>();
        // filteredUrls and filteredLatencyList are filled together, so index i names the same
        // server in both.
        for (int i = 0; i < filteredUrls.size(); i++) {
            if (filteredLatencyList.get(i) > 0
                && filteredLatencyList.get(i) < Config
                .getServerSelectionLatencyThreshold(SpeedTestManager.NetworkHelper
                                                        .getNetworkType())) {
                thresholdFilteredUrls.add(filteredUrls.get(i));
                Logger.log(TAG, "adding ", i);
            }
        }
        if (thresholdFilteredUrls.size() == 0) {
            Logger.log(TAG, "no servers below val");
            finalOutputUrls = filteredUrls;
        } else {
            finalOutputUrls = thresholdFilteredUrls;
        }
        int serverCount = finalOutputUrls.size();
        return finalOutputUrls.get(random.nextInt(serverCount));
    }

    private String chooseRandomServer(List<String> list) {
        int serverCount = list.size();
        return list.get(random.nextInt(serverCount));
    }

    private String chooseServer()
    {
        // Any selection method other than the latency threshold means a uniformly random pick.
        // The candidates are the config's download servers, which the latency test also measured.
        List<String> urlsForDownload = new ArrayList<String>();
        for (Config.ServerInfo server : Config.getDownloadServers()) {
            urlsForDownload.add(server.getEndpoint());
        }
        if (Config.getServerSelectionMethod() == Config.ServerSelectionMethod.MAX_LATENCY_THRESHOLD)
        {
            return chooseServerBelowThreshold(urlsForDownload);
        }
        return chooseRandomServer(urlsForDownload);
    }

    @Override
    void start(final TestReport res) {
        // result must be assigned before chooseServer, because latency-based selection reads its
        // server list.
        result = res;
        if (needsServer)
        {
            serverUrl = chooseServer();
            Logger.log(TAG, "chosen ", serverUrl);
        }
        Logger.log(TAG, "start");

        try
        {
            url = new URL(serverUrl);
        } catch (MalformedURLException e)
        {
            Logger.logThrowable(TAG, e);
        }

        // Resets per-run state so the same instance can be started again.
        finished = false;
        firstChunkReceived = new AtomicBoolean(false);
        firstByteStarted = new AtomicBoolean(false);
        startTime = 0;
        totalBytes = 0;

        result.setDownloadThreads(threadCount);
        // Armed before any worker starts, so connection setup counts against the no-data timeout.
        scheduleTimeout();

        // One extra party for this thread: workers connect only once start() also reaches the
        // barrier, so all streams begin together.
        final CyclicBarrier barrier = new CyclicBarrier(threadCount + 1);
        for (int i = 0; i < threadCount; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        barrier.await();
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(2000);
                        // A read that stalls for one second throws, which ends only that worker.
                        urlConnection.setReadTimeout(1000);
                        // Requests an uncompressed body so the counted bytes match what was
                        // transferred.
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");

                        markFirstByte();
                        urlConnection.connect();

                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                        byte[] buf = new byte[8192];
                        // the first chunk is read and not counted
                        inputStream.read(buf);
                        int bufLength;
                        // finished is tested after each read, so a worker may complete one more
                        // read before stopping.
                        while ((bufLength = inputStream.read(buf)) != -1 && !finished) {
                            onDataRead(bufLength);
                            // Hard stop that does not depend on the looper timer; it compares the
                            // last published download time with maxDurationMs.
                            if (exceededMaxDuration()) {
                                notifyTimeUp();
                                break;
                            }
                        }
                        inputStream.close();

                        urlConnection.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Problem in DownloadFile doInBackground", e);
                    }
                }
            }).start();
        }

        try {
            // Releases the workers; an interruption or broken barrier is only logged, and start
            // carries on.
            barrier.await();
        } catch (InterruptedException e) {
            Logger.logThrowable(TAG, e, "start InterruptedException");
        } catch (BrokenBarrierException e) {
            Logger.logThrowable(TAG, e, "start BrokenBarrierException");
        }
        // Server details are recorded on a separate thread because the host lookup blocks.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.logThrowable(TAG, e, "start() new Thread");
                }
                recordServerInfo();
            }
        }).start();
    }

    private boolean exceededMaxDuration()
    {
        // Uses the time last published by onDataRead, so it becomes true only once reported
        // progress passes the limit.
        return result != null && result.getDownloadTime() > maxDurationMs;
    }

    private void notifyTimeUp()
    {
        // Hands the time-up to the main looper instead of running it on the worker that noticed
        // the limit.
        new Handler(Looper.getMainLooper()).post(timeUpRunnable);
    }

    /**
     * If no counted chunk arrives within Config.getDownloadTimeout(), this marks the test
     * finished, aborts it and cancels any pending time-up.
     */
    private void scheduleTimeout() {
        new Handler().postDelayed(new Runnable(){
          public void run() {
              if (!firstChunkReceived.get()) {
                  finished = true;
                  notifyError();
                  handler.removeCallbacks(timeUpRunnable);
              }
          }
        }, Config.getDownloadTimeout());
    }

    private void scheduleTimeUp()
    {
        // Opens the measured window: timeUpRunnable fires maxTestDurationMs after the first
        // counted chunk.
        handler.postDelayed(timeUpRunnable, maxTestDurationMs);
    }

    /**
     * Across all workers, the first call only starts the clock and is not counted; later calls add
     * bytes. Progress is published at most once per 30 ms: after a report at 100 ms, chunks at 120
     * and 140 ms publish only at 140.
     */
    private void onDataRead(int bufLength) {
        if (!finished)
        {
            long currentTime = SystemClock.elapsedRealtime();
            if (!firstChunkReceived.getAndSet(true))
            {
                long ttfbMs = currentTime - firstByteTime;
                result.setDownloadTts(ttfbMs);
                // Throughput is timed from this chunk, so connection setup and the wait for the
                // first byte do not lower the speed.
                startTime = currentTime; // reset as soon as 1st packet received
                notifyTestStarted();
                Logger.log(TAG, "Calling started");

                scheduleTimeUp();
            } else
            {
                addBytes(bufLength);
                if (!finished && currentTime > getLastProgressTime() + 30)
                {
                    setLastProgressTime(currentTime);
                    result.setDownloadTime(currentTime - startTime);
                    result.setDownloadSize(totalBytes);
                    // Called on every published progress step as well as at time-up.
                    reportProgress();
                }
            }
        }
    }

    /**
     * synchronized so workers read and write the 30 ms throttle timestamp consistently.
     */
    synchronized long getLastProgressTime() {
        return lastProgressTime;
    }

    synchronized long setLastProgressTime(long val) {
        lastProgressTime = val;
        return val;
    }

    long lastProgressTime = 0;

    /**
     * Resolves the host name to an address and a canonical name; lookup failures are logged and
     * leave those fields unset.
     */
    private void recordServerInfo()
    {
        result.setDownloadCdn(serverUrl);
        result.setDownloadStreams((int) maxTestDurationMs);
        result.setDownloadThreads(threadCount);

        try
        {
            InetAddress ipAddress = InetAddress.getByName((new URL(serverUrl)).getHost());
            result.setDownloadIp(ipAddress.getHostAddress());
            result.setDownloadHost(ipAddress.getCanonicalHostName());
        } catch (UnknownHostException e)
        {
            Logger.logError(TAG, "setIp UnknownHostException", e);
        } catch (MalformedURLException e)
        {
            Logger.logError(TAG, "setIp MalformedURLException", e);
        }
    }
}
