/*
 * Holds one stored speed-test row read from a database Cursor and derives display values from it.
 * The Cursor constructor maps columns by field-key name, picks the upload column by monitor type,
 * turns the integer Wi-Fi address into dotted text and reduces five per-server median latencies to
 * the lowest positive one. Download and upload figures are kept as stored and exposed through
 * several aliases. setUserName also writes the name back to the database row.
 */
package meteor.test.and.grade.internet.connection.speed.model;

import android.database.Cursor;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.device.LocationValues;
import com.raltatia.datacollection.measurements.device.PublicIpData;
import com.raltatia.datacollection.measurements.device.TimeHolder;
import com.raltatia.datacollection.measurements.device.WifiConnectionStatus;
import com.raltatia.datacollection.measurements.device.WifiInfoCollector;
import com.raltatia.datacollection.measurements.ndt.TestReport;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

public class SpeedResult {

    private static final String TAG = SpeedResult.class.getSimpleName();

    private int rowId;
    private String userName;
    private long timestamp;
    private double latitude;
    private double longitude;
    private int connectionType;
    private String networkType;
    private int networkTypeInt;
    private String networkName;
    private String networkNameSim;
    private long downloadBytes;
    private long uploadBytes;
    private String publicIp;
    private String wifiIp;
    private String wifiSsid;
    private long medianLatency;
    private String appPerformance;


    public SpeedResult(){}

    /**
     * The cursor must already point at a row, and every column except the row id is found by name,
     * so each named field must be among the selected columns.
     */
    public SpeedResult(Cursor cursor) {
        // The row id is read from column 0, so the query must return it first.
        rowId = cursor.getInt(0);

        userName = getStringColumn(cursor, SpeedDatabase.Column.KEY_USER_CHOSEN_NAME);
        timestamp = getLongColumn(cursor, TimeHolder.TimeField.TIME);

        latitude = getDoubleColumn(cursor, LocationValues.LocationValueType.LATITUDE);
        longitude = getDoubleColumn(cursor, LocationValues.LocationValueType.LONGITUDE);

        connectionType = getIntColumn(cursor, WifiConnectionStatus.ConnectionTypeField.NETWORK_CONNECTION_TYPE);
        networkType = getStringColumn(cursor, CellInfoMeasurementResult.CellInfoField.NETWORK_TYPE);
        networkTypeInt = getIntColumn(cursor, CellInfoMeasurementResult.CellInfoField.NETWORK_TYPE_INT);
        networkName = getStringColumn(cursor, CellInfoMeasurementResult.CellInfoField.NETWORK_NAME);
        networkNameSim = getStringColumn(cursor, CellInfoMeasurementResult.CellInfoField.NETWORK_NAME_SIM);

        downloadBytes = getLongColumn(cursor, TestReport.SpeedTestField.SP_DL_SPEED_TRIMMED);

        int uploadMonitorType = getIntColumn(cursor, TestReport.SpeedTestField.SP_UL_MONITOR_TYPE);

        // Monitor type 1 selects the trimmed upload column; any other value selects the buffered
        // trimmed column.
        if(uploadMonitorType == 1) {
            uploadBytes = getLongColumn(cursor, TestReport.SpeedTestField.SP_UL_SPEED_TRIMMED);
        } else {
            uploadBytes = getLongColumn(cursor, TestReport.SpeedTestField.SP_UL_SPEED_TRIMMED_BUFF);
        }

        publicIp = getStringColumn(cursor, PublicIpData.PublicIpColumn.PUBLIC_IP);
        wifiSsid = getStringColumn(cursor, WifiInfoCollector.WifiField.WF_SSID);

        // The address is stored as an int with the first octet in the lowest byte; for example
        // 0x0100A8C0 formats as 192.168.0.1.
        int resultIntIp = getIntColumn(cursor, WifiInfoCollector.WifiField.WF_IP);
        wifiIp = String.format(
                "%d.%d.%d.%d",
                (resultIntIp & 0xff),
                (resultIntIp >> 8 & 0xff),
                (resultIntIp >> 16 & 0xff),
                (resultIntIp >> 24 & 0xff));


        // Reads SP_HTTP_LAT_0_MEDIAN through SP_HTTP_LAT_4_MEDIAN.
        List<TestReport.SpeedTestField> latencyFields = getLatencyKeys("MEDIAN");
        List<Long> medianLatencies = new ArrayList<>();
        for (TestReport.SpeedTestField latencyField : latencyFields) {
            medianLatencies.add(getLongColumn(cursor, latencyField));
        }
        // For example, medians of -1, 0, 42, 35 and 0 give 35. If none is positive the result is
        // -1, which the latency ratings treat as POOR.
        medianLatency = minimumOf(medianLatencies);
        appPerformance = getStringColumn(cursor, SpeedDatabase.Column.KEY_APP_PERFORMANCE);
    }

