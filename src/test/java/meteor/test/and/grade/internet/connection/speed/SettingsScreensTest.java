package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.datacollection.CollectionSettings.CollectionSpeed;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MeteoricExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.NewSettingsActivity;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsDataCollectionActivity;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsGeneralActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomViewPager;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens: each control's value is stored and read back where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(500); // the custom switches place their thumbs once measured
        return activity;
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Drawer "Settings" -> General turns both swipes off; Main applies them when settings return. */
    @Test
    public void swipeSettingsReachMainThroughTheDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(4000); // the intro keeps tabs and drawer off for a while
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        assertTrue(pager.isSwipeEnabled());
        shadowOf(main).getNextStartedActivity(); // the location permission prompt

        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        NewSettingsActivity settings = start(NewSettingsActivity.class, settingsIntent);
        android.content.pm.PackageInfo app = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0);
        assertEquals(app.versionName + " (" + app.versionCode + ")", ((TextView) settings.findViewById(R.id.tvMeteorVersion)).getText().toString());
        assertEquals(SettingsDataCollectionActivity.class.getName(),
                clickAndGetStarted(settings, R.id.cardSettingsDataCollection).getComponent().getClassName());
        assertEquals(MeteoricExperienceActivity.class.getName(),
                clickAndGetStarted(settings, R.id.cardSettingsMeteoricExperience).getComponent().getClassName());
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class, clickAndGetStarted(settings, R.id.cardSettingsGeneral));
        ((Switch) general.findViewById(R.id.swSwipeBetweenTabs)).toggle();
        ((Switch) general.findViewById(R.id.swSwipeToOpenMenu)).toggle();

        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertFalse(pager.isSwipeEnabled());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START));
    }

    /** Each colour-blind mode chosen is the theme of the next screen; permission rows follow grants. */
    @Test
    public void colourBlindModesBecomeThemesAndPermissionRowsFollowGrants() {
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class, null);
        int normalPoor = SpeedColors.INSTANCE.resolveAttribute(general, R.attr.speed_poor);
        ((Switch) general.findViewById(R.id.swColourBlindMode)).toggle();
        Set<Integer> colours = new HashSet<>();
        colours.add(normalPoor);
        for (int mode : new int[]{R.id.rbRedBlind, R.id.rbGreenBlind, R.id.rbBlueBlind, R.id.rbMonoBlind}) {
            general.findViewById(mode).performClick();
            general = start(SettingsGeneralActivity.class, null);
            colours.add(SpeedColors.INSTANCE.resolveAttribute(general, R.attr.speed_poor));
            assertTrue(((android.widget.RadioButton) general.findViewById(mode)).isChecked());
        }
        assertEquals(5, colours.size()); // normal and four modes, each its own colours

        TextView status = general.findViewById(R.id.tvLocationStatus);
        assertEquals(general.getString(R.string.location_access_is_off), status.getText().toString());
        assertEquals(SpeedColors.INSTANCE.resolveAttribute(general, R.attr.settings_text_permission_denied), status.getCurrentTextColor());
        Intent appSettings = clickAndGetStarted(general, R.id.btChangeLocationPermission);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + general.getPackageName(), appSettings.getData().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(general).receiveResult(appSettings, Activity.RESULT_CANCELED, null);
        assertEquals(general.getString(R.string.location_access_is_on), status.getText().toString());
        assertEquals(general.getString(R.string.settings_deny_permission),
                ((Button) general.findViewById(R.id.btChangeLocationPermission)).getText().toString());
    }

    /** The slider sets the library's speed and the stored level; the switch stops and restarts it. */
    @Test
    public void dataCollectionSliderAndSwitchDriveTheLibrary() {
        SettingsDataCollectionActivity screen = start(SettingsDataCollectionActivity.class, null);
        TimeSlider slider = screen.findViewById(R.id.sliderDataCollection);
        assertEquals(Preferences.CollectionLevel.NORMAL.getValue(), slider.getValue());
        slider.animateToIndex(2); // what a tap on "High" does
        idle(1000);
        assertEquals(Preferences.CollectionLevel.HIGH, Preferences.getInstance().getCollectionLevel());
        assertEquals(CollectionSpeed.FASTER.value, DeviceInfo.getCollectionSpeed());
        assertEquals(screen.getString(R.string.data_contribution_high),
                ((TextView) screen.findViewById(R.id.tvContributionLevel)).getText().toString());

        Switch collection = screen.findViewById(R.id.swDataCollection);
        collection.toggle();
        assertFalse(Preferences.getInstance().isDataCollectionEnabled());
        assertEquals(CollectionSpeed.NONE.value, DeviceInfo.getCollectionSpeed());
        collection.toggle();
        idle(300);
        assertTrue(Preferences.getInstance().isDataCollectionEnabled());
        assertEquals(CollectionSpeed.FASTER.value, DeviceInfo.getCollectionSpeed());

        collection.toggle(); // off, on and off again within the switching-on delay
        collection.toggle();
        collection.toggle();
        idle(300);
        assertFalse(Preferences.getInstance().isDataCollectionEnabled());
        assertEquals(CollectionSpeed.NONE.value, DeviceInfo.getCollectionSpeed());
        assertFalse(slider.isEnabled());
    }

    /** A tap on a stop picks it, also on a slider placed after a margin. */
    @Test
    public void tapOnAStopPicksItBesideAMargin() {
        SettingsDataCollectionActivity screen = start(SettingsDataCollectionActivity.class, null);
        TimeSlider slider = screen.findViewById(R.id.sliderDataCollection);
        ((ViewGroup.MarginLayoutParams) slider.getLayoutParams()).leftMargin = slider.getWidth() / 2;
        slider.requestLayout();
        idle(100);
        LaunchApp.tap(slider, 0.1f); // on "Low"
        idle(1000);
        assertEquals(Preferences.CollectionLevel.LOW, Preferences.getInstance().getCollectionLevel());
        LaunchApp.tap(slider, 0.9f); // on "High"
        idle(1000);
        assertEquals(Preferences.CollectionLevel.HIGH, Preferences.getInstance().getCollectionLevel());
    }

    /** The level stored by the slider is the library's speed at the next start; off starts nothing. */
    @Test
    public void storedLevelMapsToTheLibrarySpeedAtTheNextStart() {
        Application application = (Application) RuntimeEnvironment.getApplication();
        Preferences.CollectionLevel[] levels = Preferences.CollectionLevel.values();
        CollectionSpeed[] speeds = {CollectionSpeed.SLOWER, CollectionSpeed.STANDARD, CollectionSpeed.FASTER};
        for (int i = 0; i < levels.length; i++) {
            Preferences.getInstance().setCollectionLevel(levels[i]);
            application.onCreate();
            assertEquals(levels[i].name(), speeds[i].value, DeviceInfo.getCollectionSpeed());
        }

        com.raltatia.datacollection.DataCollectionManager.stop();
        Preferences.getInstance().setDataCollectionEnabled(false);
        application.onCreate();
        assertEquals(CollectionSpeed.NONE.value, DeviceInfo.getCollectionSpeed());
    }

    /** A label set on a shown switch is the one drawn. */
    @Test
    public void labelSetOnAShownSwitchIsDrawn() {
        Switch programme = start(MeteoricExperienceActivity.class, null).findViewById(R.id.swMeteoricExperience);
        programme.setLabelSwitchOff("No"); // it shows off
        final List<String> drawn = new ArrayList<>();
        programme.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals(Arrays.asList("No"), drawn);
    }

    /** The grading-programme switch is stored where the app-performance screens read it. */
    @Test
    public void gradingProgrammeSwitchIsStored() {
        MeteoricExperienceActivity screen = start(MeteoricExperienceActivity.class, null);
        Switch programme = screen.findViewById(R.id.swMeteoricExperience);
        assertFalse(programme.isChecked());
        programme.toggle();
        assertTrue(Preferences.getInstance().isMeteoricExperienceEnabled());
        assertTrue(((Switch) start(MeteoricExperienceActivity.class, null).findViewById(R.id.swMeteoricExperience)).isChecked());
    }
}
