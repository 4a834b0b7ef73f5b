package com.raltatia.datacollection.measurements.ndt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.SpeedMeasurementTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;

/** NdtTest, started as SpeedTestManager starts it when switched to NDT, against the stand-in NDT server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
// download first: a download started right after an upload in one JVM has stalled now and then
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NdtExchangeTest {

    private TestReport run(int testFlags, List<String> events) throws Exception {
        TestReport report = start(testFlags, events);
        SpeedMeasurementTest.runUntil(() -> events.contains("complete") || events.contains("error"), 60000);
        return report;
    }

    private TestReport start(int testFlags, List<String> events) throws Exception {
        StandInServers.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        TestReport report = new TestReport(1, 0);
        NdtTest test = new NdtTest(testFlags);
        test.setListener(SpeedTestRulesTest.recorder(events));
        test.start(report);
        return report;
    }

    /** An earlier run goes on amid its download (a cancelled speed test leaves it so) while the next one runs. */
    @Test
    public void downloadWhileAnEarlierRunIsAmidItsOwn() throws Exception {
        List<String> earlier = new CopyOnWriteArrayList<>();
        start(4, earlier);
        SpeedMeasurementTest.runUntil(() -> earlier.contains("started"), 60000);
        List<String> events = new CopyOnWriteArrayList<>();
        run(4, events);
        SpeedMeasurementTest.runUntil(() -> earlier.contains("complete") || earlier.contains("error"), 60000);
        assertEquals("[started, complete]", earlier.toString());
        assertEquals("[started, complete]", events.toString());
    }

    @Test
    public void downloadMeasuresTheServersStream() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        TestReport report = run(4, events);
        assertEquals("[started, complete]", events.toString());
        long served = report.json.getLong("s2c.bytes");
        assertTrue(report.getDownloadSize() + " of " + served,
                report.getDownloadSize() > served * 0.9 && report.getDownloadSize() < served * 1.01);
        float kbps = report.json.getLong("s2c.kbps");
        assertTrue(report.meanSpeed + " vs " + kbps, report.meanSpeed > kbps * 0.7 && report.meanSpeed <= kbps * 1.01);
        assertEquals(report.meanSpeed, report.json.getDouble("s2c.clientKbps"), 1);
    }

    @Test
    public void uploadTakesTheServersRate() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        TestReport report = run(2, events);
        assertEquals("[started, complete]", events.toString());
        long kbps = report.json.getLong("c2s.kbps");
        // the server's rate, unless the client's last sample of its own lands after it
        assertEquals(kbps, report.sampleSpeed, kbps / 10);
        // the client's own count of what left its socket gives about the rate that the server saw
        assertTrue(report.getOsUploadSpeed() + " vs " + kbps, Math.abs(report.getOsUploadSpeed() - kbps) < kbps / 10);
    }
}
