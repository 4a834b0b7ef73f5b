package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.ContentValuesUtil;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServers;

/** A speed test run the way the app's Speedtest tab runs it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SpeedMeasurementTest {

    static final String LATENCY_SERVERS = "\"latency_servers\":[{\"endpoint\":\"http://latency-a.example\",\"name\":\"a\"},"
            + "{\"endpoint\":\"https://latency-b.example\",\"name\":\"b\"}],";

    private static final long BUFFERS = 32 << 20;

    /** Starts the stand-ins and the library, with a speed-test config of short stages saved as fetched. */
    public static void setUp(String downloadServers, String uploadServer) throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        String config = "{\"content\":{\"config\":{\"speedtest\":{\"download_threads\":2,\"upload_threads\":2,"
                + "\"download_duration_fg\":1500,\"upload_duration_fg\":1500,\"download_timeout\":1500,"
                + "\"upload_timeout\":1500,\"num_pings\":3,\"ping_wait_time\":20,\"ping_max_duration\":3000,"
                + "\"test_config\":{" + LATENCY_SERVERS + "\"download_servers\":" + downloadServers
                + ",\"upload_servers\":[{\"endpoint\":\"" + uploadServer + "\",\"name\":\"up\"}]"
                + ",\"server_selection_method\":\"max_latency_threshold\"}}}}}";
        try (FileOutputStream out = app.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(config.getBytes("UTF-8"));
        }
        // an earlier test in this sandbox may have loaded another config: load this one
        Field loaded = com.raltatia.datacollection.Config.class.getDeclaredField("speedtestConfig");
        loaded.setAccessible(true);
        loaded.set(null, null);
    }

    /**
     * Runs the main looper, its clock kept at the wall clock (never ahead, nor behind by more than a
     * step), which the engine's threads also read. A thread of its own steps the clock, so that it
     * keeps pace while the looper's work keeps this thread busy (a stage timed from a clock held
     * back at its start would be shorter on the wall clock).
     */
    public static void runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        AtomicBoolean running = new AtomicBoolean(true);
        Thread pacer = new Thread(() -> {
            while (running.get()) {
                long lag = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - clockStart);
                ShadowSystemClock.advanceBy(Math.max(lag, 0), TimeUnit.MILLISECONDS); // a late frame is skipped, as on a device
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        pacer.start();
        try {
            while (!done.getAsBoolean() && System.currentTimeMillis() - start < maxMillis) {
                Thread.sleep(5);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            running.set(false);
            pacer.join();
        }
    }

    /** Runs a test as SpeedtestFragment.startSpeedTest does and returns the stages it reported. */
    public static List<String> run(SpeedMeasurement suite) throws InterruptedException {
        MeasurementContext context = new MeasurementContext("manual", MeasurementType.SPEED, null, true);
        context.setStartTime(System.currentTimeMillis());
        List<String> stages = new CopyOnWriteArrayList<>();
        context.setTestEventListener((report, status) -> {
            String stage = status + (status.isFlagged() ? " failed" : "");
            if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(stage)) {
                stages.add(stage);
            }
        });
        List<String> done = new CopyOnWriteArrayList<>();
        suite.addCompletionListener(() -> done.add("done"));
        suite.start(context);
        runUntil(() -> !done.isEmpty(), 60000);
        assertEquals("[done]", done.toString());
        return stages;
    }

    @Test
    public void runsLatencyDownloadUploadAndStoresTheRow() throws Exception {
        setUp("[{\"endpoint\":\"http://cdn-one.example/data.zip\",\"name\":\"one\"},"
                + "{\"endpoint\":\"http://cdn-two.example/data.zip\",\"name\":\"two\"}]", "http://upload.example");
        long[] before = StandInServers.speedTestBytes();
        SpeedMeasurement suite = new SpeedMeasurement();
        List<String> stages = run(suite);
        long[] after = StandInServers.speedTestBytes();
        assertEquals("[PRE_TEST_RUNNING, DL_PREPARING, DL_STARTED, DL_RUNNING, UL_PREPARING, UL_STARTED,"
                + " UL_RUNNING, JUST_COMPLETED]", stages.toString());

        // the row as SpeedDatabase stores it, read back as SpeedResult reads it
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table speed (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SpeedMeasurementResult.getColumnDefinitions(ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES) + ")");
        db.insertOrThrow("speed", null, suite.getResult().fillValues(new ContentValues()));
        Cursor row = db.rawQuery("select * from speed", null);
        row.moveToFirst();

        String[] urls = {"http://latency-a.example", "https://latency-b.example",
                "http://cdn-one.example/data.zip", "http://cdn-two.example/data.zip"};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], text(row, "SP_HTTP_LAT_" + i + "_URL"));
            assertEquals(3, number(row, "SP_HTTP_LAT_" + i + "_NR"));
            assertEquals("127.0.0.1", text(row, "SP_HTTP_LAT_" + i + "_IP"));
        }
        // download: the bytes counted over the window, against what the stand-in served; the
        // difference is what sat in the sockets' buffers (up to 16 MiB a stream here)
        long served = after[0] - before[0];
        long counted = number(row, "SP_DL_SIZE");
        assertTrue(counted + " of " + served, counted > 0 && counted <= served && served - counted < BUFFERS);
        // (the engine divides in float: within its precision)
        assertEquals(8 * counted / number(row, "SP_DL_TIME"), number(row, "SP_DL_SPEED"), 1 + number(row, "SP_DL_SPEED") / 1e6);
        assertTrue(number(row, "SP_DL_SPEED_TRIMMED") > 0);
        // upload: without the system's byte counter the written bytes count (monitor type 0)
        assertEquals(0, number(row, "SP_UL_MONITOR_TYPE"));
        JSONArray sizes = new JSONArray(text(row, "SP_UL_FILESIZES"));
        long written = sizes.getLong(sizes.length() - 1);
        long received = after[1] - before[1];
        assertTrue(written + " of " + received, received > 0 && Math.abs(written - received) < BUFFERS);
        assertTrue(number(row, "SP_UL_SPEED_TRIMMED_BUFF") > 0);
        assertEquals("manual", text(row, "name"));
        row.close();
        db.close();
    }

    private static String text(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor row, String column) {
        return row.getLong(row.getColumnIndexOrThrow(column));
    }
}
