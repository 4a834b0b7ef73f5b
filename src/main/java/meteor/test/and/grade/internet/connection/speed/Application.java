package meteor.test.and.grade.internet.connection.speed;

import a.a.a.a.c_2;

import android.content.Context;
import android.support.b.b_2;

import com.raltatia.datacollection.AppContext;

import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;

public class Application extends b_2 {
    private static Application instance = null;

    public void onCreate() {
        super.onCreate();
        c_2.a(this, new com.a.a.a_2());
        if (!com.c.a.a_2.a((Context) this)) {
            com.c.a.a_2.a(this);
            instance = this;
            AppContext.init(getApplicationContext());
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

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
