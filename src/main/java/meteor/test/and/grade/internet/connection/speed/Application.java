/*
 * Sets up process-wide services when the app starts. Crash reporting is always set up. Outside the
 * leak-analyzer process it also starts leak detection, the shared context holder, a
 * data-collection frequency taken from saved preferences, and analytics. The instance is kept in a
 * static field so any code can reach the application context.
 */
package meteor.test.and.grade.internet.connection.speed;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.raltatia.datacollection.AppContext;

import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;

public class Application extends MultiDexApplication {
    private static Application instance = null;

    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        // LeakCanary runs its heap analysis in a separate process, so skipping the rest there
        // keeps that process from starting app services.
        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            com.squareup.leakcanary.LeakCanary.install(this);
            instance = this;
            AppContext.init(getApplicationContext());
            // Frequency is set only when collection is enabled, and a level outside the three
            // cases leaves the manager's frequency as it was.
            if (Preferences.getInstance().isDataCollectionEnabled()) {
                switch (Preferences.getInstance().getCollectionLevel()) {
                    case LOW:
                        com.raltatia.datacollection.DataCollectionManager.setLowFrequency();
                        break;
                    case NORMAL:
                        com.raltatia.datacollection.DataCollectionManager.setNormalFrequency();
                        break;
                    case HIGH:
                        com.raltatia.datacollection.DataCollectionManager.setHighFrequency();
                        break;
                    default:
                        break;
                }
            }
            AnalyticsTracker.INSTANCE.init(this);
        }
    }

    /**
     * Relies on onCreate having stored the instance: before that, or in the analyzer process,
     * instance is null.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
