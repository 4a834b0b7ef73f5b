/*
 * Static helpers used across the app: unit conversion and screen size, location and mobile-data
 * checks, version strings, theme selection, units for the speed circle, a JSON summary of app
 * ratings for a result, and a jitter generator. The only state they hold is one Random, shared by
 * randomInRange and RandomJitter. Several helpers log a failure and return a default value instead
 * of throwing.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application utils
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * A single Random serves randomInRange and every RandomJitter.
     */
    private static Random random = new Random();

    public static float dipToPixelsFloat(Context context, float dipValue) {
        // The result is not rounded: 10 dp at density 2.75 gives 27.5 px.
        return dipValue * context.getResources().getDisplayMetrics().density;
    }

    public static int dipToPixels(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5, cast to 28, where a plain cast would give 27.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int getScreenWidth() {
        // Uses the system resources, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = false;
        // KitKat added LOCATION_MODE; older releases only expose the list of allowed providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Any mode other than off counts as enabled; if the setting is missing, the result
                // stays false.
                locationEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException ex) {
                Logger.logExceptionWithTag(TAG, ex);
            }
        } else {
            try {
                // A null or empty provider list means no provider is allowed.
                locationEnabled = !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
            } catch (Exception ex) {
                Logger.logExceptionWithTag(TAG, ex);
            }
        }
        return locationEnabled;
    }


    public static String getVersionLabel(Context context) {
        // A name of 2.1 with code 21 gives "2.1 (21)"; when a lookup fails, the parts fall back to
        // "unknown" and "()".
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    public static String getVersionName(Context context) {
        String versionName = "unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logExceptionWithTag(TAG, ex);
        } catch (NullPointerException ex) {
            Logger.logExceptionWithTag(TAG, ex);
        }
        return versionName;
    }

    public static String getVersionCode(Context context) {
        String versionCode = "()";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = "" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logExceptionWithTag(TAG, ex);
        } catch (NullPointerException ex) {
            Logger.logExceptionWithTag(TAG, ex);
        }
        return versionCode;
    }

    /**
     * Returns null when no rankings are loaded. Otherwise it returns {"apps": [...]}, with one
     * entry per AppConfig giving its name, icon name and rating against this result.
     */
    public static JSONObject buildAppsJson(SpeedResult result) {
        List<Object> apps = new ArrayList<>();

        for (AppRanking ranking : AppConfigLoader.getResults(Application.getAppContext())) {
            apps.add(ranking.getConfig());
        }

        JSONObject appsRankings = null;

        if (apps != null && !apps.isEmpty()) {
            JSONArray jsonArray = new JSONArray();

            for (Object app : apps) {
                // Values that are not AppConfig are skipped.
                if (app instanceof AppConfig) {
                    AppConfig config = (AppConfig) app;

                    JSONObject item = null;
                    try {
                        item = new JSONObject();
                        item.put("name", config.getAppName());
                        item.put("icon_id", config.getIconName());
                        item.put("performance", config.getRating(result));

                        // An item is added only after all three puts succeed; a failing put drops
                        // just that app and logs the error.
                        jsonArray.put(item);
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
            appsRankings = new JSONObject();
            try {
                appsRankings.put("apps", jsonArray);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        return appsRankings;
    }

    public static double randomInRange(double min, double max) {
        // The result is uniform in [min, max) because nextDouble is in [0, 1); with min 2 and max
        // 5 it is 2 + r*3.
        return random.nextDouble() * (max - min) + min;
    }

    public static void setCircleValue(Context context, Circle circle, float max, long value, boolean animate) {
        // The value is in kbps and max in Mbps. With max 100, a value of 750 sets a scale of
        // 100000 and shows 750 kbps, while 2500 keeps the scale at 100 and shows 2.5 Mbps.
        if (value < 1000) {
            circle.setMaxValue(max * 1000);
            circle.setUnit(context.getString(R.string.kbps));
            // Max and unit are set even when animate is false; only the value change is skipped.
            if (animate)
                circle.animateValue(value);
        } else {
            circle.setMaxValue(max);
            circle.setUnit(context.getString(R.string.mbps));
            if (animate)
                circle.animateValue(value / (float) 1000);
        }
    }

    public static void applyTheme(Activity activity) {
        // This must run before the activity inflates its views for the theme to take effect; any
        // other theme value keeps the current one.
        switch (Preferences.getInstance().getTheme()) {
            case NORMAL:
                activity.setTheme(R.style.AppTheme);
                break;
            case COLOR_BLIND_RED:
                activity.setTheme(R.style.AppTheme_ColorBlind_Red);
                break;
            case COLOR_BLIND_GREEN:
                activity.setTheme(R.style.AppTheme_ColorBlind_Green);
                break;
            case COLOR_BLIND_BLUE:
                activity.setTheme(R.style.AppTheme_ColorBlind_Blue);
                break;
            case COLOR_BLIND_MONOCHROME:
                activity.setTheme(R.style.AppTheme_ColorBlind_Monochrome);
                break;
            default:
                break;
        }
    }

    public static int[] getLocationOnScreen(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location;
    }

    public static void openDataUsageSettings(Context ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            // Targets the settings app's data usage screen by its explicit class name; if that
            // screen isn't present, the exception is logged and nothing opens.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.logExceptionWithTag(TAG, ex);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Only the mobile network is checked, so a device on Wi-Fi alone returns false.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates random longs spread around a base value; setBase must be called before next gives
     * anything but -1.
     */
    public static class RandomJitter {
        private long value = 0;
        /**
         * These spreads are static, so each new RandomJitter replaces the spreads seen by every
         * instance.
         */
        private static float upperSpread = 0;
        private static float lowerSpread = 0;

        private long range = 0;
        private long maxValue = 0;
        private long minValue = 0;

        public RandomJitter(float lowerSpread, float upperSpread) {
            this.lowerSpread = lowerSpread;
            this.upperSpread = upperSpread;
        }

        public void setBase(long value) {
            // A negative base is ignored and the previous base stays in place.
            if (value >= 0) {
                this.value = value;
                // A base of 1000 with lower 0.1 and upper 0.2 gives max 1200, min 900 and range
                // 300.
                this.maxValue = Math.round(this.value * (upperSpread + 1));
                this.minValue = Math.round(this.value * (1 - lowerSpread));
                this.range = this.maxValue - this.minValue;
            }
        }

        public long next() {
            if (value > 0 && range != 0) {
                // With the numbers above, the result is in 900..1199; a zero base or zero range
                // returns -1 instead.
                return minValue + random.nextInt((int) range);
            } else {
                return -1;
            }
        }
    }
}
