/*
 * Loads the raw JSON performance configuration once into static state and serves it to the rest of
 * the app. The first call to any public method reads the "apps" array into AppConfig objects,
 * merges every app's overall thresholds into one strictest ThresholdSet, and builds the rankings.
 * The full ranking list holds an AppRanking for each configured app. The ranked list keeps only
 * those found in the app-choice cache, ordered by cached index.
 */
package meteor.test.and.grade.internet.connection.speed.model.performance;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigLoader {

    private static final String TAG = AppConfigLoader.class.getSimpleName();

    private static List<AppConfig>  appConfigs;
    private static ThresholdSet thresholdSet;
    private static List<AppRanking> results       = new ArrayList<> ();
    private static List<AppRanking> rankedResults = new ArrayList<>();

    public static List<AppRanking> getResults(Context ctx) {
        // ensureLoaded returns true only on the call that performs the load, and that load already
        // ends in buildResults; every later call rebuilds from the current cache.
        if (!ensureLoaded(ctx)) {
            buildResults(ctx);
        }
        return rankedResults;
    }

    private static List<AppConfig> getAppConfigs(Context ctx) {
        ensureLoaded(ctx);
        return appConfigs;
    }

    public static List<AppRanking> buildResults(Context ctx) {
        results.clear();
        // A TreeMap keyed by cached index returns rankings in ascending index order; if two apps
        // share an index, only the later one is kept.
        Map<Integer, AppRanking> rankingsMap = new TreeMap<>();
        List<AppConfig> appConfigs = getAppConfigs(ctx);
        for (AppConfig appConfig : appConfigs) {
            AppRanking appRanking = new AppRanking(appConfig);
            results.add(appRanking);
            if (appRanking.isValid() && appRanking.getIndex() != -1) {
                rankingsMap.put(appRanking.getIndex(), appRanking);
            }
        }

        rankedResults.clear();
        rankedResults.addAll(rankingsMap.values());
        // Returns the full list; the ranked list is read through getResults.
        return results;
    }

    private static boolean ensureLoaded(Context ctx) {
        // appConfigs is set before loadConfig runs, so the nested getAppConfigs calls made during
        // loading return the list being filled instead of loading again. If loading fails, the
        // list stays as filled so far and no reload is tried.
        if (appConfigs == null) {
            try {

                appConfigs = new ArrayList<AppConfig>();
                loadConfig(ctx);
                return true;

            } catch (IOException e) {
                Logger.logExceptionWithMessage(TAG, "initialiseIfNecessary", e);
            } catch (JSONException e) {
                Logger.logExceptionWithMessage(TAG, "initialiseIfNecessary", e);
            }
        }

        return false;
    }

    /**
     * Loads the app_performance_config file from the res/raw folder. Parses its JSON contents and initialises
     * the {@link #appConfigs} variable.
     *
     * @param ctx context
     * @throws IOException
     * @throws JSONException
     */
    private static void loadConfig(Context ctx) throws IOException, JSONException {
        InputStream is = ctx.getResources().openRawResource(R.raw.app_performance_config);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logExceptionWithMessage(TAG, "readFileAndProcessJson", e);
        } catch (IOException e) {
            Logger.logExceptionWithMessage(TAG, "readFileAndProcessJson", e);
        } finally {
            is.close();
        }

        // If reading failed, the error has been logged and the text read so far is still parsed
        // here.
        String jsonString = writer.toString();

        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray jsonArray = jsonObject.getJSONArray("apps");
        JSONObject json;
        for (int i = 0; i < jsonArray.length(); i++) {
            json = jsonArray.getJSONObject(i);
            appConfigs.add(new AppConfig(json));
        }

        List<ThresholdSet> thresholds = new ArrayList<>();
        List<AppConfig> cfgs = getAppConfigs(ctx);
        if(cfgs.size() == 0) {
            cfgs = getAppConfigs(ctx);
        }
        for(AppConfig config : cfgs) {
            thresholds.add(config.getThresholdSet());
        }
        // For each rating, merging keeps the highest download and upload minimums and the lowest
        // latency maximum across all apps, then raises the AWESOME bar.
        thresholdSet = new ThresholdSet(thresholds);
        buildResults(ctx);
    }

    public static ThresholdSet getThresholdSet(Context ctx) {
        ensureLoaded(ctx);
        return thresholdSet;
    }

    public static Rating getRating(Context ctx, SpeedResult result) {
        ensureLoaded(ctx);
        return AppConfig.rateResult(thresholdSet, result);
    }
}
