/*
 * Prepares one speed result for display. Ratings and colours for download, upload and latency are
 * computed once in the constructor against the merged threshold set, and a repeating Handler task
 * refreshes the "time ago" text. The task starts from the constructor and reposts itself every 30
 * seconds until stopUpdates is called, and it calls the listener only when the text changes. If no
 * threshold set loads or the result is null, no task is posted, every rating stays null and every
 * colour stays 0.
 */
package meteor.test.and.grade.internet.connection.speed.model;

import android.os.Handler;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.listeners.TimeAgoListener;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.PerformanceThreshold;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.model.performance.ThresholdSet;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

public class ResultPresenter {
    private SpeedResult speedResult = null;
    private String displayText = "";
    private String currentText = "";
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the presenter
     * must be built on a thread that has one, and updateTask runs on that thread.
     */
    private Handler handler = new Handler();
    private boolean expanded = false;
    private boolean editing = false;
    private Rating overallRating = null;
    private Rating downloadRating = null;
    private Rating uploadRating = null;
    private Rating latencyRating = null;
    private int downloadColor = 0;
    private int uploadColor = 0;
    private int latencyColor = 0;
    private ThresholdSet thresholdSet = null;
    private TimeAgoListener listener = null;

    public ResultPresenter(SpeedResult speedResult) {
        this.speedResult = speedResult;
        thresholdSet = AppConfigLoader.getThresholdSet(Application.getAppContext());
        if (thresholdSet != null && this.speedResult != null) {
            this.displayText = TimeUtils.timeAgo(this.speedResult.getTimestamp());
            // updateTask is already assigned here because instance field initialisers run before
            // the constructor body.
            handler.post(updateTask);
            // The overall rating needs latency, download and upload together to clear one
            // threshold, whereas the three ratings below judge each metric alone.
            overallRating = AppConfigLoader.getRating(Application.getAppContext(), speedResult);
            downloadRating = thresholdSet.rateValue(this.speedResult.getDownloadSpeed(), PerformanceThreshold.Metric.DOWNLOAD);
            downloadColor = SpeedColors.INSTANCE.getColor(downloadRating);
            uploadRating = thresholdSet.rateValue(this.speedResult.getUploadSpeed(), PerformanceThreshold.Metric.UPLOAD);
            uploadColor = SpeedColors.INSTANCE.getColor(uploadRating);
            latencyRating = thresholdSet.rateValue(this.speedResult.getLatency(), PerformanceThreshold.Metric.LATENCY);
            latencyColor = SpeedColors.INSTANCE.getColor(latencyRating);
        }
    }


    public void stopUpdates() {
        if (handler != null && updateTask != null) {
            handler.removeCallbacks(updateTask);
        }
    }

    private Runnable updateTask = new Runnable() {
        public void run() {
            currentText = TimeUtils.timeAgo(speedResult.getTimestamp());
            // Comparing against the last text keeps the listener from animating every 30 seconds
            // when nothing has changed.
            if (!currentText.equals(displayText)) {
                displayText = currentText;
                if (listener  != null) {
                    listener.animateTimeAgo(displayText);
                }
            }
            // Reposting from inside run keeps the cycle going; in this class only removeCallbacks
            // in stopUpdates ends it.
            handler.postDelayed(updateTask, 30000);
        }
    };

    public void setListener(TimeAgoListener listener) {
        this.listener = listener;
    }

    public SpeedResult getSpeedResult() {
        return speedResult;
    }

    public String getDisplayText() {
        return displayText;
    }

    public Rating getOverallRating() {
        return overallRating;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public Rating getDownloadRating() {
        return downloadRating;
    }

    public int getDownloadColor() {
        return downloadColor;
    }

    public Rating getUploadRating() {
        return uploadRating;
    }

    public int getUploadColor() {
        return uploadColor;
    }

    public Rating getLatencyRating() {
        return latencyRating;
    }

    public int getLatencyColor() {
        return latencyColor;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Only the timer reads the new result; ratings and colours keep the values computed from the
     * result given to the constructor.
     */
    public void setSpeedResult(SpeedResult speedResult) {
        this.speedResult = speedResult;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }
}
