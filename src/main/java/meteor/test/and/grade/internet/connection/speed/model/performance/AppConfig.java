/*
 * Parses one app's entry from the performance configuration: its package, display name, overall
 * threshold set, a list of per-activity requirement groups and an icon path. A SpeedResult is
 * rated against a threshold set by walking the thresholds from AWESOME to POOR and taking the
 * first one whose latency, download and upload limits the result all beats. Per-metric ratings are
 * delegated to the overall ThresholdSet. The icon resource is found from the app name rather than
 * from the icon path.
 */
package meteor.test.and.grade.internet.connection.speed.model.performance;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();

    private String packageName;
    private String appName;
    private ThresholdSet requirements;
    private List<RequirementGroup> groups;
    private String                 iconPath;

    public AppConfig(JSONObject jsonObj) {
        // Fields are read in order, and a JSONException stops at the first missing key, leaving
        // every later field null; for instance, a missing "activities" array leaves groups and
        // iconPath null.
        try {
            packageName = jsonObj.getString("package");
            appName = jsonObj.getString("name");
            parseRequirements(jsonObj.getJSONArray("overall_requirements"));
            parseGroups(jsonObj.getJSONArray("activities"));
            iconPath = jsonObj.getString("icon_path");

        } catch (JSONException e) {
            Logger.logExceptionWithTag(TAG, e);
        }
    }

    private void parseRequirements(JSONArray jsonArray) {
        requirements = new ThresholdSet(jsonArray);
    }

    private void parseGroups(JSONArray jsonArray) {
        groups = new ArrayList<>();
        // An element that is not an object is logged and skipped, so the list can be shorter than
        // the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json;
            try {
                json = jsonArray.getJSONObject(i);
                RequirementGroup requirementGroup = new RequirementGroup(json);
                groups.add(requirementGroup);
            } catch (JSONException e) {
                Logger.logExceptionWithMessage(TAG, "JSONException", e);
            }
        }
    }

    public String getIconName() {
        // Lower-cases the name and replaces spaces with underscores, so "Video Calls" gives
        // icon_video_calls.
        return "icon_" + appName.toLowerCase().replace(" ", "_");
    }

    public int getIconResId(Context context) {
        String iconName = getIconName();
        return ResourceCache.getResourceId(iconName, Drawable.class, context);
    }

    public Rating getRating(SpeedResult result) {
        return rateResult(requirements, result);
    }

    public Map<RequirementGroup, Rating> getRatingsByGroup(SpeedResult result) {
        // Stays null for a null result. Otherwise each group maps to its rating, keyed by object
        // identity since RequirementGroup defines no equals.
        Map<RequirementGroup, Rating> ratingsByGroup = null;
        if (result != null) {
            ratingsByGroup = new HashMap<>();
            for (RequirementGroup requirementGroup : groups) {
                ThresholdSet thresholds = requirementGroup.getRequirements();
                ratingsByGroup.put(requirementGroup, rateResult(thresholds, result));
            }
        }

        return ratingsByGroup;
    }

    public static Rating rateResult(ThresholdSet set, SpeedResult result) {
        if (set == null || result == null) {
            return null;
        }

        // POOR is the fallback when no threshold is met. The checks are strict, so a latency equal
        // to maxLatency or a download equal to minDownload fails that threshold. For example,
        // latency 40, download 5000 and upload 900 against limits of 50, 4000 and 1000 fails on
        // upload and moves to the next rating.
        Rating rating = Rating.POOR;
        List<PerformanceThreshold> thresholds = set.getAllThresholds();
        for (PerformanceThreshold threshold : thresholds) {
            if (result.getMedianLatency() < threshold.getMaxLatency()
                    && result.getDownloadBytes() > threshold.getMinDownload()
                    && result.getUploadBytes() > threshold.getMinUpload()) {
                rating = threshold.getRating();
                break;
            }
        }
        return rating;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Rating getDownloadRating(SpeedResult result) {
        return requirements.getDownloadRating(result);
    }

    public Rating getUploadRating(SpeedResult result) {
        return requirements.getUploadRating(result);
    }

    public Rating getLatencyRating(SpeedResult result) {
        return requirements.getLatencyRating(result);
    }

    public ThresholdSet getThresholdSet() {
        return requirements;
    }

    public List<RequirementGroup> getGroupList() {
        return groups;
    }

    public class RequirementGroup {

        private final String TAG = RequirementGroup.class.getSimpleName();

        private String key;
        private ThresholdSet requirements;

        public RequirementGroup(JSONObject jsonObj) {
            try {
                key = jsonObj.getString("key");
                requirements = new ThresholdSet(jsonObj.getJSONArray("requirements"));
            } catch (JSONException e) {
                Logger.logExceptionWithMessage(TAG, "JSONException", e);
            }
        }

        public ThresholdSet getRequirements() {
            return requirements;
        }

        public String getKey() {
            return key;
        }
    }
}
