package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.StoredSpeedResults;

import java.lang.reflect.Field;
import java.time.Duration;

import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.animation.CircleAnimator;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.listeners.AnimationEndListener;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The monster: its tips on Main and the app screens, the bin and the switch, its anchors, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MonsterTest {

    @Before
    public void freshSingletons() throws Exception {
        // an earlier test's singletons hold the views, database and flags of its own application
        set(MonsterManager.class, "instance", null);
        set(MonsterDialog.class, "instance", null);
        set(SpeedDatabase.class, "instance", null);
        set(SpeedDatabase.class, "database", null);
        set(MainActivity.class, "initialized", false);
    }

    @Test
    public void welcomeTipShowsAndItsButtonsWork() throws Exception {
        MainActivity main = start(MainActivity.class);
        assertEquals(main.getString(R.string.monster_dialog_title_presentation), title(main));
        click(main, R.id.btSecondary); // Skip: no more tips on their own
        assertFalse(MonsterDialog.getInstance().isShowing());
        assertTrue(Preferences.getInstance().hasShown("pref_monster_dialog_welcome"));
        assertFalse(Preferences.getInstance().isMonsterTipsEnabled());

        main.getSharedPreferences("preferences", 0).edit().clear().commit();
        Preferences.getInstance().markShown("pref_monster_dialog_run_speedtest"); // no tip follows
        freshSingletons();
        main = start(MainActivity.class);
        assertEquals(main.getString(R.string.monster_dialog_title_presentation), title(main));
        click(main, R.id.btPrimary); // Got it
        assertFalse(MonsterDialog.getInstance().isShowing());
        assertTrue(Preferences.getInstance().hasShown("pref_monster_dialog_welcome"));
        assertTrue(Preferences.getInstance().isMonsterTipsEnabled());
    }

    @Test
    public void dialogAskedForBeforeTheMascotIsReadyShowsOnceItIs() throws Exception {
        MonsterDialog.getInstance(); // the drawer moving before Main's layout, say
        MainActivity main = start(MainActivity.class);
        assertEquals(main.getString(R.string.monster_dialog_title_presentation), title(main));
    }

    @Test
    public void cancelledMoveRunsNoEndCallback() {
        final boolean[] ended = {false};
        CircleAnimator animator = new CircleAnimator(RuntimeEnvironment.getApplication());
        animator.animate(new View(RuntimeEnvironment.getApplication()), 10, 10, 0, 300, new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                ended[0] = true;
            }
        });
        animator.cancel();
        idle(1);
        assertFalse(ended[0]);
    }

    @Test
    public void tapOnTheMascotShowsEachTabsTip() throws Exception {
        Preferences.getInstance().markShown("pref_monster_dialog_welcome");
        MainActivity main = start(MainActivity.class);
        assertFalse(MonsterDialog.getInstance().isShowing());
        tapMonster();
        assertEquals(main.getString(R.string.monster_dialog_title_speedtest), title(main));
        View start = main.findViewById(R.id.btStartTest);
        final boolean[] started = {false};
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                started[0] = true;
            }
        });
        LaunchApp.tap(start, 0.5f); // the spotlight passes the tap on to the button it points at
        idle(1);
        assertTrue(started[0]);
        assertFalse(MonsterDialog.getInstance().isShowing());

        TabLayout tabs = main.findViewById(R.id.tabs);
        int[] titles = {R.string.monster_dialog_title_dashboard, R.string.monster_dialog_historytab_title};
        String[] flags = {"pref_monster_dialog_dashboard", "pref_monster_dialog_history"};
        for (int tab = 1; tab <= 2; tab++) {
            tabs.getTabAt(tab).select();
            idle(1);
            tapMonster();
            assertEquals(main.getString(titles[tab - 1]), title(main));
            click(main, R.id.btPrimary);
            assertFalse(MonsterDialog.getInstance().isShowing());
            assertTrue(Preferences.getInstance().hasShown(flags[tab - 1]));
        }
    }

    @Test
    public void appScreensShowTheirTips() throws Exception {
        AppChooserActivity chooser = start(AppChooserActivity.class);
        tapMonster();
        assertEquals(chooser.getString(R.string.monster_dialog_appchooser_title), title(chooser));
        click(chooser, R.id.btPrimary);
        assertTrue(Preferences.getInstance().hasShown("pref_monster_dialog_app_chooser"));

        StoredSpeedResults.insertDaysAgo(0); // the result whose apps it shows
        AppPerformanceActivity performance = start(AppPerformanceActivity.class);
        tapMonster();
        assertEquals(performance.getString(R.string.monster_dialog_appperformance_title), title(performance));
    }

    @Test
    public void dropOnTheBinTurnsItOffUntilTheSwitch() throws Exception {
        Preferences.getInstance().markShown("pref_monster_dialog_welcome");
        MainActivity main = start(MainActivity.class);
        View monster = MonsterManager.getInstance().getMonsterContainer();
        LaunchApp.dragMonster("bin");
        idle(1);
        assertFalse(Preferences.getInstance().isMonsterEnabled());
        assertEquals(View.GONE, monster.getVisibility());
        tapMonster(); // nothing left to tap
        assertFalse(MonsterDialog.getInstance().isShowing());
        meteor.test.and.grade.internet.connection.speed.customviews.Switch monsterSwitch = main.findViewById(R.id.switchMonster);
        assertFalse(monsterSwitch.isChecked());
    }

    @Test
    public void dropSnapsToTheNearestOfSixAnchorsWhichTheNextStartKeeps() throws Exception {
        Preferences.getInstance().markShown("pref_monster_dialog_welcome");
        MainActivity main = start(MainActivity.class);
        View root = main.findViewById(R.id.activity_main);
        int size = root.getWidth() / 5;
        LaunchApp.dragMonster("0.9:0.55"); // right, middle
        idle(1);
        assertEquals(4, Preferences.getInstance().getPosition());
        View monster = MonsterManager.getInstance().getMonsterContainer();
        assertEquals(root.getWidth() - size * 0.75f, monster.getX(), 1);
        assertEquals(root.getHeight() / 4 * 2, monster.getY(), 1);

        freshSingletons();
        start(MainActivity.class);
        monster = MonsterManager.getInstance().getMonsterContainer();
        assertEquals(root.getHeight() / 4 * 2, monster.getY(), 1);
        assertTrue(monster.getX() > root.getWidth() / 2);
    }

    @Test
    public void ratePromptLeadsToTheMessageOrTheMarket() throws Exception {
        Preferences.getInstance().markShown("pref_monster_dialog_welcome");
        Preferences.getInstance().markShown("pref_monster_dialog_run_speedtest");
        StoredSpeedResults.insertDaysAgo(4);
        for (int i = 0; i < 4; i++) {
            StoredSpeedResults.insertDaysAgo(0);
        }
        MainActivity main = start(MainActivity.class);
        for (int stars : new int[]{3, 5}) {
            finishTest(main);
            assertEquals(main.getString(R.string.monster_rate_title), title(main));
            assertFalse(main.findViewById(R.id.btPrimary).isEnabled()); // Rate waits for the stars
            click(main, main.getResources().getIdentifier("ratingStar" + stars, "id", main.getPackageName()));
            assertTrue(main.findViewById(R.id.btPrimary).isEnabled());
            click(main, R.id.btPrimary);
            if (stars < 5) {
                Intent message = shadowOf(main).getNextStartedActivity();
                assertEquals(MessageMonsterActivity.class.getName(), message.getComponent().getClassName());
                assertEquals(3, message.getIntExtra("RATING_VALUE", 0));
                assertFalse(Preferences.getInstance().hasRated());
                Preferences.getInstance().setLastRateTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
            }
        }
        assertEquals(main.getString(R.string.thanks), title(main));
        click(main, R.id.btPrimary); // Yes: the store's page of the app
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
        assertTrue(Preferences.getInstance().hasRated());
    }

    @Test
    public void ratePromptNeedsFiveResultsTheFirstThreeDaysOldAWeekSinceTheLastAndNoRating() throws Exception {
        Preferences.getInstance().markShown("pref_monster_dialog_welcome");
        Preferences.getInstance().markShown("pref_monster_dialog_run_speedtest");
        long tooRecent = StoredSpeedResults.insertDaysAgo(2);
        StoredSpeedResults.insertDaysAgo(4);
        StoredSpeedResults.insertDaysAgo(0);
        StoredSpeedResults.insertDaysAgo(0);
        StoredSpeedResults.insertDaysAgo(0);
        MainActivity main = start(MainActivity.class);
        finishTest(main); // five, but the first only two days old
        assertFalse(MonsterDialog.getInstance().isShowing());

        SpeedDatabase.getInstance().deleteById((int) tooRecent);
        finishTest(main); // the first four days old, but four results
        assertFalse(MonsterDialog.getInstance().isShowing());

        StoredSpeedResults.insertDaysAgo(0);
        Preferences.getInstance().setLastRateTime(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
        finishTest(main); // prompted six days ago
        assertFalse(MonsterDialog.getInstance().isShowing());

        Preferences.getInstance().setLastRateTime(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        finishTest(main);
        assertEquals(main.getString(R.string.monster_rate_title), title(main));
        click(main, R.id.btSecondary); // Not now
        assertFalse(MonsterDialog.getInstance().isShowing());
        assertTrue(System.currentTimeMillis() - Preferences.getInstance().getLastRateTime() < 60000);

        Preferences.getInstance().setLastRateTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        Preferences.getInstance().setRated();
        finishTest(main);
        assertFalse(MonsterDialog.getInstance().isShowing());
    }

    private static <T extends Activity> T start(Class<T> activity) {
        T started = Robolectric.buildActivity(activity).setup().get();
        idle(4);
        return started;
    }

    private static void finishTest(MainActivity main) {
        main.onSpeedtestFinished(SpeedDatabase.getInstance().getLatest());
        idle(1);
    }

    private static void tapMonster() {
        LaunchApp.tap(MonsterManager.getInstance().getMonsterContainer(), 0.5f);
        idle(1);
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle(1);
    }

    private static String title(Activity activity) {
        assertTrue(MonsterDialog.getInstance().isShowing());
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
