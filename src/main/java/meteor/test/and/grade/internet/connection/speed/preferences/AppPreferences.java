package meteor.test.and.grade.internet.connection.speed.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import meteor.test.and.grade.internet.connection.speed.Application;

/**
 * The welcome and general settings, kept in the same store as {@link Preferences}, so that what
 * the settings screens write here is what the other screens read there.
 */
public class AppPreferences {

    public enum ColorBlindMode {NORMAL, COLOR_BLIND_RED, COLOR_BLIND_BLUE, COLOR_BLIND_GREEN, COLOR_BLIND_MONOCHROME}

    static final String FILE_NAME = "preferences";
    static final String KEY_WELCOME_COMPLETED = "pref_welcome_completed";
    static final String KEY_FIRST_LAUNCH_TIME = "pref_first_launch_time";
    static final String KEY_SWIPE_BETWEEN_TABS = "pref_swipe_between_tabs";
    static final String KEY_SWIPE_TO_OPEN_MENU = "pref_swipe_to_open_menu";
    static final String KEY_COLOR_BLIND_ENABLED = "pref_color_blind_enabled";
    static final String KEY_COLOR_BLIND_MODE = "pref_color_blind_mode";

    private static AppPreferences instance;

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    static SharedPreferences store() {
        return Application.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean shouldShowWelcome() {
        return !store().getBoolean(KEY_WELCOME_COMPLETED, false);
    }

    public void setWelcomeCompleted() {
        store().edit().putBoolean(KEY_WELCOME_COMPLETED, true).apply();
    }

    /** The welcome shows until it is completed, so its time is the first launch's. */
    public void setWelcomeShownTime(long time) {
        store().edit().putLong(KEY_FIRST_LAUNCH_TIME, time).apply();
    }

    public boolean isSwipeBetweenTabsEnabled() {
        return store().getBoolean(KEY_SWIPE_BETWEEN_TABS, true);
    }

    public void setSwipeBetweenTabsEnabled(boolean enabled) {
        store().edit().putBoolean(KEY_SWIPE_BETWEEN_TABS, enabled).apply();
    }

    public boolean isSwipeToOpenMenuEnabled() {
        return store().getBoolean(KEY_SWIPE_TO_OPEN_MENU, true);
    }

    public void setSwipeToOpenMenuEnabled(boolean enabled) {
        store().edit().putBoolean(KEY_SWIPE_TO_OPEN_MENU, enabled).apply();
    }

    public boolean isColorBlindModeEnabled() {
        return store().getBoolean(KEY_COLOR_BLIND_ENABLED, false);
    }

    public void setColorBlindModeEnabled(boolean enabled) {
        store().edit().putBoolean(KEY_COLOR_BLIND_ENABLED, enabled).apply();
    }

    public ColorBlindMode getColorBlindMode() {
        return ColorBlindMode.valueOf(store().getString(KEY_COLOR_BLIND_MODE, ColorBlindMode.NORMAL.name()));
    }

    public void setColorBlindMode(ColorBlindMode mode) {
        store().edit().putString(KEY_COLOR_BLIND_MODE, mode.name()).apply();
    }
}
