/*
 * Takes per-UID network traffic counters from TrafficStats for every running process, once at a
 * start point and once at an end point, and reports figures for the single UID whose combined
 * received plus transmitted bytes grew the most between them. Calls must come in order:
 * takeStartSnapshot, then takeEndSnapshot, then fillValues or fillValuesWithSuffix. The end
 * snapshot picks the top UID, looks up its package name and loads that UID's two counter maps, and
 * these are the only state the value getters read. Each reported value is gated by API level, so
 * many columns are null on newer devices.
 */
package com.raltatia.datacollection.measurements.device;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshots are stored as maps from AppTrafficField names to counter values, held in SparseArrays
 * keyed by UID so that start and end readings of the same UID can be paired.
 */
public class AppTrafficMeasurement implements Measurement, ValueProvider {
    private static final String TAG = AppTrafficMeasurement.class.getSimpleName();
    private String mPackageName;
    /**
     * Stays -1 when findTopUid finds no UID present in both snapshots.
     */
    private int mTopUid;
    /**
     * Filled by takeStartSnapshot; the previous half of each start/end pair.
     */
    private SparseArray<Map<String,Long>> mPreviousSnapshots = new SparseArray<>();
    /**
     * Filled by takeEndSnapshot; the current half of each start/end pair.
     */
    private SparseArray<Map<String,Long>> mCurrentSnapshots = new SparseArray<>();
    /**
     * The top UID's end and start maps, chosen by loadTopUidSnapshots; getTotalValue and
     * getDeltaValue read only these two.
     */
    private Map<String, Long> mCurrentSnapshot, mPreviousSnapshot;
    /**
     * Milliseconds from SystemClock.elapsedRealtime; mEndTime stays null until takeEndSnapshot
     * runs, which gates the interval value.
     */
    private Long mStartTime, mEndTime;

