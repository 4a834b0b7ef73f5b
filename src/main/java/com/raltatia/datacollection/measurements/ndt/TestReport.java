/*
 * Collects the results of one speed test (latency probes to several numbered servers and a CDN
 * server, a download phase and an upload phase) and turns them into column values for storage.
 * During the test, synchronized setters keep the latest cumulative size and time readings in
 * scalar fields and append each one to parallel history lists. Speed getters derive bits per
 * recorded time unit either from the latest totals or from a trimmed mean of per-interval ratios,
 * with trafficSource choosing OS or buffer counters for upload. getFieldValue maps each
 * SpeedTestField to a value, fillValues writes them all into ContentValues, and the static schema
 * helpers build column text from the same enum.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestReport implements Measurement, ValueProvider {

    private static final String TAG = TestReport.class.getSimpleName();
    private static boolean enabled = true;
    public float meanSpeed;
    JSONObject json;
    private String latencyIp;
    private int maxLatency;
    private int maxDownload;
    private int maxUpload;
    private String downloadIp = "";
    private String uploadIp = "";
    private String downloadHost = "";
    private String downloadCdn = "";
    private String uploadCdn = "";
    private String unusedUrl = "";
    private String uploadHost = "";
    private String unusedName = "";
    private String latencyHost = "";
    private int downloadStreams;
    private int uploadStreams;
    /**
     * Chooses which upload counters drive getSpeed and the SP_UL_SPEED, SP_UL_SPEED_TRIMMED,
     * SP_UL_FILESIZES and SP_UL_TIMES columns. It defaults to OS counters, and its monitorType is
     * stored as SP_UL_MONITOR_TYPE.
     */
    private TrafficSource trafficSource = TrafficSource.OS_TRAFFIC;
    private ArrayList<Float> downloadSamples = new ArrayList<>();
    private ArrayList<Float> latencySamples = new ArrayList<>();
    /**
     * Each phase's size list and time list hold cumulative readings paired by index. ratioSamples
     * divides entry i of one by entry i of the other, so every size reading should be matched by
     * exactly one time reading, in the same order.
     */
    protected List<Long> downloadSizes = new ArrayList<>();
    protected List<Long> downloadTimes = new ArrayList<>();
    protected List<Long> osUploadSizes = new ArrayList<>();
    protected List<Long> osUploadTimes = new ArrayList<>();
    protected List<Long> bufferUploadSizes = new ArrayList<>();
    protected List<Long> bufferUploadTimes = new ArrayList<>();
    /**
     * Latest cumulative totals, overwritten by each setter. The whole-phase speed getters divide
     * these, and a time of 0 means no reading has arrived yet.
     */
    private long downloadTime;
    private long downloadSize;
    private long osUploadTime;
    private long osUploadSize;
    private long bufferUploadTime;
    private long bufferUploadSize;
    /**
     * These stay at -1 until setDownloadTts or setUploadTts is called, and are written as
     * SP_DL_TTS and SP_UL_TTS.
     */
    private long downloadTts = -1;
    private long uploadTts = -1;
    private boolean downloadDone = false;
    private boolean uploadDone = false;
    /**
     * Set by markStale and cleared whenever a new OS or buffer upload time arrives.
     */
    private boolean stale = false;
    private SyncLock lock = new SyncLock();
    private int connectionType;
    private int networkType;

    public TestReport() {

    }
    private int downloadThreads;
    private int uploadThreads;
    /**
     * Probe servers, indexed by the digit in SP_HTTP_LAT_<n>_ column names; null until setServers
     * is called.
     */
    public List<ServerLatency> servers;
    /**
     * Source for every SP_HTTP_LAT_C_ column; those columns are null while it is unset.
     */
    private ServerLatency cdnServer;

    volatile float sampleSpeed;
    
    public TestReport(int connectionType, int networkType) {
        this.connectionType = connectionType;
        this.networkType = networkType;
    }

    public void setUploadTts(long uploadTts) {
        this.uploadTts = uploadTts;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Returns the median when pct is 50. For any other pct it returns a trimmed mean that drops
     * floor(N*pct/100) sorted samples from each end and averages the rest. An empty list gives 0.
     * Median example: sorted [1,2,3,4] gives floor 2 and (2+3)/2 = 2.5, while [1,2,3] gives
     * samples[1] = 2. Trimmed example: N=10 and pct=10 give bot=1 and top=9, so the mean of the
     * eight middle samples. The method is synchronized on the class, so calls from any instance
     * run one at a time.
     */
    public static synchronized float percentile(List<Float> list, int pct) {

        float percentile = 0;

        if (list.size() != 0) {
            //get an array of the samples
            Object[] samples = list.toArray();
            int N = samples.length;
            // Sorting the array copy leaves the caller's list order untouched; the Float elements
            // sort by their natural order.
            Arrays.sort(samples);

            if (pct == 50) {
                int floor = (int) Math.floor((float) N / 2);
                if (N % 2 == 0) {
                    float low = (Float) samples[floor - 1];
                    float hi = (Float) samples[floor];
                    percentile = (low + hi) / 2;
                } else {
                    percentile = (Float) samples[floor];
                }
            } else {
                int bot = (int) Math.floor((float) N * pct / 100);
                int top = N - bot;
                int count = 0;
                float sum = 0;
                for (int i = bot; i < top; i++) {
                    sum += (Float) samples[i];
                    count++;
                }
                percentile = sum / count;
            }

        }
        return percentile;
    }

    private static float median(List<Float> list) {
        return percentile(list, 50);
    }

    /**
     * Break the list of simple totals into sub samples if the byte counter is differential we just need the numerator and
     * denominator lists
     */
    static List<Float> ratioSamples(List<Long> numList, List<Long> denomList) {

        // Converts cumulative readings into per-interval ratios. The first entry is
        // num[0]/denom[0], skipped when denom[0] is not positive. Each later entry divides the
        // growth in num by the growth in denom since a baseline reading. The baseline moves to
        // reading i-1 only when denom grew from i-1 to i, so a stalled denom keeps the older
        // baseline. Example: sizes [100,300,600] with times [10,20,30] give [10,20,30]; sizes
        // [100,150,400] with times [10,10,20] give [10,15,25].
        List<Float> bucketList = new ArrayList<>();
        int numSize = numList.size();

        // A null entry in either list yields an empty result, as does an empty numerator list.
        if (numList.contains(null) || denomList.contains(null) || numSize == 0) {
            return bucketList;
        }

        int denomSize = denomList.size();
        // Lists of different lengths are logged, and only their shared prefix is used.
        if (numSize != denomSize) {
            Logger.log(TAG, "numSize != denomSize");
            numSize = Math.min(numSize, denomSize);

        }
        if (numSize == 0) {
            return bucketList;
        }

        // The baseline starts at zero, so until the denominator first grows, later ratios are
        // measured from the start of the test.
        long previousRawDenom = 0;
        long previousRawNum = 0;

        if (denomList.get(0) > 0) {
            bucketList.add((float) numList.get(0) / denomList.get(0));
        }
        if (numSize == 1) {
            return bucketList;
        } else {
            for (int i = 1; i < numSize; i++) {
                if (denomList.get(i) - denomList.get(i - 1) > 0) {
                    previousRawDenom = denomList.get(i - 1);
                    previousRawNum = numList.get(i - 1);
                }
                float bucketValue = (float) (numList.get(i) - previousRawNum) / (float) (denomList.get(i) - previousRawDenom);
                bucketList.add(bucketValue);
            }
        }
        return bucketList;

    }

    public void setDownloadCdn(String downloadCdn) {
        this.downloadCdn = downloadCdn;
    }

    public void setUploadCdn(String uploadCdn) {
        this.uploadCdn = uploadCdn;
    }

    /**
     * Keeps the largest networkChange value seen for each test type. The maxima start at 0 and are
     * written as the SP_LAT_UNRELIABLE, SP_DL_UNRELIABLE and SP_UL_UNRELIABLE columns.
     */
    public void recordMax(int networkChange, TestType testType) {
        switch (testType) {
            case LATENCY:
                maxLatency = Math.max(maxLatency, networkChange);
                break;
            case DOWNLOAD:
                maxDownload = Math.max(maxDownload, networkChange);
                break;
            case UPLOAD:
                maxUpload = Math.max(maxUpload, networkChange);
                break;
        }
    }

    public void setTrafficSource(TrafficSource trafficSource) {
        this.trafficSource = trafficSource;
    }

    /**
     * Average speed over the whole download from the latest cumulative totals: bytes times 8
     * divided by time, rounded. Example: 1,000,000 bytes over 2000 gives 4000. Returns -1 before
     * any nonzero time is recorded.
     */
    public long getDownloadSpeed() {
        if (downloadTime == 0) {
            return -1;
        }

        //We always work in bits so we should reflect this
        float downloadSpeedBits = (float)(downloadSize * 8)/ downloadTime;
        return Math.round(downloadSpeedBits);
    }

    public void setDownloadDone() {
        this.downloadDone = true;
    }

    public void clearDownloadDone() {
        this.downloadDone = false;
    }

    public boolean isDownloadDone() {
        return downloadDone;
    }

    public boolean isUploadDone() {
        return uploadDone;
    }

    public void setUploadDone() {
        this.uploadDone = true;
    }

    public boolean isStale() {
        return stale;
    }

    public void markStale() {
        this.stale = true;
    }

    /**
     * Trimmed mean of per-interval byte rates. ratioSamples turns the history into rates,
     * percentile at 10 drops the lowest and highest tenth (rounded down), and the result is scaled
     * by 8 to bits. With no usable intervals, percentile returns 0, so this returns 0 rather than
     * -1.
     */
    public long getDownloadSpeedTrimmed() {
        List<Float> dl_ratios = ratioSamples(downloadSizes, downloadTimes);
        Float trimmedMeanRatio = percentile(dl_ratios, 10);
        float v = trimmedMeanRatio * 8;
        return Math.round(v);

    }

    /**
     * The same trimmed computation, run over the OS upload history.
     */
    public long getOsUploadSpeedTrimmed() {
        List<Float> ul_ratios = ratioSamples(osUploadSizes, osUploadTimes);
        Float trimmedMeanRatio = percentile(ul_ratios, 10);
        float v = trimmedMeanRatio * 8;
        return Math.round(v);
    }

    /**
     * The same trimmed computation, run over the buffer upload history.
     */
    public long getBufferUploadSpeedTrimmed() {
        List<Float> ul_ratios = ratioSamples(bufferUploadSizes, bufferUploadTimes);
        Float trimmedMeanRatio = percentile(ul_ratios, 10);
        float v = trimmedMeanRatio * 8;
        return Math.round(v);
    }

    /**
     * Whole-upload average from OS counters; returns -1 until a nonzero OS upload time is set.
     */
    public long getOsUploadSpeed() {
        if (osUploadTime == 0) {
            return -1;
        }
        //We always value bits with speed so we should reflect this.
        float uploadSpeedBits = (float) (osUploadSize * 8L) / (float) osUploadTime;
        return Math.round(uploadSpeedBits);
    }

    /**
     * Whole-upload average from buffer counters; returns -1 until a nonzero buffer upload time is
     * set.
     */
    public long getBufferUploadSpeed() {
        if (bufferUploadTime == 0) {
            return -1;
        }

        //We always work in bits so we should reflect this
        float uploadSpeedBits = (float) (bufferUploadSize * 8L) / (float) bufferUploadTime;
        return Math.round(uploadSpeedBits);
    }

    /**
     * Picks the upload estimator that matches trafficSource; both return -1 while there is not yet
     * enough data.
     */
    public long getSpeed() {
        if (trafficSource == TrafficSource.OS_TRAFFIC) {
            return osSpeedEstimate();
        } else {
            return bufferSpeedEstimate();
        }
    }

    /**
     * Answers only when the latest buffer upload time is above 50 and at least four buffer size
     * readings exist. Ten or more readings use the trimmed mean of intervals. Four to nine use 8 *
     * latest size / latest time in long division, so fractions are dropped. Example: 5 readings,
     * 50,000 bytes and time 100 give 4000.
     */
    private long bufferSpeedEstimate() {
        long msAmount = 50;
        if (bufferUploadTime > msAmount) {
            if (bufferUploadSizes.size() >= 10) {
                return getBufferUploadSpeedTrimmed();
            } else if (bufferUploadSizes.size() > 3) {
                return 8 * bufferUploadSize / getBufferUploadTime();
            } else {
                return -1;
            }
        } else {
            //If the interval is too short we won't get a reading.
            return -1;
        }
    }

    /**
     * Same rules over the OS counters: time above 50, at least four readings, and the trimmed mean
     * from ten readings up.
     */
    private long osSpeedEstimate() {
        long msAmount = 50;
        if (osUploadTime > msAmount) {
            if (osUploadSizes.size() >= 10) {
                return getOsUploadSpeedTrimmed();
            } else if (osUploadSizes.size() > 3) {
                return 8 * getOsUploadSize() / getOsUploadTime();
            } else {
                return -1;
            }
        } else {
            //If the interval is too short we won't get a reading.
            return -1;
        }
    }

    /**
     * The size and time setters are synchronized on this report, so each scalar and its history
     * list change together; each call appends one reading.
     */
    public synchronized void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
        downloadSizes.add(downloadSize);
    }

    /**
     * Each call also clears uploadDone.
     */
    public synchronized void setDownloadTime(long downloadTime) {
        this.uploadDone = false;
        this.downloadTime = downloadTime;
        this.downloadTimes.add(downloadTime);
    }

    public void setLatencyHost(String latencyHost) {
        this.latencyHost = latencyHost;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public long getOsUploadTime() {
        return osUploadTime;
    }

    public long getBufferUploadTime() {
        return bufferUploadTime;
    }

    /**
     * Mean latency across servers, weighted by how many positive samples each server has. The
     * weight round(success rate × sample count) equals that positive-sample count, and each server
     * adds weight × its mean positive latency. Example: server A with mean 20 and 4 of 5 positive
     * adds 80 at weight 4; server B with mean 40 and 2 positive adds 80 at weight 2; 160/6 rounds
     * to 27. Returns -1 when there is no server list or no positive sample.
     */
    public long getWeightedLatency() {
        // this is the mean average for the weighted latency
        int success = 0;
        int total = 0;
        if (servers == null) {
            return -1;
        }
        for (ServerLatency server : servers) {
            float latency = averagePositive(server.latencies);
            if (latency > 0) {
                float count = server.latencies.size();
                int sc = Math.round(server.getSuccessRate() * count);
                success += sc * latency;
                total += sc;
            }
        }

        if (total == 0) {
            return -1;
        } else {
            return Math.round((float) success / total);
        }
    }

    /**
     * Smallest non-null value above zero, or -1 when there is none.
     */
    private float minPositive(Float[] floats) {

        float min = Float.MAX_VALUE;

        for (Float f : floats) {

            if (f != null && f < min && f > 0) {
                min = f;
            }
        }

        if (min == Float.MAX_VALUE) {
            min = -1;
        }

        return min;
    }

    /**
     * Takes each server's median over all its samples, then returns the smallest positive median,
     * rounded. A server with no samples has median 0, which minPositive ignores. Returns -1 when
     * there are no servers or no positive median.
     */
    public int getBestServerMedian() {
        int median;
        Float[] medians;

        if (servers == null || servers.size() == 0) {
            return -1;
        } else {
            medians = new Float[servers.size()];
            for (int i = 0; i < servers.size(); i++) {
                float med = TestReport.median(servers.get(i).latencies);
                medians[i] = med;
            }
            median = Math.round(minPositive(medians));
        }

        return median;
    }

    /**
     * Mean of the samples above zero; non-positive samples are skipped, and -1 comes back when
     * none are positive.
     */
    public static float averagePositive(List<Float> list) {
        float mean;
        long total = 0;
        long count = 0;
        float sample;
        for (Float aFloat : list) {
            sample = aFloat;
            if (sample > 0) {
                count++;
                total += sample;
            }
        }
        if (count == 0) {
            mean = -1;
        } else {
            mean = (float) total / count;
        }
        return mean;
    }

    /**
     * Median rounded to a whole number but returned as a float; -1 for a null or empty list.
     */
    public static float medianRounded(List<Float> list) {

        if (list == null || list.size() == 0) {
            return -1;
        } else {
            return Math.round(median(list));
        }

    }

    /**
     * A new upload time also clears stale, in both the OS and buffer setters.
     */
    public synchronized void setOsUploadTime(long uploadTime) {
        this.osUploadTime = uploadTime;
        this.osUploadTimes.add(uploadTime);
        this.stale = false;
    }

    public synchronized void setOsUploadSize(long uploadSize) {
        this.osUploadSize = uploadSize;
        this.osUploadSizes.add(uploadSize);
    }

    public synchronized void setBufferUploadTime(long uploadTime) {
        this.bufferUploadTime = uploadTime;
        this.bufferUploadTimes.add(uploadTime);
        this.stale = false;
    }

    public synchronized void setBufferUploadSize(long uploadSize) {
        this.bufferUploadSize = uploadSize;
        this.bufferUploadSizes.add(uploadSize);
    }

    public void setLatencyIp(String latencyIp) {
        this.latencyIp = latencyIp;
    }

    public void setDownloadIp(String downloadIp) {
        this.downloadIp = downloadIp;
    }

    public void setUploadIp(String uploadIp) {
        this.uploadIp = uploadIp;
    }

    public void setDownloadHost(String downloadHost) {
        this.downloadHost = downloadHost;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public void setDownloadStreams(int downloadStreams) {
        this.downloadStreams = downloadStreams;
    }

    public void setUploadStreams(int uploadStreams) {
        this.uploadStreams = uploadStreams;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    private long getOsUploadSize() {
        return osUploadSize;
    }

    /**
     * Stores the difference as a float sample in latencySamples.
     */
    public void addSample(long diff) {
        latencySamples.add((float) diff);
    }

    /**
     * Maps a handful of exact URL or host strings to short provider labels. Anything else,
     * including the empty default of the cdn fields, gives "unknown". The argument must be
     * non-null because equals is called on it.
     */
    public static String getCdnName(String s) {
        if (s.equals("http://osmspeedtest_upload.s3.amazonaws.com")) {
            return "S3";
        } else if (s.equals("http://dujavh6z7vcr6.cloudfront.net")) {
            return "cloudfront";
        } else if (s.equals("http://google.com")) {
            return "google";
        } else if (s.equals("https://facebook.com")) {
            return "fb";
        } else if ((s.equals("https://www.facebook.com"))) {
            return "fb";
        } else if ((s.equals("www.youtube.com"))) {
            return "youtube";
        } else if (s.equals("http://opensignalspeedtest.mdc.akamaized.net/data.zip")) {
            return "akamai";
        } else if (s.equals("http://storage.googleapis.com/osspeedtest/data.zip")) {
            return "ggc";
        } else if (s.equals("http://d11qof99tjkti7.cloudfront.net/data.zip")) {
            return "cloudfront";
        } else if (s.equals("http://cdn2.nullmind.com/100mb.bin")) {
            return "akamai";
        }
        return "unknown";
    }

    /**
     * Share of samples above zero, from 0 to 1: 3 positive of 4 gives 0.75. Returns -1 for a null
     * or empty list.
     */
    public static float fractionPositive(List<Float> list) {
        float fraction = -1;
        if (list != null && list.size() != 0) {
            fraction = 0;
            for (Float aFloat : list) {
                fraction = (aFloat > 0) ? ++fraction : fraction;
            }
            fraction = fraction / list.size();
        }
        return fraction;
    }

    /**
     * Largest sample, or -1 for a null or empty list.
     */
    public static float maxValue(List<Float> list) {
        if (list == null || list.size() == 0) {
            return -1;
        }
        return Collections.max(list);
    }

    /**
     * Smallest sample that is zero or above. Returns -1 for a null or empty list, and
     * Float.MAX_VALUE when the list holds only negative samples.
     */
    public static float minNonNegative(List<Float> list) {
        float min;
        if (list == null || list.size() == 0) {
            min = -1;
        } else {
            min = Float.MAX_VALUE;
            for (Float aFloat : list) {
                float sample = aFloat;
                if ((sample >= 0) && (sample < min)) {
                    min = sample;
                }
            }
        }
        return min;
    }

    public void setDownloadThreads(int downloadThreads) {
        this.downloadThreads = downloadThreads;
    }

    public void setUploadThreads(int uploadThreads) {
        this.uploadThreads = uploadThreads;
    }

    public void setCdnServer(ServerLatency cdnServer) {
        this.cdnServer = cdnServer;
    }

    public void setServers(List<ServerLatency> servers) {
        this.servers = servers;
    }

    /**
     * Selects which maximum recordMax updates.
     */
    enum TestType {LATENCY, DOWNLOAD, UPLOAD}

    /**
     * monitorType is the number written to SP_UL_MONITOR_TYPE: 0 for buffer counting, 1 for OS
     * counting.
     */
    enum TrafficSource {
        SENT_TO_BUFFER_OR_REC_FROM_BUFFER(0),
        OS_TRAFFIC(1);

        int monitorType;

        TrafficSource(int monitorType) {
            this.monitorType = monitorType;
        }
    }

    private class SyncLock {
    }

    public void setDownloadTts(long tts) {
        downloadTts = tts;
    }

    /**
     * Passes every SpeedTestField, with its version and value class, to ContentValuesUtil to build
     * the statements for the given table between the two versions.
     */
    public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        FieldKey[] fieldKeys = SpeedTestField.values();
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, fieldKeys, columnSpec);
    }

    /**
     * Builds column definitions for all SpeedTestField entries through ContentValuesUtil.
     */
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(SpeedTestField.values(), columnSpec);
    }

    /**
     * Finds the first single digit wrapped in underscores and returns it as the server index, so
     * "SP_HTTP_LAT_3_MEAN" gives 3. Names without such a digit, such as the CDN keys with _C_,
     * give null. Only one digit is matched, so indexes stop at 9.
     */
    static Integer parseServerIndex(String name) {
        Pattern pattern = Pattern.compile("_[0-9]_");
        Matcher matcher = pattern.matcher(name);
        Integer index = null;
        if (matcher.find()) {
            String idx = matcher.group(0);
            idx = idx.replace("_", "");
            index = Integer.parseInt(idx);
        }
        return index;
    }

    /**
     * Holds one probe server's identity and every latency sample taken against it. The statistic
     * getters recompute from latencies on each call, so they reflect all samples added so far.
     */
    public static class ServerLatency {
        private String name;
        private String url;
        private String ip;
        private String host;
        /**
         * CopyOnWriteArrayList iterates over a snapshot, so samples can be added while statistics
         * or the JSON copy are being computed.
         */
        private List<Float> latencies = new CopyOnWriteArrayList<>();

        public float getMeanLatency() {
            return averagePositive(latencies);
        }

        public float getMedianLatency() {
            return medianRounded(latencies);
        }

        /**
         * Share of positive samples; getWeightedLatency multiplies it by the sample count to get
         * the server's weight.
         */
        private float getSuccessRate() {
            return fractionPositive(latencies);
        }

        private int getMaxLatency() {
            return Math.round(maxValue(latencies));
        }

        /**
         * A list holding only negative samples yields Float.MAX_VALUE, which Math.round clamps to
         * Integer.MAX_VALUE.
         */
        private int getMinLatency() {
            return Math.round(minNonNegative(latencies));
        }

        private int getLatencyCount() {
            return latencies.size();
        }

        private String getLatencyJson() {
            return toJsonArray(latencies);
        }

        public void addLatency(float latency) {
            latencies.add(latency);
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Each constant names one stored column and carries a version number and the class of its
     * value, which the schema helpers use. The SP_HTTP_LAT_ groups repeat the same eleven
     * statistics for servers 0 to 4 and for the CDN server marked C. getFieldValue reads the index
     * and the statistic back out of the constant's name.
     */
    public enum SpeedTestField implements FieldKey {
        SP_HTTP_LAT_0_NAME(3001000, String.class),
        SP_HTTP_LAT_0_URL(3001000, String.class),
        SP_HTTP_LAT_0_MEAN(3001000, Float.class),
        SP_HTTP_LAT_0_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_0_SUCC(3001000, Float.class),
        SP_HTTP_LAT_0_MAX(3001000, Integer.class),
        SP_HTTP_LAT_0_MIN(3001000, Integer.class),
        SP_HTTP_LAT_0_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_0_NR(3001000, Integer.class),
        SP_HTTP_LAT_0_IP(3001000, String.class),
        SP_HTTP_LAT_0_HOST(3001000, String.class),
        SP_HTTP_LAT_1_NAME(3001000, String.class),
        SP_HTTP_LAT_1_URL(3001000, String.class),
        SP_HTTP_LAT_1_MEAN(3001000, Float.class),
        SP_HTTP_LAT_1_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_1_SUCC(3001000, Float.class),
        SP_HTTP_LAT_1_MAX(3001000, Integer.class),
        SP_HTTP_LAT_1_MIN(3001000, Integer.class),
        SP_HTTP_LAT_1_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_1_NR(3001000, Integer.class),
        SP_HTTP_LAT_1_IP(3001000, String.class),
        SP_HTTP_LAT_1_HOST(3001000, String.class),
        SP_HTTP_LAT_2_NAME(3001000, String.class),
        SP_HTTP_LAT_2_URL(3001000, String.class),
        SP_HTTP_LAT_2_MEAN(3001000, Float.class),
        SP_HTTP_LAT_2_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_2_SUCC(3001000, Float.class),
        SP_HTTP_LAT_2_MAX(3001000, Integer.class),
        SP_HTTP_LAT_2_MIN(3001000, Integer.class),
        SP_HTTP_LAT_2_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_2_NR(3001000, Integer.class),
        SP_HTTP_LAT_2_IP(3001000, String.class),
        SP_HTTP_LAT_2_HOST(3001000, String.class),
        SP_HTTP_LAT_3_NAME(3001000, String.class),
        SP_HTTP_LAT_3_URL(3001000, String.class),
        SP_HTTP_LAT_3_MEAN(3001000, Float.class),
        SP_HTTP_LAT_3_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_3_SUCC(3001000, Float.class),
        SP_HTTP_LAT_3_MAX(3001000, Integer.class),
        SP_HTTP_LAT_3_MIN(3001000, Integer.class),
        SP_HTTP_LAT_3_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_3_NR(3001000, Integer.class),
        SP_HTTP_LAT_3_IP(3001000, String.class),
        SP_HTTP_LAT_3_HOST(3001000, String.class),
        SP_HTTP_LAT_4_NAME(3001000, String.class),
        SP_HTTP_LAT_4_URL(3001000, String.class),
        SP_HTTP_LAT_4_MEAN(3001000, Float.class),
        SP_HTTP_LAT_4_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_4_SUCC(3001000, Float.class),
        SP_HTTP_LAT_4_MAX(3001000, Integer.class),
        SP_HTTP_LAT_4_MIN(3001000, Integer.class),
        SP_HTTP_LAT_4_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_4_NR(3001000, Integer.class),
        SP_HTTP_LAT_4_IP(3001000, String.class),
        SP_HTTP_LAT_4_HOST(3001000, String.class),
        SP_HTTP_LAT_C_NAME(3001000, String.class),
        SP_HTTP_LAT_C_URL(3001000, String.class),
        SP_HTTP_LAT_C_MEAN(3001000, Float.class),
        SP_HTTP_LAT_C_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_C_SUCC(3001000, Float.class),
        SP_HTTP_LAT_C_MAX(3001000, Integer.class),
        SP_HTTP_LAT_C_MIN(3001000, Integer.class),
        SP_HTTP_LAT_C_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_C_NR(3001000, Integer.class),
        SP_HTTP_LAT_C_IP(3001000, String.class),
        SP_HTTP_LAT_C_HOST(3001000, String.class),
        SP_LAT_UNRELIABLE(3002000, Integer.class),
        SP_DL_TTS(3002000, Integer.class),
        SP_DL_SPEED(3000000, Double.class),
        SP_DL_SPEED_TRIMMED(3000000, Double.class),
        SP_DL_SIZE(3000000, Integer.class),
        SP_DL_TIME(3000000, Integer.class),
        SP_DL_FILESIZES(3001000, JSONArray.class),
        SP_DL_TIMES(3001000, JSONArray.class),
        SP_DL_THREADS(3000000, String.class),
        SP_DL_IP(3000000, String.class),
        SP_DL_HOST(3000000, String.class),
        SP_CDN(3000000, String.class),
        SP_DL_UNRELIABLE(3002000, Integer.class),
        SP_UL_TTS(3002000, Integer.class),
        SP_UL_SPEED(3000000, Double.class),
        SP_UL_SPEED_TRIMMED(3000000, Double.class),
        SP_UL_SPEED_BUFF(3018000, Double.class),
        SP_UL_SPEED_TRIMMED_BUFF(3018000, Double.class),
        SP_UL_SIZE(3000000, Integer.class),
        SP_UL_TIME(3000000, Integer.class),
        SP_UL_FILESIZES(3001000, JSONArray.class),
        SP_UL_TIMES(3001000, JSONArray.class),
        SP_UL_THREADS(3000000, String.class),
        SP_UL_IP(3000000, String.class),
        SP_UL_HOST(3000000, String.class),
        SP_UL_CDN(3010000, String.class),
        SP_UL_UNRELIABLE(3002000, Integer.class),
        SP_UL_MONITOR_TYPE(3017000, Integer.class);

        final Class valueClass;
        final int version;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }

        SpeedTestField(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }

    /**
     * Resolves one field to its value. Keys starting with SP_HTTP_LAT_ go to the server found by
     * findServer and are dispatched on the ending of their name; a missing server yields null. All
     * other keys are cast to SpeedTestField, so fieldKey must be one, and keys with no case in the
     * switch leave null.
     */
    protected Object getFieldValue(FieldKey fieldKey) {
        Object val = null;

        String keyName = fieldKey.toString();

        if (keyName.startsWith("SP_HTTP_LAT_")) {
                ServerLatency thisServer = findServer(keyName);
                if (thisServer == null) {
                    return val;
                }
                // The suffix tests use endsWith in this order, so a new statistic name must not
                // end with an existing suffix such as MIN, IP or NR.
                if (keyName.endsWith("NAME")) {
                    return thisServer.getName();
                } else if (keyName.endsWith("URL")) {
                    return thisServer.getUrl();
                } else if (keyName.endsWith("MEAN")) {
                    return thisServer.getMeanLatency();
                } else if (keyName.endsWith("MEDIAN")) {
                    return thisServer.getMedianLatency();
                } else if (keyName.endsWith("SUCC")) {
                    return thisServer.getSuccessRate();
                } else if (keyName.endsWith("MAX")) {
                    return thisServer.getMaxLatency();
                } else if (keyName.endsWith("MIN")) {
                    return thisServer.getMinLatency();
                } else if (keyName.endsWith("FULL")) {
                    return thisServer.getLatencyJson();
                } else if (keyName.endsWith("NR")) {
                    return thisServer.getLatencyCount();
                } else if (keyName.endsWith("IP")) {
                    return thisServer.getIp();
                } else if (keyName.endsWith("HOST")) {
                    return thisServer.getHost();
                }

        }
        SpeedTestField speedTestField = ((SpeedTestField) fieldKey);
        switch (speedTestField) {
            case SP_LAT_UNRELIABLE:
                val = maxLatency;
                break;

            case SP_DL_TTS:
                val = downloadTts;
                break;
            case SP_DL_SPEED:
                val = getDownloadSpeed();
                break;
            case SP_DL_SPEED_TRIMMED:
                val = getDownloadSpeedTrimmed();
                break;
            case SP_DL_SIZE:
                val = downloadSize;
                break;
            case SP_DL_TIME:
                // Latest download time from the history; null when nothing was recorded.
                if (downloadTimes != null && downloadTimes.size() != 0) {
                    val = downloadTimes.get(downloadTimes.size() - 1);
                }
                break;
            case SP_DL_FILESIZES:
                val = toJsonArray(downloadSizes);
                break;
            case SP_DL_TIMES:
                val = toJsonArray(downloadTimes);
                break;
            case SP_CDN:
                val = getCdnName(downloadCdn);
                break;
            case SP_DL_IP:
                val = downloadIp;
                break;
            case SP_DL_HOST:
                val = downloadHost;
                break;
            case SP_DL_THREADS:
                val = downloadThreads;
                break;
            case SP_DL_UNRELIABLE:
                val = maxDownload;
                break;

            case SP_UL_TTS:
                val = uploadTts;
                break;
            case SP_UL_SPEED:
                // OS upload speeds are reported only in OS mode and are -1 otherwise, while the
                // buffer speeds below are reported in either mode.
                val = (trafficSource == TrafficSource.OS_TRAFFIC) ? getOsUploadSpeed() : -1;
                break;
            case SP_UL_SPEED_TRIMMED:
                val = (trafficSource == TrafficSource.OS_TRAFFIC) ? getOsUploadSpeedTrimmed() : -1;
                break;
            case SP_UL_SPEED_BUFF:
                val = getBufferUploadSpeed();
                break;
            case SP_UL_SPEED_TRIMMED_BUFF:
                val = getBufferUploadSpeedTrimmed();
                break;
            // Size and time always come from the OS upload counters, while the file size and time
            // arrays below follow trafficSource.
            case SP_UL_SIZE:
                val = osUploadSize;
                break;
            case SP_UL_TIME:
                if (osUploadTimes != null && osUploadTimes.size() != 0) {
                    val = osUploadTimes.get(osUploadTimes.size() - 1);
                }
                break;
            case SP_UL_FILESIZES:
                val = toJsonArray((trafficSource == TrafficSource.OS_TRAFFIC) ? osUploadSizes : bufferUploadSizes);
                break;
            case SP_UL_TIMES:
                val = toJsonArray((trafficSource == TrafficSource.OS_TRAFFIC) ? osUploadTimes : bufferUploadTimes);
                break;
            case SP_UL_IP:
                val = uploadIp;
                break;
            case SP_UL_HOST:
                val = uploadHost;
                break;
            case SP_UL_THREADS:
                val = uploadThreads;
                break;
            case SP_UL_CDN:
                val = getCdnName(uploadCdn);
                break;
            case SP_UL_UNRELIABLE:
                val = maxUpload;
                break;
            case SP_UL_MONITOR_TYPE:
                val = trafficSource.monitorType;
                break;
        }
        return val;
    }

    /**
     * Returns the list as JSON text. If the list changes during the copy and a
     * ConcurrentModificationException is thrown, the failure is logged and an empty string is
     * returned.
     */
    private static String toJsonArray(List list) {
        String result = "";
        try {
            result = new JSONArray(list).toString();
        } catch (ConcurrentModificationException e) {
            Logger.log(TAG, "Something has gone wrong with concurrency upstream");
        }
        return result;
    }


    /**
     * Writes every SpeedTestField under its own name, each value computed through getFieldValue.
     */
    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (FieldKey fieldKey : SpeedTestField.values()) {
            ContentValuesUtil.putValue(contentValues, fieldKey.getName(),
                    getFieldValue(fieldKey));
        }
        return contentValues;
    }

    /**
     * Works like fillValues but appends the suffix to each column name, so the same fields can be
     * stored under distinct column names.
     */
    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, MeasurementType.ColumnSuffix columnSuffix) {
        for (FieldKey fieldKey : SpeedTestField.values()) {
            ContentValuesUtil.putValue(contentValues, fieldKey.getName() + columnSuffix.getSuffix(),
                    getFieldValue(fieldKey));
        }
        return contentValues;
    }

    /**
     * Attempts to find the server based on the number in the parameter string. Will return a CDN server if the string contains _C_
     * @param name Name of the server you're looking for
     * @return The server if found, otherwise null.
     */
    private ServerLatency findServer(String name) {
        ServerLatency thisServer = null;
        // check if this is the CDN server
        if (name.contains("_C_")) {
            thisServer = this.cdnServer;
        } else {
            // this is a normal probe server
            Integer idx = parseServerIndex(name);
            // The index must fall inside the server list. The CDN branch can also return null when
            // no CDN server has been set.
            if ((idx != null) && (servers != null) && (servers.size() > idx)) {
                thisServer = servers.get(idx);
            }
        }
        return thisServer;
    }

    /**
     * This measurement always reports the EMPTY schedule type.
     */
    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

}
