package meteor.test.and.grade.internet.connection.speed.preferences;

import android.content.SharedPreferences;

/**
 * The app's settings and show-once flags, in the same store as {@link AppPreferences}: the swipe,
 * menu and colour-blind settings are read here from the values that the general settings write
 * there.
 */
public class Preferences {

    /** The data-collection level, its value being the level's index on the settings slider. */
    public enum CollectionLevel {
        LOW, NORMAL, HIGH;

        public int getValue() {
            return ordinal();
        }

        public static CollectionLevel fromValue(int value) {
            return value >= 0 && value < values().length ? values()[value] : NORMAL;
        }
    }

    /** Which results the dashboard map shows. */
    public enum ResultFilter {ALL, BEST, WORST}

    private static final String KEY_MONSTER_TIPS = "pref_monster_tips_enabled";
    private static final String KEY_MONSTER_ENABLED = "pref_monster_enabled";
    private static final String KEY_MONSTER_POSITION = "pref_monster_position";
    private static final String KEY_RATED = "pref_rated";
    private static final String KEY_RATE_ELIGIBLE = "pref_rate_eligible";
    private static final String KEY_LAST_RATE_TIME = "pref_last_rate_time";
    private static final String KEY_PAID_USER = "pref_paid_user";
    private static final String KEY_METEORIC_EXPERIENCE = "pref_meteoric_experience_enabled";
    private static final String KEY_DATA_COLLECTION = "pref_data_collection_enabled";
    private static final String KEY_COLLECTION_LEVEL = "pref_data_collection_level";
    private static final String KEY_FILTER = "pref_dashboard_filter";

    private static Preferences instance;

    /** Set when the grading programme setting changes, until a screen showing it reloads. */
    private boolean reloadNeeded = false;

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    private SharedPreferences store() {
        return AppPreferences.store();
    }

    private void put(String key, boolean value) {
        store().edit().putBoolean(key, value).apply();
    }

    /** Whether the show-once dialog under this key has been shown (and dismissed). */
    public boolean hasShown(String key) {
        return store().getBoolean(key, false);
    }

    public void markShown(String key) {
        put(key, true);
    }

    public boolean isMonsterTipsEnabled() {
        return store().getBoolean(KEY_MONSTER_TIPS, true);
    }

    public void setMonsterTipsEnabled(boolean enabled) {
        put(KEY_MONSTER_TIPS, enabled);
    }

    public boolean isMonsterEnabled() {
        return store().getBoolean(KEY_MONSTER_ENABLED, true);
    }

    public void setMonsterEnabled(boolean enabled) {
        put(KEY_MONSTER_ENABLED, enabled);
    }

    /** The index of the screen anchor that the monster sits at. */
    public int getPosition() {
        return store().getInt(KEY_MONSTER_POSITION, 0);
    }

    public void setPosition(int position) {
        store().edit().putInt(KEY_MONSTER_POSITION, position).apply();
    }

    public boolean hasRated() {
        return store().getBoolean(KEY_RATED, false);
    }

    public void setRated() {
        put(KEY_RATED, true);
    }

    public boolean isRateEligible() {
        return store().getBoolean(KEY_RATE_ELIGIBLE, true);
    }

    public long getLastRateTime() {
        return store().getLong(KEY_LAST_RATE_TIME, 0);
    }

    public void setLastRateTime(long time) {
        store().edit().putLong(KEY_LAST_RATE_TIME, time).apply();
    }

    public long getFirstLaunchTime() {
        return store().getLong(AppPreferences.KEY_FIRST_LAUNCH_TIME, 0);
    }

    public boolean isPaidUser() {
        return store().getBoolean(KEY_PAID_USER, false);
    }

    public boolean isSwipeAllowed() {
        return AppPreferences.getInstance().isSwipeBetweenTabsEnabled();
    }

    public boolean isDrawerEnabled() {
        return AppPreferences.getInstance().isSwipeToOpenMenuEnabled();
    }

    /** The colour-blind mode chosen in the general settings, or NORMAL while that mode is off. */
    public AppPreferences.ColorBlindMode getTheme() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        return appPreferences.isColorBlindModeEnabled() ? appPreferences.getColorBlindMode() : AppPreferences.ColorBlindMode.NORMAL;
    }

    /** Whether the user has joined the grading programme, which shows the grade-this-app button. */
    public boolean isMeteoricExperienceEnabled() {
        return store().getBoolean(KEY_METEORIC_EXPERIENCE, false);
    }

    public void setMeteoricExperienceEnabled(boolean enabled) {
        if (enabled != isMeteoricExperienceEnabled()) {
            reloadNeeded = true;
        }
        put(KEY_METEORIC_EXPERIENCE, enabled);
    }

    /** True once after the grading programme setting has changed. */
    public boolean shouldReload() {
        boolean reload = reloadNeeded;
        reloadNeeded = false;
        return reload;
    }

    public boolean isDataCollectionEnabled() {
        return store().getBoolean(KEY_DATA_COLLECTION, true);
    }

    public void setDataCollectionEnabled(boolean enabled) {
        put(KEY_DATA_COLLECTION, enabled);
    }

    public CollectionLevel getCollectionLevel() {
        return CollectionLevel.fromValue(store().getInt(KEY_COLLECTION_LEVEL, CollectionLevel.NORMAL.getValue()));
    }

    public void setCollectionLevel(CollectionLevel level) {
        store().edit().putInt(KEY_COLLECTION_LEVEL, level.getValue()).apply();
    }

    public ResultFilter getFilter() {
        return ResultFilter.valueOf(store().getString(KEY_FILTER, ResultFilter.ALL.name()));
    }

    public void setFilter(ResultFilter filter) {
        store().edit().putString(KEY_FILTER, filter.name()).apply();
    }
}
