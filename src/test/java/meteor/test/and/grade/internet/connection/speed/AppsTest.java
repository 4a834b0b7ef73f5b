package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.StoredSpeedResults;
import com.raltatia.datacollection.measurements.base.MeasurementDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app chooser, App performance and the grading of an app, each the way a user works it. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Before
    public void chooseTheFirstFiveApps() {
        AppChoiceCache.getInstance(); // opens the table (the first use seeds it)
        AppChoiceCache.clear();
        String[] names = {"Youtube", "Facebook", "WhatsApp", "Chrome", "Google Maps"};
        for (int i = 0; i < names.length; i++) {
            AppChoiceCache.insert(names[i], i);
        }
    }

    private static AppChooserActivity openChooser() {
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return chooser;
    }

    private static void drag(AppChooserActivity chooser, String from, String to) throws InterruptedException {
        assertTrue(LaunchApp.drag((View) LaunchApp.find(chooser, from).getParent(), LaunchApp.find(chooser, to)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the fly-back
    }

    private static List<String> chosen() {
        List<String> names = new ArrayList<>();
        for (AppRanking app : AppConfigLoader.getResults(RuntimeEnvironment.getApplication())) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void chooserSavesTheAppsDraggedIntoSlots() throws Exception {
        AppChooserActivity chooser = openChooser();
        drag(chooser, "Spotify", "appEmpty6");
        drag(chooser, "Youtube", "Instagram"); // out of its slot, back into the grid
        drag(chooser, "Skype", "appEmpty1");
        chooser.onSupportNavigateUp();

        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(Arrays.asList("Skype", "Facebook", "WhatsApp", "Chrome", "Google Maps", "Spotify"), chosen());
        GridLayout grid = chooser.findViewById(R.id.glApp_chooser);
        assertEquals(2, grid.getChildCount()); // Instagram and Youtube
    }

    @Test
    public void removingAnAppIsAChangeAndLeavesAnEmptySlot() throws Exception {
        AppChooserActivity chooser = openChooser();
        drag(chooser, "Youtube", "Spotify");
        GridLayout grid = chooser.findViewById(R.id.glApp_chooser);
        assertEquals(4, grid.getChildCount());
        // the emptied slot holds no app to drag
        LaunchApp.drag(chooser.findViewById(R.id.appEmpty1), LaunchApp.find(chooser, "Spotify"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, grid.getChildCount());
        chooser.onSupportNavigateUp();

        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(Arrays.asList("Facebook", "WhatsApp", "Chrome", "Google Maps"), chosen());
    }

    @Test
    public void aSavedAppShowsInItsOwnSlotWhenEarlierSlotsAreEmpty() throws Exception {
        AppChoiceCache.clear();
        AppChoiceCache.insert("Chrome", 3);
        AppChooserActivity chooser = openChooser();
        assertEquals("Chrome", ((TextView) chooser.findViewById(R.id.appEmpty4).findViewById(R.id.tvName)).getText().toString());
        drag(chooser, "Chrome", "appEmpty1");
        chooser.onSupportNavigateUp();
        assertEquals(Arrays.asList("Chrome"), chosen());
    }

    @Test
    public void gradingSendsAReportRowAndThanks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GradeAppExperienceActivity.class)
                .putExtra("extra_item_nr", 1);
        GradeAppExperienceActivity grade = Robolectric.buildActivity(GradeAppExperienceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = grade.findViewById(R.id.pager);
        View page = null;
        for (Fragment fragment : grade.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (((TextView) view.findViewById(R.id.tvExplanation)).getText().toString().contains("Facebook")) {
                page = view;
            }
        }
        assertEquals(1, pager.getCurrentItem());
        Button send = page.findViewById(R.id.btSend);
        ((Spinner) page.findViewById(R.id.spinnerActivities)).setSelection(3); // Photos
        ((Spinner) page.findViewById(R.id.spinnerTimeAgo)).setSelection(2); // 10 minutes ago
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(send.isEnabled()); // no rating yet
        page.findViewById(R.id.tbOk).performClick();
        ((TextView) page.findViewById(R.id.etCustomComment)).setText(" slow uploads ");
        assertTrue(send.isEnabled());
        assertTrue(LaunchApp.tap(send, 0.5f)); // a finger on the screen: no neighbouring card lies over Send
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor c = MeasurementDatabase.getInstance().getDatabase()
                .rawQuery("select * from " + CoreMeasurement.REPORT_TABLE + " order by _id desc limit 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("com.facebook.katana", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_PACKAGE")));
            assertEquals("photos", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_ACTIVITY")));
            assertEquals(600, c.getInt(c.getColumnIndexOrThrow("RP_APPQOE_LAST_USED")));
            assertEquals("OK", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_EXPERIENCE")));
            assertEquals("slow uploads", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_COMMENT")));
            // the row stays pending in the library's store, which later tests in this process share
            MeasurementDatabase.getInstance().getDatabase().delete(CoreMeasurement.REPORT_TABLE, "_id=?",
                    new String[] {c.getString(c.getColumnIndexOrThrow("_id"))});
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutThanks).getVisibility());
        assertEquals(0f, page.findViewById(R.id.layoutExperience).getAlpha(), 0f);
    }

    @Test
    public void gradingAndPerformancePagesComeBackWholeAfterARotation() {
        StoredSpeedResults.insert(System.currentTimeMillis(), 59.3, 18.0, "latest", 3000, 1500, 20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GradeAppExperienceActivity.class)
                .putExtra("extra_item_nr", 1);
        GradeAppExperienceActivity grade = Robolectric.buildActivity(GradeAppExperienceActivity.class, intent)
                .setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : grade.getSupportFragmentManager().getFragments()) {
            assertTrue(((TextView) fragment.getView().findViewById(R.id.tvExplanation)).getText().length() > 0);
            assertEquals(5, ((Spinner) fragment.getView().findViewById(R.id.spinnerTimeAgo)).getCount());
        }
        intent.setClass(RuntimeEnvironment.getApplication(), AppPerformanceActivity.class);
        AppPerformanceActivity performance = Robolectric.buildActivity(AppPerformanceActivity.class, intent)
                .setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(performance.getString(R.string.result_very_good), pageOf(performance, "Youtube")[0]);
        assertEquals("3", pageOf(performance, "Facebook")[2]);
    }

    @Test
    public void appPerformanceRatesTheLatestResultForEachApp() {
        StoredSpeedResults.insert(System.currentTimeMillis() - 60000, 59.3, 18.0, "older", 100, 50, 900);
        StoredSpeedResults.insert(System.currentTimeMillis(), 59.3, 18.0, "latest", 3000, 1500, 20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPerformanceActivity.class)
                .putExtra("extra_item_nr", 3);
        AppPerformanceActivity performance = Robolectric.buildActivity(AppPerformanceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = performance.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertTrue(pager.getHeight() > 0); // the monster, attached beside the pages, leaves them room
        // Chrome: 3000 kbit/s down and 1500 up are above its awesome bars (2000, 300)
        assertEquals(Rating.AWESOME, ((CircularTextView) performance.findViewById(R.id.ctvDownload)).getPerformance());
        assertEquals(Rating.AWESOME, ((CircularTextView) performance.findViewById(R.id.ctvUpload)).getPerformance());
        assertEquals(SpeedColors.INSTANCE.getColor(Rating.AWESOME), ((Circle) performance.findViewById(R.id.cDownload)).getColor());
        assertEquals(performance.getString(R.string.result_awesome), pageOf(performance, "Chrome")[0]);

        pager.setCurrentItem(0); // Youtube wants 5000 down for awesome
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Rating.VERY_GOOD, ((CircularTextView) performance.findViewById(R.id.ctvDownload)).getPerformance());
        assertEquals(Rating.AWESOME, ((CircularTextView) performance.findViewById(R.id.ctvUpload)).getPerformance());
        assertEquals(performance.getString(R.string.result_very_good), pageOf(performance, "Youtube")[0]);
        assertEquals(performance.getString(R.string.stream_video), pageOf(performance, "Youtube")[1]);
        assertEquals("3", pageOf(performance, "Facebook")[2]); // browse, stream_video, photos: once each
    }

    @Test
    public void joiningTheGradingProgrammeShowsTheGradeButton() {
        StoredSpeedResults.insert(System.currentTimeMillis() - 60000, 59.3, 18.0, "older", 100, 50, 900);
        StoredSpeedResults.insert(System.currentTimeMillis(), 59.3, 18.0, "latest", 3000, 1500, 20);
        Preferences.getInstance().markShown("pref_monster_dialog_app_performance");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPerformanceActivity.class)
                .putExtra("extra_item_nr", 2);
        AppPerformanceActivity performance = Robolectric.buildActivity(AppPerformanceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View page = pageView(performance, "WhatsApp");
        assertEquals(View.GONE, page.findViewById(R.id.layoutGradeExperience).getVisibility());

        performance.onMonsterClick(); // the grading programme's dialog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(LaunchApp.find(performance, "btPrimary").performClick()); // join
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Preferences.getInstance().isMeteoricExperienceEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutGradeExperience).getVisibility());

        page.findViewById(R.id.btGradeExperience).performClick();
        Intent grade = shadowOf(performance).getNextStartedActivity();
        assertEquals(GradeAppExperienceActivity.class.getName(), grade.getComponent().getClassName());
        assertEquals(2, grade.getIntExtra("extra_item_nr", -1));
    }

    private static View pageView(AppPerformanceActivity performance, String app) {
        for (Fragment fragment : performance.getSupportFragmentManager().getFragments()) {
            if (((TextView) fragment.getView().findViewById(R.id.tvName)).getText().toString().equals(app)) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The overall rating, the first activity and the number of activities shown on the page of that app. */
    private static String[] pageOf(AppPerformanceActivity performance, String app) {
        View view = pageView(performance, app);
        ViewGroup grid = view.findViewById(R.id.glActivity_performance);
        return new String[] {((TextView) view.findViewById(R.id.tvExpected_performance_value)).getText().toString(),
                ((TextView) grid.getChildAt(0).findViewById(R.id.tvActivity_name)).getText().toString(),
                String.valueOf(grid.getChildCount())};
    }
}
