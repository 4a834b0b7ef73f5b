package com.raltatia.datacollection.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.CsvWriter;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementRecorder;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.DatabaseMeasurement;
import com.raltatia.datacollection.measurements.device.ReportProblemMeasurement;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;

/** Stored measurement rows go to the stand-in data API (stubs/servers), which checks gzip, client id and HMAC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadTest {

    private DatabaseMeasurement core;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        StandInServers.start();
        StandInServers.clearUploads();
        StandInServers.setUploadStatus(200);
        core = (DatabaseMeasurement) MeasurementType.CORE.getMeasurement();
        core.getDatabase().getDatabase().delete(core.getTableName(), null, null);
        SendDatabase.getInstance().getDatabase().delete("sending", null, null);
        for (int i = 0; i < 12; i++) {
            MeasurementType.execute(new MeasurementContext("upload test", MeasurementType.BATTERY, null, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void storedRowsAreUploadedMarkedUploadedAndLogged() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SendSingleDb.uploadDb(MeasurementType.CORE, core, core.getDatabase(), SendSingleDb.SendMode.STANDARD);

        List<String> bodies = StandInServers.uploads("core");
        assertEquals(1, bodies.size());
        JSONObject body = new JSONObject(bodies.get(0));
        assertEquals("MET", body.getJSONObject("installation").getString("CLIENT_CODE"));
        JSONArray reports = body.getJSONArray("reports");
        assertEquals(12, reports.length());
        assertEquals("upload test", reports.getJSONObject(0).getString("name"));
        assertEquals(0, pendingRows());
        assertEquals("[200]", lastRecord("RESPONSE_CODES"));
        assertEquals(reports.getJSONObject(11).getLong("_id") + "", lastRecord("MAX_ID"));
        // the CSV copy on external storage: a header and one line a row
        File[] csv = new File(Environment.getExternalStorageDirectory(), "Meteor").listFiles();
        assertEquals(13, new String(Files.readAllBytes(csv[0].toPath()), "UTF-8").split("\n").length);
    }

    @Test
    public void aServerErrorLeavesTheRowsForTheNextTry() throws Exception {
        StandInServers.setUploadStatus(503);
        SendSingleDb.uploadDb(MeasurementType.CORE, core, core.getDatabase(), SendSingleDb.SendMode.STANDARD);

        // two failures in a row stop the table's upload
        assertEquals(2, StandInServers.uploads("core").size());
        assertEquals(12, pendingRows());
        assertEquals("[503]", lastRecord("RESPONSE_CODES"));
        assertEquals(0, SendDatabase.getInstance().getLastSuccessTime(SendSingleDb.SendMode.STANDARD));

        StandInServers.setUploadStatus(200);
        SendSingleDb.uploadDb(MeasurementType.CORE, core, core.getDatabase(), SendSingleDb.SendMode.STANDARD);
        assertEquals(0, pendingRows());
    }

    /** The CSV copy doubles a value's own quotes, and lets go of its file once written. */
    @Test
    public void theCsvCopyKeepsQuotedValuesWholeAndClosesItsFile() throws Exception {
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "BT_TECH"});
        cursor.addRow(new Object[] {"say \"hi\"", "Li-ion"});
        new CsvWriter(RuntimeEnvironment.getApplication(), "quotes").writeCursor(cursor);
        cursor.close();

        File csv = new File(Environment.getExternalStorageDirectory(), "Meteor").listFiles((dir, name) -> name.startsWith("quotes"))[0];
        assertEquals("\"name\",\"BT_TECH\"\n\"say \"\"hi\"\"\",\"Li-ion\"\n",
                new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(csv.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    /** The job: sendIfDue on an event sends every table and the daily report, and refreshes the config. */
    @Test
    public void sendIfDueUploadsTheTablesAndTheDailyReport() throws Exception {
        reset(SendConditions.class, "lastCheckTime", 0L);
        reset(SendConditions.class, "lastSendTime", 0L);
        reset(DailySendSchedule.class, "lastDueTime", -1L);

        SendManager.sendIfDue();
        for (int i = 0; i < 100 && (pendingRows() > 0 || StandInServers.uploads("daily").isEmpty()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(12, new JSONObject(StandInServers.uploads("core").get(0)).getJSONArray("reports").length());
        JSONObject daily = new JSONObject(StandInServers.uploads("daily").get(0));
        assertEquals("5.13", daily.getJSONArray("reports").getJSONObject(0).getString("APP_VRS_CODE"));
        assertEquals("MET", daily.getJSONObject("installation").getString("CLIENT_CODE"));
    }

    /** A problem report, an immediate type, goes out as soon as it is stored. */
    @Test
    public void aStoredProblemReportIsUploadedAtOnce() throws Exception {
        ReportProblemMeasurement report = new ReportProblemMeasurement();
        report.newBuilder().setAppPackage("com.example.video").setExperience("slow").save();
        new MeasurementRecorder(report).record(
                new MeasurementContext("meteor-qoe", MeasurementType.CORE_X_REPORT, null, true));
        String body = null;
        for (int i = 0; i < 100 && body == null; i++) { // other tests' reports may be sent meanwhile
            for (String upload : StandInServers.uploads("report")) {
                body = upload.contains("com.example.video") ? upload : body;
            }
            Thread.sleep(100);
        }

        JSONObject row = new JSONObject(body).getJSONArray("reports").getJSONObject(0);
        assertEquals("com.example.video", row.getString("RP_APPQOE_PACKAGE"));
        assertEquals("IMMEDIATE", lastRecord("SCHEDULE"));
    }

    private long pendingRows() {
        return DatabaseUtils.queryNumEntries(core.getDatabase().getDatabase(), core.getTableName());
    }

    private static String lastRecord(String column) {
        try (Cursor c = SendDatabase.getInstance().getDatabase()
                .rawQuery("select " + column + " from sending order by _id desc limit 1", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