    /** The best server's median, as the live value: a failed (-1) or missing (0) server is skipped. */
    private long minimumOf(List<Long> medianLatencies) {
        long min = Long.MAX_VALUE;
        for (long current : medianLatencies) {
            min = current > 0 && current < min ? current : min;
        }
        return min == Long.MAX_VALUE ? -1 : min;
    }

    private List<TestReport.SpeedTestField> getLatencyKeys(String aggregation) {
        List<TestReport.SpeedTestField> fields = new ArrayList<TestReport.SpeedTestField>();
        int count = 5;
        for (int i = 0; i < count; i++) {
            // valueOf throws IllegalArgumentException if the enum lacks any of these five names,
            // so the count must match the latency fields the report defines.
            fields.add(TestReport.SpeedTestField.valueOf("SP_HTTP_LAT_" + i + "_" + aggregation));
        }
        return fields;
    }

    private static String getStringColumn(Cursor cursor, FieldKey column) {
        return cursor.getString(cursor.getColumnIndex(column.getName()));
    }

    private static int getIntColumn(Cursor cursor, FieldKey column) {
        return cursor.getInt(cursor.getColumnIndex(column.getName()));
    }

    private static double getDoubleColumn(Cursor cursor, FieldKey column) {
        return cursor.getDouble(cursor.getColumnIndex(column.getName()));
    }

    private static long getLongColumn(Cursor cursor, FieldKey column) {
        return cursor.getLong(cursor.getColumnIndex(column.getName()));
    }

    /**
     * The field and the database row change together; rowId comes only from the Cursor, so a
     * result built with the empty constructor passes row id 0.
     */
    public void setUserName(String userNameIn) {
        userName = userNameIn;
        SpeedDatabase.getInstance().updateUserChosenName(rowId, userNameIn);
    }

    public int getRowId() {
        return rowId;
    }

    /**
     * Fallback order: a non-empty user name first. Then, for Wi-Fi, the SSID or an empty string;
     * for mobile, the localised label; otherwise the operator name or, failing that, the SSID,
     * which may be null.
     */
    public String getDisplayName() {
        if (userName != null && !userName.isEmpty()) {
            return userName;
        } else if (connectionType == ConnectivityManager.TYPE_WIFI) {
            if (wifiSsid != null) {
                return wifiSsid;
            } else {
                return "";
            }
        } else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
            return Application.getAppContext().getString(R.string.mobile_label);
        } else { // other
            if (networkName != null && !networkName.isEmpty()) {
                return networkName;
            } else {
                return wifiSsid;
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public long getMedianLatency() {
        return medianLatency;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public long getDownloadKbps() {
        // The long speed is multiplied by 10 before the float division by 8, so 800 becomes 1000;
        // rounding only matters for values not divisible by 4.
        float kbps = getDownloadSpeed() * 10 / 8.0f;
        return Math.round(kbps);
    }

    public long getUploadKbps() {
        float kbps = getUploadSpeed() * 10 / 8.0f;
        return Math.round(kbps);
    }

    public String getWifiIp() {
        return wifiIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public long getUploadBytes() {
        return uploadBytes;
    }

    public String getAppPerformance() {
        return appPerformance;
    }

    /**
     * Latency, download speed and upload speed are aliases of the median latency and the stored
     * byte figures, so both names return the same number.
     */
    public long getLatency() {
        return getMedianLatency();
    }

    /**
     * Retrieves the download speed.
     */
    public long getDownloadSpeed() {
        return getDownloadBytes();
    }

    /**
     * Retrieves the upload speed.
     */
    public long getUploadSpeed() {
        return getUploadBytes();
    }
}
