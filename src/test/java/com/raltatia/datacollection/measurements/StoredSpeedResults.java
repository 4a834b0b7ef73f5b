package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.ndt.TestReport;

import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

/** Finished speed tests for tests: each row is stored through SpeedDatabase.insertMeasurement with the given age. */
public final class StoredSpeedResults {

    /** Stores a test of that many days ago (0: now); returns its row id. */
    public static long insertDaysAgo(int daysAgo) {
        MeasurementContext context = new MeasurementContext("manual", MeasurementType.SPEED, null, true);
        context.setStartTime(System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000);
        TestReport report = new TestReport();
        report.setServers(new java.util.ArrayList<TestReport.ServerLatency>());
        return SpeedDatabase.getInstance().insertMeasurement(new SpeedMeasurementResult(context, new CoreMeasurement(), report));
    }
}
