/*
 * Measures upload throughput by writing random bytes as a multipart POST body over several
 * parallel HTTP connections. Progress has two sources: bytes handed to the output stream, which
 * are always counted, and, when TrafficStatsCounter reports support, the system's sent-byte
 * counter, which uploadMonitor polls every 30 ms. The active source sets the start time, calls
 * notifyTestStarted and schedules the fixed-length time-up, while the other source is still
 * recorded. start resets state, arms the no-data timeout and releases writers and monitor together
 * through one barrier. timeUpRunnable then stores final times and sizes for both sources, while
 * the timeout aborts the test if the active source never began.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadTest extends SpeedTestStage
{
    /**
     * Separates parts in the multipart body and appears in the Content-Type header;
     * buildMultipartBody prefixes it with two dashes.
     */
    private final String boundary = "-----------------------******";
    private final String crlf = "\r\n";
    private final String requestTemplate =
        "POST / HTTP/1.1\n"
        + "Host: %s\n"
        + "User-Agent: netprobe\n"
        + "Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5\n"
        + "Accept-Encoding: identity\n"
        + "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*; q=0.7\n"
        + "Connection: close\n"
        + "Keep-Alive: 300\n"
        + "Content-Type: multipart/form-data;boundary=" + boundary + "\n"
        + "Content-Length: %s\n\n";

    private static final String TAG = UploadTest.class.getSimpleName();

    /**
     * Created fresh in each start() with one party per upload thread, one for start() itself, and
     * one for the monitor when it runs.
     */
    private CyclicBarrier startBarrier;

    /**
     * volatile because writer and monitor threads poll it while main-looper callbacks set it.
     */
    private volatile boolean finished = false;
    /**
     * osStarted and bufferStarted each flip once, on their source's first progress, so each start
     * time is set only once per run.
     */
    private AtomicBoolean osStarted  = new AtomicBoolean(false);

    /**
     * Increased by the monitor through addOsTraffic and read by recordOsProgress and
     * timeUpRunnable.
     */
    private long osTrafficBytes;
    private long osStartTime;

    private AtomicBoolean bufferStarted  = new AtomicBoolean(false);
    private long bufferTrafficBytes;
    private long bufferStartTime;

    private String uploadUrl = "http://speedtest-upload.example";

    /**
     * Spaces buffer progress reports at least 30 ms apart; recordOsProgress also updates it.
     */
    private long lastCheckTime = 0;
    private long maxDurationMs = 11000;
    private final long maxTestDurationMs;
    private final int threadCount;

    private AtomicBoolean firstWriteStarted  = new AtomicBoolean(false);
    private long firstWriteTime = 0;
    /**
     * null until first asked, after which the TrafficStatsCounter answer is reused.
     */
    private Boolean tsSupported = null;

    public UploadTest(long maxTransferTimeMs, String myUploadUrl, int threadCount) {
        // Example: a request for 20000 ms becomes 15000 ms of measuring and a 16000 ms hard limit.
        maxTestDurationMs = Math.min(maxTransferTimeMs, 15000);
        uploadUrl = myUploadUrl;
        maxDurationMs = maxTestDurationMs + 1000;
        this.threadCount = threadCount;

        if (!uploadUrl.startsWith("http://") && !uploadUrl.startsWith("https://")) {
            uploadUrl = "http://" + uploadUrl;
        }
    }

    private synchronized void addOsTraffic(long bytesTraversed)
    {
        osTrafficBytes += bytesTraversed;
    }

    private synchronized void addBufferTraffic(long bytesTraversed)
    {
        bufferTrafficBytes += bytesTraversed;
    }

    private void markFirstWrite() {
        // getAndSet lets only the first writer record the time that time-to-first-write is
        // measured from.
        if (!firstWriteStarted.getAndSet(true)) {
            firstWriteTime = SystemClock.elapsedRealtime();
        }
    }

    private boolean isTsSupported() {
        if (tsSupported == null) {
            tsSupported = TrafficStatsCounter.isSupported();
            Logger.log(TAG, "TS supported: " + tsSupported);
        }
        return tsSupported;
    }

    private int countThreads() {
        // Example: 4 upload threads with system counters available give 4 + 1 + 1 = 6 barrier
        // parties, the extra two being start() and uploadMonitor. This count must equal the
        // threads that actually await, or the barrier never opens.
        return threadCount + 1 + (isTsSupported() ? 1 : 0);
    }

    @Override
    void start(final TestReport res) {
        result = res;
        // Records which byte source the result relies on: the system counter when supported,
        // otherwise bytes written to the stream.
        result.setTrafficSource(isTsSupported() ?
                                TestReport.TrafficSource.OS_TRAFFIC : TestReport.TrafficSource.SENT_TO_BUFFER_OR_REC_FROM_BUFFER);

        finished = false;
        osStarted  = new AtomicBoolean(false);
        bufferStarted  = new AtomicBoolean(false);
        firstWriteStarted  = new AtomicBoolean(false);

        osStartTime = 0;
        bufferTrafficBytes = 0;
        osTrafficBytes = 0;

        // Armed before any thread starts, so connection setup counts against the timeout.
        scheduleTimeout();

        startBarrier = new CyclicBarrier(countThreads());

        for (int i = 0; i < threadCount; ++i) {
            new Thread(createUploadRunnable()).start();
        }

        // The monitor runs only when system counters are supported, matching the party count from
        // countThreads.
        if (isTsSupported()) {
            new Thread(uploadMonitor).start();
        }
        try {
            // Releases all writers and the monitor at once; failures are only logged.
            startBarrier.await();
        } catch (InterruptedException e) {
            Logger.logError(TAG, "start() InterruptedException", e);
        } catch (BrokenBarrierException e) {
            Logger.logError(TAG, "start() BrokenBarrierException", e);
        }
        // The host lookup in recordServerInfo blocks, so it runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.logError(TAG, "start() thread, InterruptedException", e);
                }
                recordServerInfo();
            }
        }).start();
    }

    private Runnable createUploadRunnable() {
        // Each runnable waits at the barrier, then sends form fields followed by an open file
        // part. It fills that part with random bytes until finished is set or the hard limit is
        // reached.
        return new Runnable() {
            public void run() {
                try {
                    startBarrier.await();
                    Map<String, String> formContents = new HashMap<String, String>();
                    // A random number gives each stream its own file name and key.
                    int randomNumber = new Random().nextInt(500000);
                    String fileName = "ul" + randomNumber + ".jpg";
                    formContents.put("Content-Type", "image/jpeg");
                    formContents.put("Filename", fileName);
                    formContents.put("key", "images/"+ randomNumber +".jpg");
                    formContents.put("x-amz-acl", "public-read");
                    formContents.put("success_action_status", "201");
                    String formBody = buildMultipartBody(formContents, fileName, "image/jpeg");

                    int bufferSize = 1024;
                    int bodyLength = formBody.length();

                    String footerBoundary = crlf + "-------------------------" + "******"
                                            + "--" + crlf;
                    // The declared length assumes a 50 MiB file, but writing stops by time, not by
                    // reaching this size.
                    int fileSizeInBytes = 50 * (1048576);
                    long totalDataSize = bodyLength + footerBoundary.length()
                                         + fileSizeInBytes;
                    URL url = new URL(uploadUrl);

                    HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();

                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setReadTimeout(1000);
                    // Streaming mode sends data as it is written rather than buffering the whole
                    // body first, so write progress follows the network.
                    urlConnection.setChunkedStreamingMode(1024);

                    urlConnection.setRequestMethod("POST");
                    // A request body needs doOutput; the JDK's HttpURLConnection refuses to write without it.
                    urlConnection.setDoOutput(true);
                    urlConnection
                        .setRequestProperty(
                            "Accept",
                            "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.setRequestProperty("Accept-Charset",
                                                     "ISO-8859-1,utf-8;q=0.7,*; q=0.7");
                    urlConnection.setRequestProperty("Connection", "close");
                    urlConnection.setRequestProperty("Keep-Alive", "300");
                    urlConnection
                        .setRequestProperty("Content-Type",
                                            "multipart/form-data" + ";boundary=" + boundary);
                    urlConnection.setRequestProperty("Content-Length", ""
                                                                       + totalDataSize);

                    // Marked just before getOutputStream, which opens the connection.
                    markFirstWrite();
                    DataOutputStream outputStream = new DataOutputStream(
                        urlConnection.getOutputStream());
                    outputStream.write(formBody.getBytes());

                    int capacity;
                    // With system counters the write size does not affect measurement, so a fixed
                    // 1 MiB buffer is used; otherwise writes start at 1 KiB and grow.
                    if (isTsSupported())
                    {
                        capacity = 1048576;
                    } else
                    {
                        capacity = bufferSize;
                    }

                    byte[] buffer = new byte[capacity];
                    Random random = new Random();
                    random.nextBytes(buffer);
                    Logger.log(TAG, "Buffer created");

                    while (!finished) {
                        // Each write counts the whole buffer as sent, so a larger buffer gives
                        // fewer, coarser progress updates.
                        outputStream.write(buffer, 0, buffer.length);
                        Logger.log(TAG, "HttpURLConnection writing outputStream");

                        addBufferTraffic(buffer.length);
                        recordBufferProgress();

                        // grow the buffer as the measured speed rises
                        if (!isTsSupported())
                        {
                            // The speed thresholds only ever raise the buffer size. A speed of 600
                            // with a 1 KiB buffer jumps straight to 256 KiB, and a later speed of
                            // 800 keeps it there.
                            long speed = result.getSpeed();
                            if (speed > 10000 && capacity < 1048576)
                            {
                                capacity = 1048576;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 1000 && capacity < 524288)
                            {
                                capacity = 524288;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 500 && capacity < 262144)
                            {
                                capacity = 262144;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 250 && capacity < 131072)
                            {
                                capacity = 131072;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 125 && capacity < 65536)
                            {
                                capacity = 65536;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 50 && capacity < 32768)
                            {
                                capacity = 32768;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 10 && capacity < 16384)
                            {
                                capacity = 16384;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            } else if (speed > 1 && capacity < 8192)
                            {
                                capacity = 8192;
                                buffer = new byte[capacity];
                                random.nextBytes(buffer);
                            }
                        }

                        // Stops this writer and posts the time-up once the result's recorded time
                        // passes maxDurationMs.
                        if (exceededMaxDuration()) {
                            notifyTimeUp();
                            break;
                        }
                    }
                    outputStream.close();
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Problem in getHttpUrlConnectionUploadRunnable", e);
                }
            }
        };
    }

    private boolean exceededMaxDuration() {
        return result != null
                && (isTsSupported() ? result.getOsUploadTime() : result.getBufferUploadTime()) > maxDurationMs;
    }

    private void notifyTimeUp() {
        // Moves the time-up onto the main looper instead of running it on the writer thread.
        new Handler(Looper.getMainLooper()).post(timeUpRunnable);
    }

    /**
     * Called once, by whichever source is active, so the listener learns of the start and
     * the time-up window opens.
     */
    private void startTimers() {
        notifyTestStarted();
        scheduleTimeUp();
    }

    /**
     * The first call only sets the start time; later calls publish elapsed time and bytes taken
     * from the system counter.
     */
    private void recordOsProgress() {
        final long now = SystemClock.elapsedRealtime();
        if (!beginOsTraffic(now)) {
            lastCheckTime = SystemClock.elapsedRealtime();
            result.setOsUploadTime(now - osStartTime);
            result.setOsUploadSize(osTrafficBytes);

            // mark success on first 1ms data
            if (result.getOsUploadTime() >= 1) {
                reportProgress();
            }
        }
    }

    private boolean beginOsTraffic(final long now) {
        // The finished test stops a source that first reports after the test has ended from
        // restarting the timers.
        boolean firstTime = !osStarted.getAndSet(true) && !finished;
        if (firstTime) {

            osStartTime = now;
            Logger.log(TAG, "Start_Time ", osStartTime);

            startTimers();
        }
        return firstTime;
    }

    /**
     * Apart from the first write, reports need a gap of over 30 ms. After a check at 1000 ms, a
     * write completing at 1020 is not reported, but one at 1031 is. Writers record one at a time, so
     * none reads the start time before the first has set it.
     */
    private synchronized void recordBufferProgress() {
        final long now = SystemClock.elapsedRealtime();
        if (!beginBufferTraffic(now) && (now - lastCheckTime) > 30) {
            if(!finished){
                lastCheckTime = SystemClock.elapsedRealtime();

                result.setBufferUploadTime(now - bufferStartTime);
                result.setBufferUploadSize(bufferTrafficBytes);

                // mark success on first 1ms data
                if (result.getBufferUploadTime() >= 1 && !isTsSupported()) {
                    reportProgress();
                }
            }
        }
    }

    private boolean beginBufferTraffic(final long now) {
        boolean firstTime = !bufferStarted.getAndSet(true) && !finished;
        if (firstTime) {
            // Time from markFirstWrite to the first completed write: marked at 5000 ms and done at
            // 5120 gives 120.
            long ttfb = now - firstWriteTime;
            result.setUploadTts(ttfb);

            bufferStartTime = now;
            Logger.log(TAG, "Start_Time ", bufferStartTime);

            // When system counters are in use, recordOsProgress starts the timers instead.
            if (!isTsSupported()) {
                startTimers();
            }
        }
        return firstTime;
    }

    private boolean hasStarted() {
        // Checks only the source the result relies on, so the timeout aborts if that source never
        // began, even if the other did.
        return isTsSupported() ? osStarted.get() : bufferStarted.get();
    }

    /**
     * After Config.getUploadTimeout() ms with no progress from the active source, this marks the
     * test finished, aborts it and cancels any pending time-up.
     */
    private void scheduleTimeout() {
        new Handler().postDelayed(new Runnable(){
            public void run() {
                if (!hasStarted()) {
                    finished = true;
                    notifyError();
                    handler.removeCallbacks(timeUpRunnable);
                }
            }
        }, Config.getUploadTimeout());
    }

    private void scheduleTimeUp() {
        handler.postDelayed(timeUpRunnable, maxTestDurationMs);
    }

    /**
     * Each form field becomes its own part. The file part's headers end with a blank line and no
     * closing boundary, so the raw bytes written afterwards form the file content. HashMap
     * iteration decides the field order.
     */
    private String buildMultipartBody(Map<String, String> formContents, String fileName, String fileContentType) {
        StringBuilder result = new StringBuilder();
        for (String key : formContents.keySet()) {
            String value = formContents.get(key);
            result.append("--").append(boundary).append(crlf);
            result.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(crlf).append(crlf);
            result.append(value).append(crlf);
        }
        result.append("--").append(boundary).append(crlf);
        result.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"").append(crlf);
        result.append("Content-Type: ").append(fileContentType).append(crlf).append(crlf);
        return result.toString();
    }

    /**
     * Resolves the upload host's address and canonical name; lookup failures are logged and leave
     * those fields unset.
     */
    private void recordServerInfo() {
        result.setUploadCdn(uploadUrl);
        result.setUploadThreads(threadCount);
        result.setUploadStreams((int)maxTestDurationMs);

        try {
            InetAddress ipAddress = InetAddress.getByName((new URL(uploadUrl)).getHost());
            result.setUploadIp(ipAddress.getHostAddress());
            result.setUploadHost(ipAddress.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logThrowable(TAG, e, "setIp UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logThrowable(TAG, e, "setIp MalformedURLException");
        }
    }

    // polls the OS byte counter every 30 ms while the test runs
    private Runnable uploadMonitor = new Runnable() {

        // Waits at the same barrier as the writers, then loops until finished. Whenever more than
        // 30 ms have passed, it adds the change in TrafficStatsCounter.getSentBytes(): readings of
        // 10,000 then 74,000 add 64,000.
        public void run() {
            try {
                startBarrier.await();
                // Starting at 0 makes the first pass record at once.
                long lastCheckTime = 0;
                long lastCheckTS = TrafficStatsCounter.getSentBytes();
                while (!finished) {
                    final long now = SystemClock.elapsedRealtime();
                    if (now > lastCheckTime + 30) {
                        long currentCheckTS = TrafficStatsCounter.getSentBytes();
                        long sentBytes = currentCheckTS - lastCheckTS;
                        addOsTraffic(sentBytes);
                        lastCheckTS = currentCheckTS;
                        lastCheckTime = now;
                        recordOsProgress();
                    }
                }
            } catch (InterruptedException e) {
                Logger.logError(TAG, "uploadMonitor InterruptedException", e);
            } catch (BrokenBarrierException e) {
                Logger.logError(TAG, "uploadMonitor BrokenBarrierException", e);
            }
        }

    };

    /**
     * Bound to the constructing thread's looper, which runs the scheduled time-up.
     */
    private Handler handler = new Handler();

    /**
     * Runs once; the finished check makes any later post do nothing. It stores final elapsed times
     * and byte counts for both sources before releasing resources.
     */
    private Runnable timeUpRunnable = new Runnable()
    {

        public void run() {
            if (!finished) {
                finished = true;
                result.setOsUploadTime(SystemClock.elapsedRealtime() - osStartTime);
                result.setOsUploadSize(osTrafficBytes);
                result.setBufferUploadTime(SystemClock.elapsedRealtime() - bufferStartTime);
                result.setBufferUploadSize(bufferTrafficBytes);

                reportProgress();
                notifyFinished();
                Logger.log(TAG, "Test time up");
                if (handler != null) {
                    handler.removeCallbacks(this);
                }
            }
        }
    };
}
