/*
 * Holds one PerformanceThreshold per Rating and rates results against them. A set is built either
 * from a JSON array, one threshold per element keyed by its rating, or by merging several sets
 * into the strictest combination and then tightening AWESOME by a fixed factor. Ratings come from
 * checking thresholds from AWESOME down to POOR and returning the first level the value reaches,
 * with POOR as the fallback.
 */
package meteor.test.and.grade.internet.connection.speed.model.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThresholdSet {

    private static float multiplier = 1.3f;

    private Map<Rating, PerformanceThreshold> thresholds = new HashMap<>();

    public ThresholdSet(JSONArray jsonArray) {
        JSONObject jsonObject;
        PerformanceThreshold threshold;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                threshold = new PerformanceThreshold(jsonObject);
                // Keyed by rating, so a later element with the same perf replaces an earlier one;
                // an element whose perf failed to parse is stored under a null key.
                thresholds.put(threshold.getRating(), threshold);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each input set must hold a threshold for every rating, because mergeThreshold reads all
     * four. For example, minimum downloads of 3000 and 5000 merge to 5000, and maximum latencies
     * of 100 and 60 merge to 60.
     */
    public ThresholdSet(List<ThresholdSet> thresholdSets) {
        for (ThresholdSet set : thresholdSets) {
            for (Rating rating : Rating.values()) {
                PerformanceThreshold.Builder builder = new PerformanceThreshold.Builder();
                for (PerformanceThreshold.Metric metric : PerformanceThreshold.Metric.values()) {
                    mergeThreshold(set, rating, builder, metric);
                }
                thresholds.put(rating, builder.build());
            }
        }
        boostAwesome();
    }

    private void mergeThreshold(ThresholdSet set, Rating rating, PerformanceThreshold.Builder builder, PerformanceThreshold.Metric metric) {
        long mergedThreshold;
        long otherThreshold = set.thresholds.get(rating).getThreshold(metric);
        builder.setRating(rating);
        // The first set has nothing to compare with, so its own value is used as the current one.
        long currentThreshold = thresholds.containsKey(rating) ? thresholds.get(rating).getThreshold(metric) : otherThreshold;
        if(PerformanceThreshold.getDirection(metric) == PerformanceThreshold.Direction.GREATER_BETTER) {
            mergedThreshold = otherThreshold > currentThreshold ? otherThreshold : currentThreshold;
        } else {
            mergedThreshold = otherThreshold < currentThreshold ? otherThreshold : currentThreshold;
        }
        builder.setMetric(metric, mergedThreshold);
    }

    /**
     * Applied once after merging: for example, minimum download 10000 becomes 13000 and maximum
     * latency 50 becomes round(50 / 1.3) = 38.
     */
    private void boostAwesome() {
        PerformanceThreshold thr = thresholds.get(Rating.AWESOME);
        PerformanceThreshold.Builder builder = new PerformanceThreshold.Builder();
        builder.setRating(Rating.AWESOME)
                .setMinDownload(Math.round(thr.getMinDownload() * multiplier))
                .setMinUpload(Math.round(thr.getMinUpload() * multiplier))
                .setMaxLatency(Math.round(thr.getMaxLatency() / multiplier));
        thresholds.put(Rating.AWESOME, builder.build());
    }

    public PerformanceThreshold getThreshold(Rating rating) {
        return thresholds.get(rating);
    }

    public List<PerformanceThreshold> getAllThresholds() {
        List<PerformanceThreshold> result = new ArrayList<>();
        result.add(getThreshold(Rating.AWESOME));
        result.add(getThreshold(Rating.VERY_GOOD));
        result.add(getThreshold(Rating.OK));
        result.add(getThreshold(Rating.POOR));
        return result;
    }

    public Rating rateValue(long value, PerformanceThreshold.Metric metric) {
        Rating result = Rating.POOR;
        for (PerformanceThreshold threshold : getAllThresholds()) {
            long thresholdValue = threshold.getThreshold(metric);
            // When a download or upload value is below 1000, each limit is multiplied by 1000
            // before comparing; a value of 500 against a limit of 2 is compared with 2000.
            if (metric != PerformanceThreshold.Metric.LATENCY && value < 1000) {
                thresholdValue *= 1000;
            }
            if (PerformanceThreshold.getDirection(metric) == PerformanceThreshold.Direction.GREATER_BETTER) {
                // Limits are inclusive here, so a value equal to minDownload reaches that level,
                // unlike the strict checks in AppConfig.rateResult.
                if (value >= thresholdValue) {
                    result = threshold.getRating();
                    break;
                }
            } else {
                // A negative latency, such as the -1 a SpeedResult holds when no median was
                // positive, is rated POOR at once.
                if (value < 0) {
                    result = Rating.POOR;
                    break;
                }
                if (value <= thresholdValue) {
                    result = threshold.getRating();
                    break;
                }
            }
        }
        return result;
    }

    public Rating getDownloadRating(SpeedResult result) {
        return result == null ? null : rateValue(result.getDownloadBytes(), PerformanceThreshold.Metric.DOWNLOAD);
    }

    public Rating getUploadRating(SpeedResult result) {
        return result == null ? null : rateValue(result.getUploadBytes(), PerformanceThreshold.Metric.UPLOAD);
    }

    public Rating getLatencyRating(SpeedResult result) {
        if (result == null)
            return null;

        long resultLatency = result.getMedianLatency();
        // Repeats the negative check so a missing latency is POOR without entering rateValue.
        if (resultLatency < 0)
            return Rating.POOR;

        return rateValue(resultLatency, PerformanceThreshold.Metric.LATENCY);
    }

    @Override
    public String toString() {
        return thresholds != null ? thresholds.toString() : "mRequirementMap NULL";
    }
}
