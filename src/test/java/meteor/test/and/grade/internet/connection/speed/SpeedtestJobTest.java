package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.SpeedMeasurementTest;
import com.raltatia.datacollection.measurements.ndt.TestReport.SpeedTestField;
import com.raltatia.datacollection.sending.SendDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/** The speed test from Main's Speedtest tab, against the stand-in servers, to the stored result. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SpeedtestJobTest {

    private MainActivity main;

    /** Main's Speedtest tab, with the stand-ins and a config of short stages (one download server). */
    private void openSpeedtestTab(String uploadServer) throws Exception {
        SpeedMeasurementTest.setUp("[{\"endpoint\":\"http://cdn-one.example/data.zip\",\"name\":\"one\"}]", uploadServer);
        // rows that other tests stored in this hour would bring the data-usage dialog instead of the test
        Preferences.getInstance().markShown("pref_monster_dialog_data_usage");
        ShadowChoreographer.setPaused(true); // frames come as the clock moves, and don't move it
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the intro
    }

    /** Taps the button and waits for the result card of the stored row after lastId. */
    private SpeedResult runTest(int button, long lastId) throws Exception {
        assertTrue(main.findViewById(button).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the card's reset, as the test starts
        assertFalse(main.findViewById(R.id.btStartTestAgain).isEnabled());
        String results = main.getString(R.string.speed_test_results);
        SpeedMeasurementTest.runUntil(() -> SpeedDatabase.getInstance().getLastId() > lastId
                && results.equals(main.getSupportActionBar().getTitle()), 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the card's last animations
        assertEquals(results, main.getSupportActionBar().getTitle());
        return SpeedDatabase.getInstance().getLatest();
    }

    /** The value a circle draws (its getValue is the arc's angle). */
    private String shown(int id) throws Exception {
        Circle circle = main.findViewById(id);
        circle.draw(new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888)));
        Field text = Circle.class.getDeclaredField("valueText");
        text.setAccessible(true);
        return (String) text.get(circle);
    }

    @Test
    public void startTestShowsStoresAndRatesTheResultAndTestAgainAddsARow() throws Exception {
        openSpeedtestTab("http://upload.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandInServers.clearUploads();
        SQLiteDatabase sends = SendDatabase.getInstance().getDatabase();
        long sent = DatabaseUtils.queryNumEntries(sends, "sending");
        long before = SpeedDatabase.getInstance().getLastId();
        long[] traffic = StandInServers.speedTestBytes();
        StandInServers.speedTestKbps();
        SpeedResult result = runTest(R.id.btStartTest, before);
        long[] after = StandInServers.speedTestBytes();
        assertTrue(after[0] > traffic[0] && after[1] > traffic[1]);
        long[] kbps = StandInServers.speedTestKbps();

        // the library stored its row too, with the card's figures, and sent it at once
        SpeedMeasurementTest.runUntil(() -> DatabaseUtils.queryNumEntries(sends, "sending") > sent, 10000);
        JSONArray rows = new JSONObject(StandInServers.uploads("speed").get(0)).getJSONArray("reports");
        assertEquals(1, rows.length());
        assertEquals("manual", rows.getJSONObject(0).getString("name"));
        assertEquals(result.getDownloadSpeed(), rows.getJSONObject(0).getLong("SP_DL_SPEED_TRIMMED"));
        assertEquals(result.getUploadSpeed(), rows.getJSONObject(0).getLong("SP_UL_SPEED_TRIMMED_BUFF"));
        // its speeds (bytes over the engine's clock) are not below what the stand-ins saw over the
        // wall clock, the side that a clock running ahead of it moves (frames that move the clock
        // gave uploads of two fifths to seven eighths); a clock held back by a busy machine puts
        // them above, so no upper bound. The upload agrees within a few per cent. What the download
        // servers sent also holds what the socket buffers took and the engine never counted, so the
        // download is held to its stored bytes over the wall time from the first byte to its close
        long download = rows.getJSONObject(0).getLong("SP_DL_SPEED");
        long upload = rows.getJSONObject(0).getLong("SP_UL_SPEED_BUFF");
        long servedMillis = 8 * (after[0] - traffic[0]) / kbps[0];
        long countedKbps = 8 * rows.getJSONObject(0).getLong("SP_DL_SIZE") / servedMillis;
        assertTrue(download + " vs " + countedKbps, download > countedKbps * 9 / 10);
        assertTrue(upload + " vs " + kbps[1], upload > kbps[1] * 9 / 10);

        // the card shows what was stored: Mbit/s (kbit/s below 1000), and the best server's median ping
        assertTrue(result.getDownloadSpeed() >= 1000 && result.getUploadSpeed() >= 1000);
        // (a worker's last sample may race the stage's end: within 2 %)
        assertEquals(result.getDownloadSpeed() / 1000f, Float.parseFloat(shown(R.id.circleDownload)),
                0.02f * result.getDownloadSpeed() / 1000f + 0.05f);
        assertEquals(result.getUploadSpeed() / 1000f, Float.parseFloat(shown(R.id.circleUpload)),
                0.02f * result.getUploadSpeed() / 1000f + 0.05f);
        // the ping is the best server's median as the download starts (a ping still in flight may
        // join the stored one); ms on Robolectric's clock, which the run steps with the wall clock
        String ping = shown(R.id.circlePing);
        assertTrue(ping, ping.equals("\u221e") || Float.parseFloat(ping) > 0);

        // the app ratings are stored with the row, and each app row shows its own
        JSONArray apps = new JSONObject(result.getAppPerformance()).getJSONArray("apps");
        RecyclerView list = main.findViewById(R.id.recyclerView);
        List<String> rowRatings = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rating = list.getChildAt(i).findViewById(R.id.ctvPerformance);
            if (rating != null && rating.getVisibility() == View.VISIBLE) {
                rowRatings.add(rating.getText().toString());
            }
        }
        assertTrue(rowRatings.size() >= 3);
        for (int i = 0; i < rowRatings.size(); i++) {
            CircularTextView expected = new CircularTextView(main);
            expected.setPerformance(Rating.valueOf(apps.getJSONObject(i).getString("performance")));
            assertEquals(expected.getText().toString(), rowRatings.get(i));
        }
        // Main was told: the dashboard counts the new result
        assertEquals(String.valueOf(SpeedDatabase.getInstance().getCount()),
                ((TextView) main.findViewById(R.id.tvTopStatsTestsValue)).getText().toString());

        runTest(R.id.btStartTestAgain, result.getRowId());
        assertEquals(result.getRowId() + 1, SpeedDatabase.getInstance().getLastId());
    }

    /** The progress bar ends on the colour last set, though an earlier colour change still ran. */
    @Test
    public void progressBarEndsOnTheColourLastSet() {
        SmoothProgressBar bar = new SmoothProgressBar(RuntimeEnvironment.getApplication());
        bar.setProgressDrawable(new ColorDrawable(Color.WHITE));
        bar.animateToColor(Color.RED); // a rating's colour during the test
        bar.setColor(Color.BLUE); // the accent once it ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP), bar.getProgressDrawable().getColorFilter());
    }

    @Test
    public void uploadServerDownShowsUploadFailedAndStillStoresTheResult() throws Exception {
        openSpeedtestTab("http://upload.example:9"); // nothing listens there
        SpeedResult result = runTest(R.id.btStartTest, SpeedDatabase.getInstance().getLastId());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.upload_failed)));
        assertTrue(result.getDownloadSpeed() > 0);
        assertTrue(result.getUploadSpeed() <= 0);
        assertEquals("0.0", shown(R.id.circleUpload));
    }

    /** The stored app ratings take the latency of the best server that answered. */
    @Test
    public void storedAppRatingsTakeTheBestAnsweringServersLatency() throws Exception {
        ContentValues row = new ContentValues();
        row.put(SpeedTestField.SP_DL_SPEED_TRIMMED.getName(), 2000);
        row.put(SpeedTestField.SP_UL_MONITOR_TYPE.getName(), 0);
        row.put(SpeedTestField.SP_UL_SPEED_TRIMMED_BUFF.getName(), 600);
        row.put(SpeedTestField.SP_HTTP_LAT_0_MEDIAN.getName(), -1); // a server that failed
        row.put(SpeedTestField.SP_HTTP_LAT_1_MEDIAN.getName(), 250); // servers 2..4 missing
        SpeedDatabase.getInstance().getDatabase().insertOrThrow("speed", null, row);
        SpeedResult result = SpeedDatabase.getInstance().getLatest();
        assertEquals(250, result.getLatency());

        Map<String, String> expected = new HashMap<>();
        expected.put("Youtube", "POOR"); // 250 ms misses its OK bar (240)
        expected.put("Facebook", "OK");
        expected.put("WhatsApp", "OK");
        expected.put("Chrome", "OK");
        expected.put("Google Maps", "VERY_GOOD"); // 250 ms misses its awesome bar (200)
        JSONArray apps = new JSONObject(AppUtils.buildAppsJson(result).toString()).getJSONArray("apps");
        assertTrue(apps.length() > 0);
        for (int i = 0; i < apps.length(); i++) {
            String name = apps.getJSONObject(i).getString("name");
            assertEquals(name, expected.get(name), apps.getJSONObject(i).getString("performance"));
        }
    }

    /** The library's background speed routine ("speeds", SPEED) stores its row and sends it at once. */
    @Test
    public void backgroundSpeedTestStoresItsRowInTheSpeedTableWhichGoesOutAtOnce() throws Exception {
        SpeedMeasurementTest.setUp("[{\"endpoint\":\"http://cdn-two.example/data.zip\",\"name\":\"two\"}]",
                "http://upload.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandInServers.clearUploads();
        SQLiteDatabase sends = SendDatabase.getInstance().getDatabase();
        long sent = DatabaseUtils.queryNumEntries(sends, "sending");
        long start = SystemClock.uptimeMillis();
        MeasurementType.execute(new MeasurementContext("speeds", MeasurementType.SPEED, null, true));
        // the row is stored as the test ends (a few seconds here), not at the task's 20 s timeout;
        // the send is recorded last
        SpeedMeasurementTest.runUntil(() -> DatabaseUtils.queryNumEntries(sends, "sending") > sent, 60000);
        assertTrue(SystemClock.uptimeMillis() - start < 15000);
        JSONObject row = new JSONObject(StandInServers.uploads("speed").get(0)).getJSONArray("reports").getJSONObject(0);
        assertEquals("speeds", row.getString("name"));
        assertEquals("http://cdn-two.example/data.zip", row.getString("SP_HTTP_LAT_2_URL"));
        assertTrue(row.getLong("SP_DL_SPEED_TRIMMED") > 0 && row.getLong("SP_UL_SPEED_TRIMMED_BUFF") > 0);
    }
}
