package meteor.test.and.grade.internet.connection.speed.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.StoredResults;

import java.time.Duration;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServers;

/** Main's Dashboard tab over results stored at places, and the statistics and best / worst rules it reads. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardTest {

    @After
    public void forgetLocationClient() throws Exception { // it holds this test's application
        clear(com.raltatia.datacollection.measurements.device.LocationMeasurement.class, "apiClient");
    }

    @Before
    public void freshDatabase() throws Exception {
        StandInServers.start(); // the core reading asks the public IP service
        // an earlier test's database and location client (of its own application) are gone
        for (String name : new String[]{"instance", "database"}) {
            clear(SpeedDatabase.class, name);
        }
        clear(com.raltatia.datacollection.measurements.device.LocationMeasurement.class, "apiClient");
    }

    @Test
    public void dashboardShowsStatisticsFilteredMarkersLocationMonsterAndMessage() throws Exception {
        StoredResults.store(52.3702, 4.8952, ConnectivityManager.TYPE_WIFI, 24000, 6000);
        StoredResults.store(48.8566, 2.3522, ConnectivityManager.TYPE_MOBILE, 3000, 800);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(4);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle(1);

        assertEquals("2 2 50% 50%", text(main, R.id.tvTopStatsTestsValue) + " " + text(main, R.id.tvTopStatsPlacesValue)
                + " " + text(main, R.id.tvTopStatsPercenteCellValue) + " " + text(main, R.id.tvTopStatsPercenteWifiValue));
        String paris = "marker Mobile at 48.8566, 2.3522";
        assertTrue(map(main), map(main).startsWith("camera 48.8566, 2.3522 zoom 12\n" + paris + " selected\nmarker"));
        assertTrue(map(main), map(main).contains(" at 52.3702, 4.8952"));

        main.findViewById(R.id.tbBestResult).performClick();
        idle(1);
        assertFalse(map(main), map(main).contains(paris));
        assertTrue(map(main), map(main).endsWith(" at 52.3702, 4.8952 selected"));
        main.findViewById(R.id.tbWorstResult).performClick();
        idle(1);
        assertTrue(map(main), map(main).endsWith("zoom 12\n" + paris + " selected"));
        assertEquals(Preferences.ResultFilter.WORST, Preferences.getInstance().getFilter());
        assertTrue(((android.widget.Checkable) main.findViewById(R.id.tbWorstResult)).isChecked());
        assertFalse(((android.widget.Checkable) main.findViewById(R.id.tbBestResult)).isChecked());

        // the user is elsewhere now: the button centres the map there
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(51.5074);
        user.setLongitude(-0.1278);
        user.setTime(System.currentTimeMillis());
        user.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(user);
        main.findViewById(R.id.fabLocation).performClick();
        assertTrue(map(main), map(main).startsWith("camera 51.5074, -0.1278 zoom 12\n"));
        assertEquals(View.GONE, main.findViewById(R.id.layoutGpsSwitchedOn).getVisibility());

        View monsterSwitch = main.findViewById(R.id.switchMonster);
        tap(monsterSwitch);
        assertFalse(Preferences.getInstance().isMonsterEnabled());
        tap(monsterSwitch);
        assertTrue(Preferences.getInstance().isMonsterEnabled());

        main.findViewById(R.id.btMessage).performClick();
        assertEquals(MessageMonsterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statisticsCountTestsPlacesAndConnections() throws Exception {
        SpeedDatabase db = SpeedDatabase.getInstance();
        assertEquals(0, db.getCount());
        assertEquals(0, db.getDistinctLocationCount());
        assertEquals(0, Math.round(db.getMobileRatio() * 100.0f)); // no tests: 0 % either way
        StoredResults.store(52.3702, 4.8952, ConnectivityManager.TYPE_WIFI, 24000, 6000);
        StoredResults.store(52.3740, 4.8990, ConnectivityManager.TYPE_MOBILE, 3000, 800); // the same 1/50 degree
        StoredResults.store(52.3702, 4.9300, ConnectivityManager.TYPE_WIFI, 9000, 900); // the next one east
        assertEquals(3, db.getCount());
        assertEquals(2, db.getDistinctLocationCount());
        assertEquals(33, Math.round(db.getMobileRatio() * 100.0f));
        assertEquals(67, Math.round(db.getNonMobileRatio() * 100.0f));
    }

    @Test
    public void bestAndWorstGoBySumOfDownloadAndUpload() throws Exception {
        assertNull(SpeedDatabase.getInstance().getBestRecord());
        assertNull(SpeedDatabase.getInstance().getWorstRecord());
        StoredResults.store(1, 1, ConnectivityManager.TYPE_WIFI, 9000, 500);
        long best = StoredResults.store(2, 2, ConnectivityManager.TYPE_WIFI, 6000, 5000);
        StoredResults.store(3, 3, ConnectivityManager.TYPE_MOBILE, 1000, 4000);
        long worst = StoredResults.store(4, 4, ConnectivityManager.TYPE_MOBILE, 3000, 1000);
        assertEquals(best, SpeedDatabase.getInstance().getBestRecord().getRowId());
        assertEquals(worst, SpeedDatabase.getInstance().getWorstRecord().getRowId());
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** What the stand-in map in the Dashboard's map container lists. */
    private static String map(MainActivity main) {
        ViewGroup mapView = (ViewGroup) ((ViewGroup) main.findViewById(R.id.mapContainer)).getChildAt(0);
        return ((TextView) mapView.getChildAt(0)).getText().toString();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
