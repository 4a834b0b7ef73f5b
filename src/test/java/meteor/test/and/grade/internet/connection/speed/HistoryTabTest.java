package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.raltatia.datacollection.measurements.StoredSpeedResults;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Main's History tab over results stored 40, 3 and 0 days ago ("Wi-Fi 40d", "Wi-Fi 3d", "Wi-Fi 0d"). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    @Test
    public void rowSharesItsPictureAndShowsItsPlaceOnTheMap() throws Exception {
        openHistory();
        assertArrayEquals(expected("Wi-Fi 0d", "Wi-Fi 3d"), shown()); // a month, newest first

        click(row("Wi-Fi 3d"), R.id.layoutHistoryRowCollapsed); // opens the row
        click(row("Wi-Fi 3d"), R.id.ivShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(picture.getPath().endsWith(".jpg"));
        try (InputStream in = main.getContentResolver().openInputStream(picture)) {
            assertTrue(in.read() >= 0); // the picture itself (its pixels need the native graphics of the start)
        }

        SpeedResult threeDaysAgo = SpeedDatabase.getInstance().getRecordsSince(TimeUtils.TimeSpan.MONTH).get(1);
        click(row("Wi-Fi 3d"), R.id.btSeeOnMap);
        CameraPosition camera = map().getCameraPosition();
        assertEquals(threeDaysAgo.getLatitude(), camera.target.latitude, 1e-9);
        assertEquals(12, camera.zoom, 0);
        assertEquals(main.getString(R.string.show_as_list), ((TextView) main.findViewById(R.id.btShowAs)).getText().toString());
        for (int i = 0; i < 2; i++) { // the Dashboard tab closes the map, History opens it again
            selectTab(1);
            selectTab(2);
        }
        assertEquals(1, history().getChildFragmentManager().getFragments().size());

        choosePeriod(3); // the map then shows the period's results, the newest selected
        assertEquals(SpeedDatabase.getInstance().getLatest().getLatitude(), map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void periodsShowTheirResults() throws Exception {
        openHistory();
        choosePeriod(0);
        assertArrayEquals(expected("Wi-Fi 0d"), shown());
        choosePeriod(1);
        assertArrayEquals(expected("Wi-Fi 0d", "Wi-Fi 3d"), shown());
        choosePeriod(3);
        assertArrayEquals(expected("Wi-Fi 0d", "Wi-Fi 3d", "Wi-Fi 40d"), shown());
    }

    @Test
    public void renameIsStored() throws Exception {
        openHistory();
        int id = SpeedDatabase.getInstance().getLatest().getRowId();
        click(row("Wi-Fi 0d"), R.id.layoutHistoryRowCollapsed);
        click(row("Wi-Fi 0d"), R.id.ivChangeName);
        ((EditText) row("Wi-Fi 0d").findViewById(R.id.etName)).setText("007");
        click(row("Wi-Fi 0d"), R.id.ivChangeName);
        assertEquals("007", SpeedDatabase.getInstance().getRecord(id).getDisplayName());
        choosePeriod(3); // read again from the database
        assertArrayEquals(expected("007", "Wi-Fi 3d", "Wi-Fi 40d"), shown());
    }

    @Test
    public void swipeDeletesFromDatabaseAndList() throws Exception {
        openHistory();
        swipe(row("Wi-Fi 3d"));
        assertEquals(2, SpeedDatabase.getInstance().getCount());
        assertArrayEquals(expected("Wi-Fi 0d"), shown());
        assertEquals("2", ((TextView) main.findViewById(R.id.tvTopStatsTestsValue)).getText().toString()); // the Dashboard's

        click(row("Wi-Fi 0d"), R.id.layoutHistoryRowCollapsed); // an opened row holds its reloaded result
        swipe(row("Wi-Fi 0d"));
        assertArrayEquals(new String[]{main.getString(R.string.no_speed_test_results_in_history)}, shown());
        main.onSpeedtestFinished(SpeedDatabase.getInstance().getRecord(StoredSpeedResults.insertDaysAgo(1)));
        idle(1);
        assertArrayEquals("a deleted result stays deleted", expected("Wi-Fi 1d"), shown());
        assertEquals(2, SpeedDatabase.getInstance().getCount());
    }

    @Test
    public void reusedRowsShowTheirOwnResult() throws Exception {
        openHistory();
        click(row("Wi-Fi 3d"), R.id.layoutHistoryRowCollapsed); // opens it; the map and back close it
        for (int i = 0; i < 2; i++) {
            assertTrue(main.findViewById(R.id.btShowAs).performClick());
            idle(1);
        }
        for (String name : new String[]{"Wi-Fi 0d", "Wi-Fi 3d"}) {
            assertEquals(name, 0, row(name).findViewById(R.id.ivArrow).getRotation(), 0);
        }

        for (int daysAgo = 4; daysAgo < 16; daysAgo++) {
            StoredSpeedResults.insertDaysAgo(daysAgo);
        }
        long fresh = System.currentTimeMillis() - 54000; // "just now" for six more seconds
        StoredSpeedResults.insert(fresh, 59.3, 18.0, "fresh", 20000, 5000, 20);
        choosePeriod(3);
        controller.pause().resume(); // the rows' time-ago texts go on
        list.requestLayout();
        idle(1);
        list.scrollBy(0, 5000); // the top rows' holders show the bottom rows
        idle(1);
        Thread.sleep(Math.max(0, fresh + 60500 - System.currentTimeMillis()));
        idle(31); // "fresh" turns "1 min ago"
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvName);
            if (name != null) {
                assertTimeAgo(list.getChildAt(i), name.getText().toString());
            }
        }
        list.scrollBy(0, -5000);
        assertTimeAgo(row("fresh"), "fresh");
    }

    /** The row shows how long ago its stored result was taken. */
    private static void assertTimeAgo(View row, String name) {
        for (SpeedResult result : SpeedDatabase.getInstance().getRecordsSince(TimeUtils.TimeSpan.THREE_MONTHS)) {
            if (result.getDisplayName().equals(name)) {
                assertEquals(name, TimeUtils.timeAgo(result.getTimestamp()), ((TextView) row.findViewById(R.id.tvTimeAgo)).getText().toString());
            }
        }
    }

    private void openHistory() throws Exception {
        SpeedDatabase.getInstance().getDatabase().delete("speed", null, null); // the database outlives a test here
        for (int daysAgo : new int[]{40, 3, 0}) {
            StoredSpeedResults.insertDaysAgo(daysAgo);
        }
        LaunchApp.addShareApp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(4);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle(1);
        list = main.findViewById(R.id.recyclerViewHistory);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The month headers and result names the list shows, top down. */
    private String[] shown() {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) { // 0 is the period slider
            View child = list.getChildAt(i);
            TextView date = child.findViewById(R.id.tvDate);
            TextView name = child.findViewById(R.id.tvName);
            texts.add(date != null ? date.getText().toString() : name != null ? name.getText().toString()
                    : ((TextView) child).getText().toString());
        }
        return texts.toArray(new String[0]);
    }

    /** The names under the month headers of their stored times. */
    private String[] expected(String... names) {
        List<String> texts = new ArrayList<>();
        for (String name : names) {
            int daysAgo = name.startsWith("Wi-Fi ") ? Integer.parseInt(name.replaceAll("\\D", "")) : 0;
            String month = TimeUtils.formatMonthYear(System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000);
            if (!texts.contains(month)) {
                texts.add(month);
            }
            texts.add(name);
        }
        return texts.toArray(new String[0]);
    }

    private View row(String name) {
        shown();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tvName);
            if (label != null && label.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(View row, int id) {
        assertTrue(row.findViewById(id).performClick());
        idle(1);
    }

    private void choosePeriod(int index) {
        ((TimeSlider) list.getChildAt(0).findViewById(R.id.timeSlider)).animateToIndex(index);
        idle(1);
    }

    /** A finger drawn from the row's left edge across the list. */
    private void swipe(View row) {
        long start = android.os.SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        for (int step = 0; step <= 20; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, action, 10 + list.getWidth() * step / 20f, y, 0));
        }
        idle(2);
    }

    private void selectTab(int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        idle(1);
    }

    private HistoryFragment history() {
        HistoryFragment history = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            history = fragment instanceof HistoryFragment ? (HistoryFragment) fragment : history;
        }
        return history;
    }

    private GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment fragment : history().getChildFragmentManager().getFragments()) {
            ((SupportMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map[0] = googleMap;
                }
            });
        }
        idle(1);
        assertNotNull(map[0]);
        return map[0];
    }
}
