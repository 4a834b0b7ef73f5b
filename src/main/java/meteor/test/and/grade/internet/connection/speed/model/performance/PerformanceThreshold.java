/*
 * Describes one rating level as three limits: a maximum latency and minimum download and upload
 * values. Instances come either from a JSON object with the keys perf, maxLat, minDl and minUl, or
 * from the Builder, which ThresholdSet uses to assemble merged levels metric by metric.
 * getThreshold and getDirection let callers treat the three metrics generically: a value read
 * through getThreshold is a lower bound for download and upload and an upper bound for latency.
 */
package meteor.test.and.grade.internet.connection.speed.model.performance;

import meteor.test.and.grade.internet.connection.speed.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceThreshold {
    private static final String TAG = PerformanceThreshold.class.getSimpleName();

    private Rating rating = null;
    private long maxLatency = 0;
    private long minDownload = 0;
    private long minUpload = 0;

    public static enum Metric {
        DOWNLOAD,
        UPLOAD,
        LATENCY
    }

    public static enum Direction {
        GREATER_BETTER,
        SMALLER_BETTER
    }

    public PerformanceThreshold(Rating rating, long maxLatency, long minDownload, long minUpload) {
        this.rating = rating;
        this.maxLatency = maxLatency;
        this.minDownload = minDownload;
        this.minUpload = minUpload;
    }

    public PerformanceThreshold(JSONObject jsonObject) {
        // Keys are read in order and the first failure is logged. An unknown perf name makes
        // valueOf throw, leaving rating null and all limits 0.
        try {
            rating = Rating.valueOf(jsonObject.getString("perf"));
            maxLatency = jsonObject.getLong("maxLat");
            minDownload = jsonObject.getLong("minDl");
            minUpload = jsonObject.getLong("minUl");
        } catch (JSONException | IllegalArgumentException e) {
            Logger.logExceptionWithTag(TAG, e);
        }
    }

    public Rating getRating() {
        return rating;
    }

    public long getMaxLatency() {
        return maxLatency;
    }

    public long getMinDownload() {
        return minDownload;
    }

    public long getMinUpload() {
        return minUpload;
    }

    /**
     * Unset fields build as 0 with a null rating.
     */
    public static class Builder {
        private Rating rating;
        private long maxLatency;
        private long minDownload;
        private long minUpload;

        public Builder setRating(Rating rating) {
            this.rating = rating;
            return this;
        }

        public Builder setMaxLatency(long maxLatency) {
            this.maxLatency = maxLatency;
            return this;
        }

        public Builder setMinDownload(long minDownload) {
            this.minDownload = minDownload;
            return this;
        }

        public Builder setMinUpload(long minUpload) {
            this.minUpload = minUpload;
            return this;
        }

        /**
         * Routes a value to the field for its metric so callers can loop over Metric.values(); for
         * example, LATENCY with 80 sets maxLatency to 80.
         */
        public Builder setMetric(Metric metric, long value) {
            switch (metric) {
                case DOWNLOAD:
                    return setMinDownload(value);
                case UPLOAD:
                    return setMinUpload(value);
                case LATENCY:
                    return setMaxLatency(value);
                default:
                    return this;
            }
        }

        public PerformanceThreshold build() {
            return new PerformanceThreshold(rating, maxLatency, minDownload, minUpload);
        }
    }

    /**
     * @return
     *      upload/download: minimum value of the metric for this threshold
     *      latency: maximum median latency for this threshold
     */
    public long getThreshold(Metric metric) {
        long value;
        switch (metric) {
            case DOWNLOAD:
                value = getMinDownload();
                break;
            case UPLOAD:
                value = getMinUpload();
                break;
            case LATENCY:
                value = getMaxLatency();
                break;
            default:
                // Not reached with the three current metrics; 0 is returned only for a Metric
                // value not listed here.
                value = 0;
        }
        return value;
    }

    /**
     * Download and upload count as better when larger, latency when smaller. Callers use this to
     * pick the comparison and, when merging, to decide whether the larger or smaller limit wins.
     */
    public static Direction getDirection(Metric metric) {
        Direction direction;
        switch (metric) {
            case DOWNLOAD:
                direction = Direction.GREATER_BETTER;
                break;
            case UPLOAD:
                direction = Direction.GREATER_BETTER;
                break;
            case LATENCY:
                direction = Direction.SMALLER_BETTER;
                break;
            default:
                direction = Direction.SMALLER_BETTER;
        }
        return direction;
    }
}
