package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Log;

import com.raltatia.datacollection.measurements.StoredSpeedResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalvik.system.CloseGuard;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.PerformanceThreshold;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.model.performance.ThresholdSet;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a result is rated: against each app's thresholds, and against the set merged from all apps. */
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SpeedResult storedResult() { // 2000 kbit/s down, 1500 up, 20 ms
        StoredSpeedResults.insert(System.currentTimeMillis(), 59.3, 18.0, "rated", 2000, 1500, 20);
        return SpeedDatabase.getInstance().getLatest();
    }

    @Test
    public void eachAppRatesTheResultByItsOwnThresholds() {
        SpeedResult result = storedResult();
        Map<String, AppConfig> apps = new HashMap<>();
        for (AppRanking app : AppConfigLoader.buildResults(context)) {
            apps.put(app.getName(), app.getConfig());
        }
        assertEquals(Rating.OK, apps.get("Youtube").getRating(result)); // very good wants more than 2500 down
        assertEquals(Rating.VERY_GOOD, apps.get("Chrome").getRating(result)); // awesome wants more than 2000
        assertEquals(Rating.AWESOME, apps.get("Google Maps").getRating(result));
        assertEquals(Rating.AWESOME, apps.get("Chrome").getDownloadRating(result)); // the circle: 2000 reaches 2000
        Map<String, Rating> byActivity = new HashMap<>();
        for (Map.Entry<AppConfig.RequirementGroup, Rating> group : apps.get("Facebook").getRatingsByGroup(result).entrySet()) {
            byActivity.put(group.getKey().getKey(), group.getValue());
        }
        assertEquals(Rating.AWESOME, byActivity.get("browse"));
        assertEquals(Rating.VERY_GOOD, byActivity.get("stream_video"));
        assertEquals(Rating.VERY_GOOD, byActivity.get("photos"));
    }

    @Test
    public void theMergedSetTakesTheStrictestBarOfEveryApp() {
        ThresholdSet merged = AppConfigLoader.getThresholdSet(context);
        PerformanceThreshold veryGood = merged.getThreshold(Rating.VERY_GOOD);
        assertEquals(2500, veryGood.getMinDownload()); // the first app's (Youtube)
        assertEquals(750, veryGood.getMinUpload());
        assertEquals(120, veryGood.getMaxLatency());
        PerformanceThreshold awesome = merged.getThreshold(Rating.AWESOME); // the strictest, made 1.3 times stricter
        assertEquals(6500, awesome.getMinDownload());
        assertEquals(1950, awesome.getMinUpload());
        assertEquals(46, awesome.getMaxLatency()); // 60 ms, the lowest, divided: a smaller latency is better
        assertEquals(Rating.OK, AppConfigLoader.getRating(context, storedResult()));
    }

    @Test
    public void chosenAppsSkipNamesTheConfigLacks() {
        AppChoiceCache.getInstance(); // opens the table (the first use seeds it)
        AppChoiceCache.clear();
        AppChoiceCache.insert("Teletext", 0);
        AppChoiceCache.insert("Skype", 1);
        AppChoiceCache.insert("Chrome", 2);
        List<String> names = new ArrayList<>();
        for (AppRanking app : AppConfigLoader.getResults(context)) {
            names.add(app.getName());
        }
        assertEquals(Arrays.asList("Skype", "Chrome"), names);

        AppChoiceCache.save(AppConfigLoader.getResults(context).subList(0, 1).toArray(new AppRanking[0]));
        assertFalse(AppChoiceCache.contains("Chrome")); // dropped from the table, so from the names too
    }

    @Test
    public void lookupsCloseTheirCursors() {
        final Set<Throwable> open = Collections.synchronizedSet(new HashSet<Throwable>());
        CloseGuard.Tracker before = CloseGuard.getTracker();
        CloseGuard.setTracker(new CloseGuard.Tracker() {
            @Override public void open(Throwable site) {
                if (Log.getStackTraceString(site).contains(".speed.database.")) open.add(site);
            }
            @Override public void close(Throwable site) { open.remove(site); }
        });
        try {
            SpeedDatabase.getInstance().getRecord(storedResult().getRowId()); // and getLatest
            SpeedDatabase.getInstance().getRecordsSince(TimeUtils.TimeSpan.DAY);
            AppChoiceCache.getInstance().getOrder("Chrome"); // and the names, on each call
        } finally {
            CloseGuard.setTracker(before);
        }
        assertEquals(0, open.size());
    }
}
