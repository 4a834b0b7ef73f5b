package com.raltatia.datacollection.measurements.ndt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.SpeedMeasurementTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;

/** NdtTest, started as SpeedTestManager starts it when switched to NDT, against the stand-in NDT server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NdtExchangeTest {

    private TestReport run(int testFlags, List<String> events) throws Exception {
        StandInServers.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        TestReport report = new TestReport(1, 0);
        NdtTest test = new NdtTest(testFlags);
        test.setListener(SpeedTestRulesTest.recorder(events));
        test.start(report);
        SpeedMeasurementTest.runUntil(() -> events.contains("complete") || events.contains("error"), 60000);
        return report;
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
        assertEquals(kbps, report.sampleSpeed, 0);
        // the client's own count of what left its socket gives about the rate that the server saw
        assertTrue(report.getOsUploadSpeed() + " vs " + kbps, Math.abs(report.getOsUploadSpeed() - kbps) < kbps / 10);
    }
}
