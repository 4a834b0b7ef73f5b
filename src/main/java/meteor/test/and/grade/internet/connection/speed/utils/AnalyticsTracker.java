/*
 * Holds one shared Google Analytics instance and tracker, built from an XML tracker configuration,
 * and forwards events, screen views and activity start/stop to them. init must run first. The send
 * methods log and drop the hit while the tracker is null, but startTracking and stopTracking call
 * the analytics object directly.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * AnalyticsTracker
 * Singleton for Google Analytics
 */
public enum AnalyticsTracker {

    /**
     * The single enum constant gives one instance for the whole process.
     */
    INSTANCE;

    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    private GoogleAnalytics analytics;
    private Tracker tracker;

    public void init(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(R.xml.analytics_tracker);
    }

    public void sendEvent(String category, String action, String label, long id) {
        if (tracker == null) {
            Logger.debug(TAG, "Default analytics tracker == null");
        } else {
            // The id argument is sent as the event's numeric value.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(id)
                    .build());
        }
    }

    public void startTracking(Activity activity) {
        analytics.reportActivityStart(activity);
    }

    public void stopTracking(Activity activity) {
        analytics.reportActivityStop(activity);
    }

    public void sendScreen(String screenName) {
        if (tracker == null) {
            Logger.debug(TAG, "Default analytics tracker == null");
        } else {
            //Send custom screen.
            tracker.setScreenName(screenName);
            // The screen name stays set on the tracker, so later hits from it carry the same name
            // until it is changed.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

        }
    }

}
