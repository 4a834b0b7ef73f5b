package com.raltatia.datacollection.measurements.ndt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.SpeedMeasurement;
import com.raltatia.datacollection.measurements.SpeedMeasurementTest;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SpeedTestRulesTest {

    /** Nothing listens on port 9 of the stand-in hosts. */
    private static final String REFUSING_DOWNLOAD = "{\"endpoint\":\"http://cdn-two.example:9/data.zip\",\"name\":\"two\"}";

    @Test
    public void trimmedSpeedDropsTheFastestAndSlowestTenth() {
        TestReport report = new TestReport(1, 0);
        long size = 0;
        for (int i = 1; i <= 10; i++) {
            size += i == 5 ? 100000 : 1000;
            report.setDownloadTime(i * 100);
            report.setDownloadSize(size);
        }
        assertEquals(872, report.getDownloadSpeed());
        assertEquals(80, report.getDownloadSpeedTrimmed());
    }

    @Test
    public void downloadUsesAServerBelowTheLatencyThreshold() throws Exception {
        SpeedMeasurementTest.setUp("[{\"endpoint\":\"http://cdn-one.example/data.zip\",\"name\":\"one\"},"
                + REFUSING_DOWNLOAD + "]", "http://upload.example");
        assertEquals("[started, complete]", download(40, 300));
        assertEquals("[error]", download(300, 40));
    }

    private String download(float latencyOne, float latencyTwo) throws Exception {
        TestReport report = new TestReport(1, 0);
        TestReport.ServerLatency one = new TestReport.ServerLatency();
        one.setUrl("http://cdn-one.example/data.zip");
        one.addLatency(latencyOne);
        TestReport.ServerLatency two = new TestReport.ServerLatency();
        two.setUrl("http://cdn-two.example:9/data.zip");
        two.addLatency(latencyTwo);
        report.setServers(Arrays.asList(one, two));
        return runStage(new DownloadTest(300, null, 1), report);
    }

    /** Starts a stage on the report and returns what it told its listener by its end. */
    private static String runStage(SpeedTestStage stage, TestReport report) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        stage.setListener(recorder(events));
        stage.start(report);
        SpeedMeasurementTest.runUntil(() -> events.contains("complete") || events.contains("error"), 10000);
        return events.toString();
    }

    @Test
    public void stagesTakeSecureServerUrlsAsGiven() throws Exception {
        SpeedMeasurementTest.setUp("[]", "http://upload.example");
        LatencyProbe.measureHttpRtt("https://cdn-one.example"); // the JVM's first TLS setup outlasts the stages' timeouts
        assertEquals("[started, complete]", runStage(new DownloadTest(300, "https://cdn-one.example/data.zip", 1), new TestReport(1, 0)));
        assertEquals("[started, complete]", runStage(new UploadTest(300, "https://upload.example", 1), new TestReport(1, 0)));
    }

    @Test
    public void aDownloadStartedAgainTimesItsFirstByteFromItsOwnStart() throws Exception {
        SpeedMeasurementTest.setUp("[]", "http://upload.example");
        DownloadTest test = new DownloadTest(300, "http://cdn-one.example/data.zip", 1);
        assertEquals("[started, complete]", runStage(test, new TestReport(1, 0)));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ShadowLooper.idleMainLooper(); // the first run's no-data timeout passes
        TestReport report = new TestReport(1, 0);
        assertEquals("[started, complete]", runStage(test, report));
        long tts = (Long) report.getFieldValue(TestReport.SpeedTestField.SP_DL_TTS);
        assertTrue("time to first byte " + tts, tts >= 0 && tts < 10000);
    }

    @Test
    public void latencyProbeProbesUntilItsDurationEnds() throws Exception {
        SpeedMeasurementTest.setUp("[]", "http://upload.example");
        AtomicInteger probes = new AtomicInteger();
        TestReport report = new TestReport(1, 0) {
            @Override
            public void addSample(long diff) {
                probes.incrementAndGet();
            }
        };
        TestReport.ServerLatency server = new TestReport.ServerLatency();
        server.addLatency(20); // as the latency stage left it
        report.setServers(Collections.singletonList(server));
        assertEquals("[complete]", runStage(new LatencyProbe(), report));
        assertTrue(probes + " probes", probes.get() >= 10);
    }

    @Test
    public void aReportWithoutServersFillsItsRow() {
        TestReport report = new TestReport(1, 0);
        ContentValues row = report.fillValues(new ContentValues());
        assertEquals("", row.get("SP_HTTP_LAT_0_URL")); // as a missing value is stored
        assertEquals(-1, report.getWeightedLatency());
    }

    /** A run cancelled in its latency stage leaves its other stages queued; the next run is a whole run of its own. */
    @Test
    public void aRunAfterACancelledOneRunsItsStagesInOrder() throws Exception {
        SpeedMeasurementTest.setUp("[{\"endpoint\":\"http://cdn-one.example/data.zip\",\"name\":\"one\"}]", "http://upload.example");
        List<String> stages = new CopyOnWriteArrayList<>();
        SpeedTestManager manager = new SpeedTestManager((report, status) -> {
            if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(status.toString())) {
                stages.add(status.toString());
            }
        });
        List<String> done = new CopyOnWriteArrayList<>();
        manager.addCompletionListener(() -> done.add("done"));
        MeasurementContext context = new MeasurementContext("manual", MeasurementType.SPEED, null, false);
        manager.startTest(context);
        SpeedTestManager.cancel();
        SpeedMeasurementTest.runUntil(() -> false, 3500); // its latency stage ends meanwhile (3 s at most)
        stages.clear();
        manager.startTest(context);
        SpeedMeasurementTest.runUntil(() -> !done.isEmpty(), 30000);
        assertEquals("[PRE_TEST_RUNNING, DL_PREPARING, DL_STARTED, DL_RUNNING, UL_PREPARING, UL_STARTED,"
                + " UL_RUNNING, JUST_COMPLETED]", stages.toString());
    }

    /** A writer that records while the first one starts the upload waits for its start time. */
    @Test
    public void uploadRunsItsDurationWhileASecondWriterRecordsDuringTheStart() throws Exception {
        SpeedMeasurementTest.setUp("[]", "http://upload.example");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // an uptime beyond the upload's limit
        TestReport report = new TestReport(1, 0) {
            @Override
            public void setUploadTts(long uploadTts) {
                super.setUploadTts(uploadTts);
                try {
                    Thread.sleep(300); // the first writer; the other one writes meanwhile
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        List<String> events = new CopyOnWriteArrayList<>();
        UploadTest test = new UploadTest(1500, "http://upload.example", 2);
        test.setListener(recorder(events));
        test.start(report);
        SpeedMeasurementTest.runUntil(() -> events.contains("complete") || events.contains("error"), 10000);
        assertEquals("[started, complete]", events.toString());
        long uploadTime = report.getBufferUploadTime(); // the duration, plus at most the writers' last round
        assertTrue("upload time " + uploadTime, uploadTime > 1400 && uploadTime < 3000);
    }

    /** A stage's listener that notes when it started, completed or failed. */
    static SpeedTestStage.TestListener recorder(List<String> events) {
        return new SpeedTestStage.TestListener() {
            public void onTestStarted(TestReport result) {
                events.add("started");
            }

            public void onTestEvent(TestReport result) {
            }

            public void onTestComplete(TestReport result) {
                events.add("complete");
            }

            public void onTestError(TestReport result) {
                events.add("error");
            }
        };
    }

    @Test
    public void serversThatRefuseFailTheirStagesAfterTheTimeouts() throws Exception {
        SpeedMeasurementTest.setUp("[" + REFUSING_DOWNLOAD + "]", "http://upload.example:9");
        assertEquals("[PRE_TEST_RUNNING, DL_PREPARING, DL_PREPARING failed, UL_PREPARING,"
                + " UL_PREPARING failed, JUST_COMPLETED]", SpeedMeasurementTest.run(new SpeedMeasurement()).toString());
    }
}
