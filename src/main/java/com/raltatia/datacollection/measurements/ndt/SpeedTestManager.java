/*
 * Runs a speed test as a fixed chain of a latency test, a download test and an upload test, all
 * held as SpeedTestStage objects that report back through the TestListener callbacks. startTest
 * queues the three tests, builds one TestReport that all of them share and starts the first
 * one. Each onTestComplete moves the TestStatus state machine on and starts the next queued test;
 * when the queue is empty the completion listeners are told. Status changes go to a
 * TestEventListener, and at each stage boundary updateNetworkType uses NetworkHelper's cached
 * system services to record whether the connection changed. Cancellation is a single static flag
 * shared by every instance.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.NetworkTypes;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedTestManager implements SpeedTestStage.TestListener, MeasurementTask {
    private static Context context;
    private static final String logTag = SpeedTestManager.class.getSimpleName();

    /**
     * Static, so cancel() stops every manager at once; startTest sets it back to false.
     */
    private static boolean cancelled;

    /**
     * Stages in run order; next() depends on this declaration order, so reordering or inserting
     * constants changes how every callback moves the state.
     */
    public enum TestStatus {
        NOT_STARTED,
        PRE_TEST_RUNNING,
        PING_RUNNING,
        DL_PREPARING,
        DL_STARTED,
        DL_RUNNING,
        UL_PREPARING,
        UL_STARTED,
        UL_RUNNING,
        JUST_COMPLETED,
        ALREADY_COMPLETED;

        private static TestStatus[] allValues = values();
        /**
         * Enum constants are singletons, so this flag is shared by all managers, and clearFlags()
         * in one startTest wipes the flags seen by any other run.
         */
        boolean flagged = false;

        TestStatus next() {
            // Clamps at the last constant: JUST_COMPLETED.next() is ALREADY_COMPLETED, and
            // ALREADY_COMPLETED.next() is ALREADY_COMPLETED again.
            return allValues[Math.min(ordinal() + 1, allValues.length - 1)];
        }

        public void markFlagged() {
            flagged = true;
        }

        public static void clearFlags() {
            for (TestStatus testStatus : allValues) {
                testStatus.flagged = false;
            }
        }

        public boolean isFlagged() {
            return flagged;
        }
    }

    /**
     * Volatile because onTestEvent reads it without taking the lock that the other callbacks hold.
     */
    private volatile TestStatus state = TestStatus.NOT_STARTED;

    static {
        cancelled = false;
        // Taken once when the class loads, so AppContext.context must already be set by then.
        context = AppContext.context;
    }

    /**
     * One object shared by every queued test and returned by getResult; each startTest replaces
     * it.
     */
    private TestReport result;

    private static String downloadUrl = "http://storage.googleapis.com/example-bucket/data.zip";
    /**
     * A value of 1 swaps in NdtTest for that direction; any other value uses the standard
     * DownloadTest or UploadTest.
     */
    private static int downloadOverride = 0;
    private static int uploadOverride = 0;

    /**
     * These Config values are read once at class load, so later Config changes don't reach new
     * runs.
     */
    private static int defaultDownloadDuration = Config.getDownloadDurationFg();

    private static int speedsDownloadDuration = Config.getDownloadDurationBg();

    private static int defaultUploadDuration = Config.getUploadDurationFg();

    private static int speedsUploadDuration = Config.getUploadDurationBg();

    private static int downloadThreads = Config.getDownloadThreads();

    private static int uploadThreads = Config.getUploadThreads();

    public static final String[] downloadUrls = new String[]{"http://storage.googleapis.com/example-bucket/data.zip", "http://cdn-one.example/data.zip", "http://cdn-two.example/data.zip"};

    private TestEventListener listener = new TestEventListener() {

        @Override
        public void onStatusChanged(TestReport result, TestStatus currentStatus) {

        }
    };

    /**
     * Pending tests in run order; the front entry is removed and started each time the previous
     * test finishes.
     */
    private ArrayList<SpeedTestStage> tests = new ArrayList<SpeedTestStage>();

    /**
     * Copy-on-write list: notification iterates a snapshot, so a listener added during
     * notifyCompletionListeners is not called in that pass.
     */
    private List<CompletionListener> completionListeners = new CopyOnWriteArrayList<CompletionListener>();

    public static class NetworkHelper {
        private static TelephonyManager telephonyManager;
        private static ConnectivityManager connectivityManager;

        /**
         * The managers are looked up only on the first call; every later call reuses the cached
         * static instances.
         */
        private static void init() {
            telephonyManager = getTelephonyManager();
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }

        static int getNetworkType() {
            init();
            return SpeedTestManager.NetworkHelper.telephonyManager.getNetworkType();
        }

        static int getActiveNetworkType() {
            init();
            NetworkInfo activeNetworkInfo = SpeedTestManager.NetworkHelper.connectivityManager.getActiveNetworkInfo();
            // Returns -1 when there is no active network, which never matches a real type in
            // updateNetworkType.
            return null != activeNetworkInfo ? activeNetworkInfo.getType() : -1;
        }

        private static TelephonyManager getTelephonyManager() {
            if (telephonyManager != null) {
                return telephonyManager;
            }

            // From API 24 the manager is bound to the default data subscription, so getNetworkType
            // reports the SIM that carries the data traffic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                telephonyManager = createSubscriptionTelephonyManager();
            } else {
                telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            return telephonyManager;
        }

        @TargetApi(Build.VERSION_CODES.N)
        private static TelephonyManager createSubscriptionTelephonyManager() {
            TelephonyManager nonSpecificTelephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
            int defDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            return nonSpecificTelephonyManager.createForSubscriptionId(defDataSubscriptionId);
        }
    }

    public SpeedTestManager() {
        // the default TestEventListener is just a stub
    }

    public SpeedTestManager(TestEventListener listener) {
        // A null listener keeps the stub, so listener is never null when callbacks call it.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public TestReport startTest(MeasurementContext measurementContext) {
        cancelled = false;
        TestStatus oldStatus = state;

        TestStatus.clearFlags();
        state = TestStatus.NOT_STARTED;
        tests.clear();

        // The "speeds" context takes the background durations from Config; every other context
        // takes the foreground ones.
        boolean using_speeds_param = measurementContext.getName().equals("speeds");
        int downloadDuration = using_speeds_param ? speedsDownloadDuration : defaultDownloadDuration;
        int uploadDuration = using_speeds_param ? speedsUploadDuration : defaultUploadDuration;

        // The latency test is queued first, so it is always the first test removed and started
        // below.
        final LatencyTest latencyTest = new LatencyTest(Config.getLatencyServers(), Config.getPingMaxDuration(), Config.getNumPings());
        latencyTest.setListener(this);
        tests.add(latencyTest);

        if (downloadOverride == 1) {
            NdtTest ndtDownload = new NdtTest(4);
            ndtDownload.setListener(this);
            tests.add(ndtDownload);

        } else {
            final DownloadTest download = new DownloadTest(downloadDuration, null, downloadThreads);
            download.setListener(this);
            tests.add(download);
        }

        if (uploadOverride == 1) {
            NdtTest ndtUpload = new NdtTest(2);
            ndtUpload.setListener(this);
            tests.add(ndtUpload);

        } else {
            final UploadTest upload = new UploadTest(uploadDuration, Config.getUploadServerEndpoint(), uploadThreads);
            upload.setListener(this);
            tests.add(upload);
        }

        // The network types read here are the baseline that updateNetworkType later compares
        // against.
        result = new TestReport(NetworkHelper.getActiveNetworkType(), NetworkHelper.getNetworkType());
        tests.remove(0).start(result);

        // Set after start() so the state is PING_RUNNING even if the latency test already called
        // onTestStarted inside start().
        state = TestStatus.PING_RUNNING;

        return result;
    }

    @Override
    public synchronized void onTestComplete(TestReport result) {
        // While cancelled, a completion neither moves the state nor starts the next test; the
        // queue is cleared only when onTestEvent calls reset().
        if (cancelled) {
            return;
        }
        state = state.next();
        // A download that finishes before its running state was reached still lands on
        // UL_PREPARING: DL_PREPARING moves to DL_STARTED, and DL_STARTED moves to DL_RUNNING, and
        // both are replaced here.
        if (state == TestStatus.DL_STARTED || state == TestStatus.DL_RUNNING) {
            state = TestStatus.UL_PREPARING;
        }
        // Reached only from JUST_COMPLETED, so a second completion after the run ended is logged
        // and ignored.
        if (state == TestStatus.ALREADY_COMPLETED) {
            Logger.warn(logTag, "ALREADY_COMPLETED - will return");
            return;
        }
        Logger.debug(logTag, "Test complete new status ", state);
        // At each boundary both the finished stage and the stage about to start are checked for a
        // network change.
        if (state == TestStatus.DL_PREPARING) {
            updateNetworkType(TestReport.TestType.LATENCY);
            updateNetworkType(TestReport.TestType.DOWNLOAD);
        } else if (state == TestStatus.UL_PREPARING) {
            updateNetworkType(TestReport.TestType.DOWNLOAD);
            updateNetworkType(TestReport.TestType.UPLOAD);
        }

        if (tests.size() > 0) {
            tests.remove(0).start(result);
            listener.onStatusChanged(result, state);
        } else {
            if (state != TestStatus.ALREADY_COMPLETED) {
                state = TestStatus.JUST_COMPLETED;
            }
            // The upload stage gets its final network check only here, once the queue is empty.
            updateNetworkType(TestReport.TestType.UPLOAD);
            listener.onStatusChanged(result, state);
            onAllTestsCompleted();
        }
    }

    @Override
    public synchronized void onTestStarted(TestReport result) {
        // For example, after the ping ends the state is DL_PREPARING; this call skips to
        // DL_STARTED, reports it, then sets DL_RUNNING, which the next onTestComplete turns into
        // UL_PREPARING.
        state = state.next();
        if (state == TestStatus.DL_PREPARING || state == TestStatus.UL_PREPARING) {
            state = state.next();
        }
        Logger.debug(logTag, "Test started new status ", state);
        listener.onStatusChanged(result, state);
        // Listeners see only the STARTED stage; the RUNNING stage is stored silently and shows up
        // through later onTestEvent calls.
        state = state.next();

        Logger.debug(logTag, "Test started new status ", state);
    }

    @Override
    public void onTestEvent(TestReport result) {
        if (cancelled) {
            reset();
        } else if (state != TestStatus.JUST_COMPLETED) {
            listener.onStatusChanged(result, state);
        }
    }

    @Override
    public synchronized void onTestError(TestReport result) {
        Logger.debug(logTag, "onTestError status ", state);
        // Marks the stage that was running when the error came, so listeners can tell which stage
        // failed.
        state.markFlagged();
        // A latency error ends the whole run: the completion listeners fire and the queue is
        // dropped without running download or upload. An error in a later stage counts as that
        // test's completion, and the next test still runs.
        switch (state) {
            case PING_RUNNING:
                listener.onStatusChanged(result, state);
                notifyTestEnd();
                reset();
                break;
            default:
                listener.onStatusChanged(result, state);
                onTestComplete(result);
                break;
        }

    }

    public static void cancel() {
        cancelled = true;
    }

    /**
     * Leaves cancelled, result and the completion listeners as they are.
     */
    private void reset() {
        tests.clear();
        state = TestStatus.NOT_STARTED;
    }

    private void onAllTestsCompleted() {
        // When cancelled, completion listeners are not told about a run that reaches its end.
        if (cancelled) {
            return;
        }
        Logger.debug(logTag, "onAllTestsCompleted");
        notifyTestEnd();
    }

    private void notifyTestEnd() {
        Logger.debug(logTag, "onTestEnd");
        notifyCompletionListeners();
    }

    @Override
    public Measurement getResult() {
        return this.result;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        startTest(measurementContext);
    }

    @Override
    public int getTimeout() {
        return 20000;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SPEED;
    }

    // Records how the connection changed since the test began: 9 when the connection type differs,
    // otherwise a code for the pair of mobile network generations.
    public void updateNetworkType(TestReport.TestType testType) {
        // Both values are read fresh from the system services at call time.
        int currentActiveNetworkType = NetworkHelper.getActiveNetworkType();
        int currentNetworkType = NetworkHelper.getNetworkType();
        if (this.result.getConnectionType() != currentActiveNetworkType) {
            this.result.recordMax(9, testType);
        } else if (currentActiveNetworkType == ConnectivityManager.TYPE_MOBILE) {
            NetworkTypes.NetworkClass initialServiceGeneration = NetworkTypes.getServiceGeneration(this.result.getNetworkType());
            NetworkTypes.NetworkClass currentServiceGeneration = NetworkTypes.getServiceGeneration(currentNetworkType);
            // THREE_G and THREE_POINT5_G are treated as one generation; if the initial generation
            // is not 2G, 3G or 4G, nothing is recorded.
            if (initialServiceGeneration == NetworkTypes.NetworkClass.TWO_G) {
                if (currentServiceGeneration == NetworkTypes.NetworkClass.TWO_G) {
                    this.result.recordMax(2, testType);
                } else if (currentServiceGeneration == NetworkTypes.NetworkClass.THREE_G || currentServiceGeneration == NetworkTypes.NetworkClass.THREE_POINT5_G) {
                    this.result.recordMax(5, testType);
                } else if (currentServiceGeneration == NetworkTypes.NetworkClass.FOUR_G) {
                    this.result.recordMax(7, testType);
                } else {
                    this.result.recordMax(8, testType);
                }
            } else if (initialServiceGeneration == NetworkTypes.NetworkClass.THREE_G || initialServiceGeneration == NetworkTypes.NetworkClass.THREE_POINT5_G) {
                if (currentServiceGeneration == NetworkTypes.NetworkClass.TWO_G) {
                    this.result.recordMax(5, testType);
                } else if (currentServiceGeneration == NetworkTypes.NetworkClass.THREE_G || currentServiceGeneration == NetworkTypes.NetworkClass.THREE_POINT5_G) {
                    this.result.recordMax(3, testType);
                } else if (currentServiceGeneration == NetworkTypes.NetworkClass.FOUR_G) {
                    this.result.recordMax(6, testType);
                } else {
                    this.result.recordMax(8, testType);
                }
            } else if (initialServiceGeneration == NetworkTypes.NetworkClass.FOUR_G) {
                if (currentServiceGeneration == NetworkTypes.NetworkClass.TWO_G) {
                    this.result.recordMax(7, testType);
                } else if (currentServiceGeneration == NetworkTypes.NetworkClass.THREE_G || currentServiceGeneration == NetworkTypes.NetworkClass.THREE_POINT5_G) {
                    this.result.recordMax(6, testType);
                } else if (currentServiceGeneration == NetworkTypes.NetworkClass.FOUR_G) {
                    this.result.recordMax(4, testType);
                } else {
                    this.result.recordMax(8, testType);
                }
            }
        }
    }

    /**
     * Listeners are kept across runs and are called at the end of every later run; duplicates are
     * called once per registration.
     */
    public void addCompletionListener(CompletionListener completionListener) {
        completionListeners.add(completionListener);
    }

    public void notifyCompletionListeners() {
        for (CompletionListener completionListener : completionListeners) {
            completionListener.onComplete();
        }
    }
}
