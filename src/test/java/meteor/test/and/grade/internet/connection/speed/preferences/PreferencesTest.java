package meteor.test.and.grade.internet.connection.speed.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import meteor.test.and.grade.internet.connection.speed.preferences.AppPreferences.ColorBlindMode;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences.CollectionLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the settings screens write under one name is what the other screens read under another. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final AppPreferences appPreferences = AppPreferences.getInstance();
    private final Preferences preferences = Preferences.getInstance();

    @Test
    public void generalSettingsReachTheScreens() {
        assertTrue(preferences.isSwipeAllowed());
        assertTrue(preferences.isDrawerEnabled());
        appPreferences.setSwipeBetweenTabsEnabled(false);
        appPreferences.setSwipeToOpenMenuEnabled(false);
        assertFalse(preferences.isSwipeAllowed());
        assertFalse(preferences.isDrawerEnabled());

        appPreferences.setColorBlindMode(ColorBlindMode.COLOR_BLIND_BLUE);
        assertEquals(ColorBlindMode.NORMAL, preferences.getTheme());
        appPreferences.setColorBlindModeEnabled(true);
        assertEquals(ColorBlindMode.COLOR_BLIND_BLUE, preferences.getTheme());
    }

    @Test
    public void collectionLevelFromTheSliderIsTheOneTheStartApplies() {
        assertEquals(CollectionLevel.NORMAL, preferences.getCollectionLevel());
        preferences.setCollectionLevel(CollectionLevel.fromValue(2));
        assertEquals(CollectionLevel.HIGH, preferences.getCollectionLevel());
        assertEquals(0, CollectionLevel.LOW.getValue());
        assertEquals(CollectionLevel.NORMAL, CollectionLevel.fromValue(-1));
    }

    @Test
    public void welcomeTimeIsTheFirstLaunchAndShowOnceFlagsStay() {
        assertTrue(appPreferences.shouldShowWelcome());
        appPreferences.setWelcomeShownTime(1234L);
        appPreferences.setWelcomeCompleted();
        assertFalse(appPreferences.shouldShowWelcome());
        assertEquals(1234L, preferences.getFirstLaunchTime());

        assertFalse(preferences.hasShown("pref_monster_dialog_apps"));
        preferences.markShown("pref_monster_dialog_apps");
        assertTrue(preferences.hasShown("pref_monster_dialog_apps"));
    }

    @Test
    public void joiningTheGradingProgrammeAsksForOneReload() {
        preferences.shouldReload();
        preferences.setMeteoricExperienceEnabled(false);
        assertFalse(preferences.shouldReload());
        preferences.setMeteoricExperienceEnabled(true);
        assertTrue(preferences.isMeteoricExperienceEnabled());
        assertTrue(preferences.shouldReload());
        assertFalse(preferences.shouldReload());
    }
}
