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
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.base.MeasurementDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;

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
        send.performClick();

        try (Cursor c = MeasurementDatabase.getInstance().getDatabase()
                .rawQuery("select * from " + CoreMeasurement.REPORT_TABLE + " order by _id desc limit 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("com.facebook.katana", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_PACKAGE")));
            assertEquals("photos", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_ACTIVITY")));
            assertEquals(600, c.getInt(c.getColumnIndexOrThrow("RP_APPQOE_LAST_USED")));
            assertEquals("OK", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_EXPERIENCE")));
            assertEquals("slow uploads", c.getString(c.getColumnIndexOrThrow("RP_APPQOE_COMMENT")));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutThanks).getVisibility());
        assertEquals(0f, page.findViewById(R.id.layoutExperience).getAlpha(), 0f);
    }
}