    /**
     * The returned list can be null, so both snapshot methods check it before iterating.
     */
    private List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
        ActivityManager am = (ActivityManager) AppContext.context
                .getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningAppProcesses();
    }

    /**
     * Packet counters are only stored on API 12 (HONEYCOMB_MR1) and later, so on older devices the
     * packet keys are absent and a lookup of them returns null.
     */
    private Map<String, Long> readTrafficStats(int uid) {
        Map<String, Long> snapshot = new HashMap<>();
        // Rx/tx bytes.
        snapshot.put(AppTrafficField.DT_APP_0_TOT_RX_BYTES.name(),
                TrafficStats.getUidRxBytes(uid));
        snapshot.put(AppTrafficField.DT_APP_0_TOT_TX_BYTES.name(),
                TrafficStats.getUidTxBytes(uid));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Rx/tx packets.
            snapshot.put(AppTrafficField.DT_APP_0_TOT_RX_PACKETS.name(),
                    TrafficStats.getUidRxPackets(uid));
            snapshot.put(AppTrafficField.DT_APP_0_TOT_TX_PACKETS.name(),
                    TrafficStats.getUidTxPackets(uid));
        }
        return snapshot;
    }

    /**
     * Several processes can share a UID; each one overwrites the same entry with a fresh reading,
     * so one map per UID results. The start time is recorded even when the process list is null.
     */
    public void takeStartSnapshot() {
        mStartTime = SystemClock.elapsedRealtime();
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                getRunningProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo: processInfoList) {
                int uid = processInfo.uid;
                mPreviousSnapshots.put(uid, readTrafficStats(uid));
            }
        }
    }

    /**
     * If the process list is null, only the end time changes and the top UID, package name and
     * loaded snapshots keep their earlier values (null on first use).
     */
    public void takeEndSnapshot() {
        mEndTime = SystemClock.elapsedRealtime();
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                getRunningProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo: processInfoList) {
                int uid = processInfo.uid;
                mCurrentSnapshots.put(uid, readTrafficStats(uid));
            }
            // findTopUid must run first, because loadPackageName and loadTopUidSnapshots both read
            // mTopUid.
            mTopUid = findTopUid();
            loadPackageName();
            loadTopUidSnapshots();
        }
    }

    /**
     * When mTopUid is -1 both maps come back null, so every total and delta value reports null.
     */
    private void loadTopUidSnapshots() {
        mCurrentSnapshot = mCurrentSnapshots.get(mTopUid);
        // Any UID chosen by findTopUid has a start snapshot, so this is null only when no top UID
        // was found.
        mPreviousSnapshot = mPreviousSnapshots.get(mTopUid, null); // May be null.
    }

    private void loadPackageName() {
        mPackageName = AppContext.context.getPackageManager().getNameForUid(mTopUid);
    }

    /**
     * Scans every UID in the end snapshot and keeps the one whose rx+tx byte total grew most since
     * the start snapshot. Example: UID 10001 grew 500 bytes and UID 10002 grew 1200, so 10002
     * wins. Because topDiff starts at -1, a UID with zero growth still beats having none; with
     * equal growth the first UID in SparseArray key order wins, since the test is strictly
     * greater. Returns -1 if no UID is in both snapshots.
     */
    private int findTopUid() {
        long topDiff = -1;
        int topUid = -1;
        for (int i = 0; i < mCurrentSnapshots.size(); i++) {
            int uid = mCurrentSnapshots.keyAt(i);
            Map<String, Long> currentSnapshot = mCurrentSnapshots.get(uid);
            Map<String, Long> previousSnapshot = mPreviousSnapshots.get(uid, null);
            // A UID whose processes started after the start snapshot has no start reading and
            // cannot be chosen.
            if (previousSnapshot != null) {
                // Use BigInteger to avoid overflow.
                BigInteger currentRxTx = BigInteger.valueOf(
                        currentSnapshot.get(AppTrafficField.DT_APP_0_TOT_RX_BYTES.name()))
                        .add(BigInteger.valueOf(
                                currentSnapshot.get(AppTrafficField.DT_APP_0_TOT_TX_BYTES.name()
                                )));
                BigInteger previousRxTx = BigInteger.valueOf(
                        previousSnapshot.get(AppTrafficField.DT_APP_0_TOT_RX_BYTES.name()))
                        .add(BigInteger.valueOf(
                                previousSnapshot.get(AppTrafficField.DT_APP_0_TOT_TX_BYTES.name()
                                )));
                // The sums are taken in BigInteger so adding two large longs cannot wrap; only the
                // final difference is narrowed back to long.
                long rxTxDiff = currentRxTx.subtract(previousRxTx).longValue();
                if (rxTxDiff > topDiff) {
                    topDiff = rxTxDiff;
                    topUid = uid;
                }
            }
        }
        return topUid;
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (AppTrafficField key : AppTrafficField.values()) {
            ContentValuesUtil.putValue(contentValues, key.getName(), getValue(key));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, MeasurementType.ColumnSuffix columnSuffix) {
        for (AppTrafficField key : AppTrafficField.values()) {
            ContentValuesUtil.putValue(contentValues, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }
        return contentValues;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion,
                                                String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        // The field list and each field's version number drive which ALTER statements are built
        // between the two schema versions.
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName,
                AppTrafficField.values(), columnSpec);
    }

    @Nullable
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(AppTrafficField.values(),
                columnSpec);
    }

    /**
     * Totals are the top UID's end counters and deltas are its end minus start counters, both
     * limited to API 21 (LOLLIPOP) or below; packet figures also need API 12 or above.
     */
    private Object getValue(FieldKey key) {
        Object value = null;
        switch ((AppTrafficField) key) {
            case DT_APP_0_PACKAGE:
                // Package name only reported up to API level 23 (Android 6.0).
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    value = mPackageName;
                }
                break;
            case DT_APP_0_TOT_RX_BYTES:
                value = getTotalValue(AppTrafficField.DT_APP_0_TOT_RX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_TOT_TX_BYTES:
                value = getTotalValue(AppTrafficField.DT_APP_0_TOT_TX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_TOT_RX_PACKETS:
                value = getTotalValue(AppTrafficField.DT_APP_0_TOT_RX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_TOT_TX_PACKETS:
                value = getTotalValue(AppTrafficField.DT_APP_0_TOT_TX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_INTERVAL:
                // Needs the end time to be set. Example: start 1000 ms and end 61000 ms give an
                // interval of 60000.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && mEndTime != null) {
                    value = mEndTime - mStartTime;
                }
                break;
            case DT_APP_0_DELTA_RX_BYTES:
                value = getDeltaValue(AppTrafficField.DT_APP_0_TOT_RX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_TX_BYTES:
                value = getDeltaValue(AppTrafficField.DT_APP_0_TOT_TX_BYTES, null, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_RX_PACKETS:
                value = getDeltaValue(AppTrafficField.DT_APP_0_TOT_RX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
            case DT_APP_0_DELTA_TX_PACKETS:
                value = getDeltaValue(AppTrafficField.DT_APP_0_TOT_TX_PACKETS, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.LOLLIPOP);
                break;
        }
        return value;
    }

    @Nullable
    private Long getDeltaValue(AppTrafficField key, @Nullable Integer minSdk, @Nullable Integer maxSdk) {
        boolean canReadValues = (minSdk == null || Build.VERSION.SDK_INT >= minSdk) && (maxSdk == null || Build.VERSION.SDK_INT <= maxSdk);
        if (canReadValues && mPreviousSnapshot != null && mCurrentSnapshot != null) {
            return mCurrentSnapshot.get(key.name()) - mPreviousSnapshot.get(key.name());
        }
        return null;
    }

    @Nullable
    private Long getTotalValue(AppTrafficField key, @Nullable Integer minSdk, @Nullable Integer maxSdk) {
        boolean canReadValues = (minSdk == null || Build.VERSION.SDK_INT >= minSdk) && (maxSdk == null || Build.VERSION.SDK_INT <= maxSdk);
        return canReadValues && mCurrentSnapshot != null ? mCurrentSnapshot.get(key.name()) : null;
    }

    /**
     * Each constant's name is both the snapshot map key and the column name; every field carries
     * version 3021000.
     */
    public enum AppTrafficField implements FieldKey {
        /**
         * Application identifier
         */
        DT_APP_0_PACKAGE                        (3021000, String.class),
        /**
         * Total received bytes since boot
         */
        DT_APP_0_TOT_RX_BYTES                   (3021000, Long.class),
        /**
         * Total received packets since boot
         */
        DT_APP_0_TOT_RX_PACKETS                 (3021000, Long.class),
        /**
         * Total transmitted bytes since boot
         */
        DT_APP_0_TOT_TX_BYTES                   (3021000, Long.class),
        /**
         * Total transmitted packets since boot
         */
        DT_APP_0_TOT_TX_PACKETS                 (3021000, Long.class),
        /**
         * Delta interval
         */
        DT_APP_0_DELTA_INTERVAL                 (3021000, Long.class),
        /**
         * Difference between total received bytes at the end snapshot and at the start
         * snapshot
         */
        DT_APP_0_DELTA_RX_BYTES                 (3021000, Long.class),
        /**
         * Difference between total received packets at the end snapshot and at the start
         * snapshot
         */
        DT_APP_0_DELTA_RX_PACKETS               (3021000, Long.class),
        /**
         * Difference between total transmitted bytes at the end snapshot and at the start
         * snapshot
         */
        DT_APP_0_DELTA_TX_BYTES                 (3021000, Long.class),
        /**
         * Difference between total transmitted packets at the end snapshot and at the start
         * snapshot
         */
        DT_APP_0_DELTA_TX_PACKETS               (3021000, Long.class);

        Class valueClass;
        int version;

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }

        /**
         * The version and value class are exposed through FieldKey for the schema builders in
         * ContentValuesUtil.
         */
        AppTrafficField(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }
}
