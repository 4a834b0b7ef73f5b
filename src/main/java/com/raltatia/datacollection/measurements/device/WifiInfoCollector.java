/*
 * Collects details of the current Wi-Fi connection into a ContentValues row. Link information
 * comes from WifiInfo, addressing from DhcpInfo, and radio details from the scan result of the
 * access point the device is connected to. WifiInfo and DhcpInfo are taken once in the
 * constructor, so every field reflects that moment and not the time of filling. Scan data is
 * looked up lazily by the first field that needs it and kept for the rest of the object's life.
 * Fields whose data is missing, or that need a newer API level than the device has, are written as
 * null.
 */
package com.raltatia.datacollection.measurements.device;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.Connectivity;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;

import java.util.List;

public class WifiInfoCollector
        implements Measurement, ValueProvider {
    private static final String TAG = WifiInfoCollector.class.getSimpleName();
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private DhcpInfo dhcpInfo;
    private ScanResult scanResult;
    /**
     * Set only once a scan result list has been obtained, even if none of its entries matched the
     * connected BSSID.
     */
    private boolean scanDone = false;
    private MeasurementContext context;

    /**
     * Snapshots the connection and DHCP information now, so seeing later changes needs a new
     * collector. wifiManager must be non-null because it is dereferenced immediately.
     */
    public WifiInfoCollector(WifiManager wifiManager, MeasurementContext context) {
        this.wifiManager = wifiManager;
        this.wifiInfo = this.wifiManager.getConnectionInfo();
        this.dhcpInfo = this.wifiManager.getDhcpInfo();
        this.context = context;
    }

    /**
     * Finds the scan entry whose BSSID equals the connected access point's BSSID and caches it in
     * scanResult. Results are requested only when Connectivity reports location as available. If
     * that check fails or the call throws SecurityException, scanDone stays false and the next
     * scan-based field retries. When results exist but none match, scanResult stays null and no
     * further lookup happens.
     */
    private void initialiseScan() {
        if (!this.scanDone) {
            List<ScanResult> results = null;
            if (Connectivity.isLocationAvailable()) {
                try {
                    results = this.wifiManager.getScanResults();
                } catch (SecurityException e) {
                    Logger.error(TAG, e, "initialiseScan() SecurityException - this should not happen.");
                }
            }

            if (results != null) {
                for (ScanResult r : results) {
                    // The first matching entry wins; if wifiInfo reports a null BSSID, equals
                    // never matches and scanResult stays null.
                    if (r.BSSID.equals(this.wifiInfo.getBSSID())) {
                        this.scanResult = r;
                        break;
                    }
                }
                this.scanDone = true;
            }
        }
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        // Walks WifiField in declaration order, so WF_CAPABILITIES, the first scan-based field
        // reached, triggers the scan lookup for the whole row.
        for (FieldKey key : WifiField.values()) {
            ContentValuesUtil.putValue(values, key.getName(), getFieldValue(key));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        // Same as fillValues, with the suffix appended to each column name.
        for (FieldKey key : WifiField.values()) {
            ContentValuesUtil.putValue(values, key.getName() + suffix.getSuffix(), getFieldValue(key));
        }
        return values;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    /**
     * Passes the version pair, table name and WifiField.values() to
     * ContentValuesUtil.buildAlterStatements, the same field list that getColumnDefinitions uses.
     */
    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, WifiField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(WifiField.values(), columnSpec);
    }

    /**
     * Returns the connected network name, with one pair of surrounding double quotes removed when
     * present.
     */
    String getSsid() {
        return stripQuotes(wifiInfo.getSSID());
    }

    /**
     * Removes the leading and trailing double quote when the string both
     * starts and ends with one.
     *
     * @param stringToProcess the string to process, may be null
     * @return the string without the surrounding double quotes
     */
    static String stripQuotes(String stringToProcess) {
        if ((stringToProcess != null) && (stringToProcess.length() != 0)) {
            if (stringToProcess.substring(0, 1).equals("\"") &&
                    stringToProcess.substring(stringToProcess.length() - 1, stringToProcess.length()).equals("\"")) {
                // For example, the 9-character input "CafeNet" (quotes included) becomes
                // substring(1, 8), which is CafeNet; a string quoted at only one end is returned
                // unchanged.
                return stringToProcess.substring(1, stringToProcess.length() - 1);
            }
        }
        return stringToProcess;
    }

    /**
     * Reads the frequency from WifiInfo only when SDK_INT is above KITKAT_WATCH, meaning API 21 or
     * later; older devices get null. This value is separate from WF_FQ, which comes from the scan
     * result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Integer getFrequency() {
        Integer freq = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            freq = wifiInfo.getFrequency();
        }
        return freq;
    }

    /**
     * Returns null for every field when the constructor got no WifiInfo, and casts the key to
     * WifiField, so another FieldKey type throws ClassCastException. DHCP fields are null when no
     * DhcpInfo was returned. Scan-based fields call initialiseScan first and are null when no
     * matching access point was found.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Object getFieldValue(FieldKey key) {
        Object value = null;
        if (wifiInfo != null) {
            switch ((WifiField) key) {
                case WF_BSSID:
                    value = wifiInfo.getBSSID();
                    break;
                case WF_MAC_ADDRESS:
                    value = wifiInfo.getMacAddress();
                    break;
                case WF_SSID:
                    value = getSsid();
                    break;
                case WF_IP:
                    value = wifiInfo.getIpAddress();
                    break;
                case WF_HIDDEN_SSID:
                    value = wifiInfo.getHiddenSSID();
                    break;
                case WF_RSSI:
                    value = wifiInfo.getRssi();
                    break;
                case WF_LINK_SPD:
                    value = wifiInfo.getLinkSpeed();
                    break;
                case WF_SUPPLICANT_STATE:
                    value = wifiInfo.getSupplicantState();
                    break;
                case DHCP_DNS1:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.dns1;
                    }
                    break;
                case DHCP_DNS2:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.dns2;
                    }
                    break;
                case DHCP_GATEWAY:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.gateway;
                    }
                    break;
                case DHCP_IP:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.ipAddress;
                    }
                    break;
                case DHCP_LEASE_DUR:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.leaseDuration;
                    }
                    break;
                case DHCP_NETMASK:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.netmask;
                    }
                    break;
                case DHCP_SERVER_ADDR:
                    if (dhcpInfo != null) {
                        value = dhcpInfo.serverAddress;
                    }
                    break;
                case WF_FQ:
                    initialiseScan();
                    if (scanResult != null) {
                        value = scanResult.frequency;
                    }
                    break;
                case WF_CAPABILITIES:
                    initialiseScan();
                    if (scanResult != null) {
                        value = scanResult.capabilities;
                    }
                    break;
                case WF_LEVEL:
                    initialiseScan();
                    if (scanResult != null) {
                        value = scanResult.level;
                    }
                    break;
                // Current wall-clock milliseconds minus ScanClock.getLastScanTime(); for example,
                // 1000500 against 1000000 gives 500. This field does not depend on scanResult.
                case WF_SCAN_AGE:
                    value = System.currentTimeMillis() - ScanClock.getLastScanTime();
                    break;
                case WF_FREQ:
                    value = getFrequency();
                    break;
                // available from API 23
                case WF_CENTER_FQ_0:
                    initialiseScan();
                    // The version check comes first in the condition, so these ScanResult members
                    // are never touched on platforms below that level.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.centerFreq0;
                    }
                    break;
                case WF_CENTER_FQ_1:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.centerFreq1;
                    }
                    break;
                case WF_80211MC:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.is80211mcResponder();
                    }
                    break;
                case WF_CHANNEL_WD:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.channelWidth;
                    }
                    break;
                case WF_PASSPOINT:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.isPasspointNetwork();
                    }
                    break;
                case WF_OPERATOR_NAME:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.operatorFriendlyName;
                    }
                    break;
                case WF_VENUE_NAME:
                    initialiseScan();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && scanResult != null) {
                        value = scanResult.venueName;
                    }
                    break;
                default:
                    break;
            }
        }

        return value;
    }

    /**
     * Column keys named after the constants. WF_SCAN_AGE carries code 3020000, while every other
     * field has 3000000; getVersion reports that code, and createStatements passes each field to
     * ContentValuesUtil.
     */
    public enum WifiField implements FieldKey {
        WF_BSSID(3000000, String.class),
        WF_FREQ(3000000, Integer.class),
        WF_SSID(3000000, String.class),
        WF_HIDDEN_SSID(3000000, Boolean.class),
        WF_LINK_SPD(3000000, Integer.class),
        WF_RSSI(3000000, Integer.class),
        WF_MAC_ADDRESS(3000000, String.class),
        WF_IP(3000000, Integer.class),
        WF_SUPPLICANT_STATE(3000000, String.class),
        // DHCP info
        DHCP_DNS1(3000000, Integer.class),
        DHCP_DNS2(3000000, Integer.class),
        DHCP_GATEWAY(3000000, Integer.class),
        DHCP_IP(3000000, Integer.class),
        DHCP_LEASE_DUR(3000000, Integer.class),
        DHCP_NETMASK(3000000, Integer.class),
        DHCP_SERVER_ADDR(3000000, Integer.class),
        // info from the scan result of the connected access point
        WF_CAPABILITIES(3000000, String.class),
        WF_CENTER_FQ_0(3000000, Integer.class),
        WF_CENTER_FQ_1(3000000, Integer.class),
        WF_CHANNEL_WD(3000000, Integer.class),
        WF_FQ(3000000, Integer.class),
        WF_80211MC(3000000, Boolean.class),
        WF_PASSPOINT(3000000, Boolean.class),
        WF_LEVEL(3000000, Integer.class),
        WF_OPERATOR_NAME(3000000, String.class),
        WF_VENUE_NAME(3000000, String.class),
        WF_SCAN_AGE(3020000, Long.class);

        int code;
        Class valueType;

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getValueClass() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return code;
        }

        WifiField(int code, Class valueType) {
            this.code = code;
            this.valueType = valueType;
        }
    }
}
