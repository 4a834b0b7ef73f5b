package meteor.test.and.grade.internet.connection.speed;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import meteor.test.and.grade.internet.connection.speed.settings.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;

public class Application extends MultiDexApplication {
    private static Application instance = null;

    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess((Context) this)) {
            com.squareup.leakcanary.LeakCanary.install(this);
            instance = this;
            com.raltatia.datacollection.c_2.a(getApplicationContext());
            if (Preferences.getInstance().isDataCollectionEnabled()) {
                switch (Preferences.getInstance().getDataCollectionLevel()) {
                    case LOW:
                        com.raltatia.datacollection.b_2.b();
                        break;
                    case NORMAL:
                        com.raltatia.datacollection.b_2.c();
                        break;
                    case HIGH:
                        com.raltatia.datacollection.b_2.d();
                        break;
                    default:
                        break;
                }
            }
            AnalyticsTracker.INSTANCE.init(this);
        }
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
