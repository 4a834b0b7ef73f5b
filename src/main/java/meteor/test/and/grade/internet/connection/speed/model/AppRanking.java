/*
 * Wraps one app's configuration together with its position in the user's cached app choices. The
 * constructor looks the app name up once, so validity and index are fixed at construction and
 * later cache changes are not seen.
 */
package meteor.test.and.grade.internet.connection.speed.model;

import android.content.Context;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;

public class AppRanking {

    private boolean valid;
    /**
     * Stays -1 when the name is not in the cache.
     */
    private int index = -1;
    private AppConfig config;

    public AppRanking(AppConfig config) {
        this.config = config;

        AppChoiceCache.getInstance();
        valid = AppChoiceCache.contains(getName());
        if (valid) {
            index = AppChoiceCache.getInstance().getOrder(getName());
        }
    }

    public String getName() {
        return config.getAppName();
    }

    public int getIconResId(Context context) {
        return config.getIconResId(context);
    }

    public boolean isValid() {
        return valid;
    }

    public int getIndex() {
        return index;
    }

    public AppConfig getConfig() {
        return config;
    }
}
