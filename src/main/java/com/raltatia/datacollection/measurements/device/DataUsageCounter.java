/*
 * Measures network traffic on the Wi-Fi and cellular interfaces by reading the kernel's
 * per-interface statistics files under /sys/class/net, covering bytes, packets and dropped packets
 * in each direction. captureBaseline stores a first snapshot with an elapsedRealtime timestamp,
 * and captureCurrent stores a second one. fillValues then writes each DataUsageField into a
 * ContentValues row, either as the difference between the two snapshots or as the baseline value
 * itself. A delta field stays null until captureCurrent has run, and captureBaseline must run
 * before any delta is read because the subtraction unboxes both Longs. The static createStatements
 * and getColumnDefinitions give the same field enum to ContentValuesUtil, so table columns track
 * the keys that fillValues writes.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.os.SystemClock;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;

public class DataUsageCounter implements Measurement, ValueProvider {
    private static final String TAG = DataUsageCounter.class.getSimpleName();
    /**
     * Wi-Fi interface name, resolved once per process and shared by every instance; it is null
     * until getWifiInterface first runs.
     */
    private static String wifiInterface;

    /**
     * Second snapshot, written only by captureCurrent; while these are null, the matching delta
     * fields are reported as null.
     */
    private Long txWifiBytes;
    private Long rxWifiBytes;
    private Long txCellBytes;
    private Long rxCellBytes;
    /**
     * First snapshot, written only by captureBaseline; the DT_TOT_ fields report these values
     * unchanged.
     */
    private Long baseTxWifiBytes;
    private Long baseRxWifiBytes;
    private Long baseTxCellBytes;
    private Long baseRxCellBytes;
    private Long time;
    private Long baseTime;

    private Long rxWifiPackets;
    private Long rxCellPackets;
    private Long txWifiPackets;
    private Long txCellPackets;
    private Long baseRxWifiPackets;
    private Long baseRxCellPackets;
    private Long baseTxWifiPackets;
    private Long baseTxCellPackets;

    private Long txWifiDrops;
    private Long rxWifiDrops;
    private Long txCellDrops;
    private Long rxCellDrops;
    private Long baseTxWifiDrops;
    private Long baseRxWifiDrops;
    private Long baseTxCellDrops;
    private Long baseRxCellDrops;

    /**
     * Looks up the wifi.interface system property on the first call and caches it. A missing or
     * empty property falls back to eth0, and getSystemProperty returns an empty string on failure,
     * so that case also falls back. Later calls never repeat the reflective lookup.
     */
    private static String getWifiInterface() {
        if (wifiInterface == null) {
            DataUsageCounter.wifiInterface = getSystemProperty("wifi.interface");
            if ((DataUsageCounter.wifiInterface == null) || ("".equals(DataUsageCounter.wifiInterface))) {
                DataUsageCounter.wifiInterface = "eth0";
            }
        }
        return DataUsageCounter.wifiInterface;
    }

    /**
     * Maps a counter request to one or more sysfs paths and returns the first readable value, so
     * an interface that does not exist on the device reads as 0 instead of failing.
     */
    private static Long readCounter(InterfaceType interfaceType, Direction direction, CounterType counterType) {
        Long value;

        switch (interfaceType) {
            case CELL:
                // The three cellular interface names are tried in this order, and the first whose
                // file can be read and parsed supplies the value.
                value = readFirstAvailable(
                        buildCounterPath("rmnet_data0", direction, counterType),
                        buildCounterPath("rmnet0", direction, counterType),
                        buildCounterPath("rmnet_usb0", direction, counterType));
                break;

            case WIFI:
                value = readFirstAvailable(buildCounterPath(getWifiInterface(), direction, counterType));
                break;

            // Reachable only if InterfaceType gains a constant without a matching case here.
            default:
                Logger.log(TAG, "getDataValue: Unknown interface provided");
                value = 0L;
        }

        return value;
    }

    /**
     * Builds the path from the lower-cased enum names; for example wlan0 with RX and DROPPED gives
     * /sys/class/net/wlan0/statistics/rx_dropped. Renaming a Direction or CounterType constant
     * therefore changes which file is read.
     */
    private static String buildCounterPath(String interfaceName, Direction direction, CounterType counterType) {
        return (new StringBuilder())
                .append("/sys/class/net/")
                .append(interfaceName)
                .append("/statistics/")
                .append(direction.name().toLowerCase())
                .append("_")
                .append(counterType.name().toLowerCase())
                .toString();
    }

    // returns the value of the first readable counter file, or 0 if none can be read
    private static long readFirstAvailable(String... options) {

        // Each failure is swallowed and the next path is tried; when all fail the result is 0,
        // which a caller cannot tell apart from a real zero count.
        for (String path : options) {
            try {
                return readCounterFile(path);
            } catch (Exception e) {
            }
        }

        return 0;
    }

    /**
     * Reads only the first line of the file and parses it as a long. A missing file, an empty file
     * (readLine returns null, so parseLong throws) or non-numeric text all surface as a plain
     * Exception with no message or cause.
     */
    public static long readCounterFile(String filename) throws Exception {
        try {
            FileReader reader = new FileReader(filename);
            BufferedReader input = new BufferedReader(reader, 256);

            String row = input.readLine();
            input.close();
            reader.close();

            return Long.parseLong(row);
        } catch (Exception e) {
            throw new Exception();
        }
    }

    /**
     * Calls the non-public android.os.SystemProperties.get(String) through reflection; any lookup
     * or invocation failure is logged, and the initial empty string is returned.
     */
    private static String getSystemProperty(String name) {
        String value = "";
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getProperty = systemPropertiesClass.getMethod("get", new Class[]{String.class});
            value = (String) getProperty.invoke(null, new Object[]{name});
        } catch (Exception e) {
            Logger.error(TAG, e, "Problem");
        }

        return value;
    }

    /**
     * Records the starting values of all twelve counters plus the start time; the byte counters
     * are read before the timestamp, and the packet and drop counters after it. Calling it again
     * replaces the baseline, so later deltas are measured from the new start.
     */
    public void captureBaseline() {
        baseTxWifiBytes = readCounter(InterfaceType.WIFI, Direction.TX, CounterType.BYTES);
        baseRxWifiBytes = readCounter(InterfaceType.WIFI, Direction.RX, CounterType.BYTES);
        baseTxCellBytes = readCounter(InterfaceType.CELL, Direction.TX, CounterType.BYTES);
        baseRxCellBytes = readCounter(InterfaceType.CELL, Direction.RX, CounterType.BYTES);

        // Time since boot that is not affected by wall-clock changes; a baseline at 10000 ms and a
        // current capture at 70000 ms give a DT_DELTA_INTERVAL of 60000.
        baseTime = SystemClock.elapsedRealtime();

        baseTxWifiDrops = readCounter(InterfaceType.WIFI, Direction.TX, CounterType.DROPPED);
        baseTxWifiPackets = readCounter(InterfaceType.WIFI, Direction.TX, CounterType.PACKETS);
        baseTxCellDrops = readCounter(InterfaceType.CELL, Direction.TX, CounterType.DROPPED);
        baseTxCellPackets = readCounter(InterfaceType.CELL, Direction.TX, CounterType.PACKETS);
        baseRxWifiDrops = readCounter(InterfaceType.WIFI, Direction.RX, CounterType.DROPPED);
        baseRxWifiPackets = readCounter(InterfaceType.WIFI, Direction.RX, CounterType.PACKETS);
        baseRxCellDrops = readCounter(InterfaceType.CELL, Direction.RX, CounterType.DROPPED);
        baseRxCellPackets = readCounter(InterfaceType.CELL, Direction.RX, CounterType.PACKETS);
    }

    /**
     * Reads the same twelve counters and the timestamp in the same order as captureBaseline, so
     * each delta compares like with like. Calling it again overwrites the previous current
     * snapshot and keeps the baseline.
     */
    public void captureCurrent() {
        txWifiBytes = readCounter(InterfaceType.WIFI, Direction.TX, CounterType.BYTES);
        rxWifiBytes = readCounter(InterfaceType.WIFI, Direction.RX, CounterType.BYTES);
        txCellBytes = readCounter(InterfaceType.CELL, Direction.TX, CounterType.BYTES);
        rxCellBytes = readCounter(InterfaceType.CELL, Direction.RX, CounterType.BYTES);

        time = SystemClock.elapsedRealtime();

        txWifiDrops = readCounter(InterfaceType.WIFI, Direction.TX, CounterType.DROPPED);
        txWifiPackets = readCounter(InterfaceType.WIFI, Direction.TX, CounterType.PACKETS);
        txCellDrops = readCounter(InterfaceType.CELL, Direction.TX, CounterType.DROPPED);
        txCellPackets = readCounter(InterfaceType.CELL, Direction.TX, CounterType.PACKETS);
        rxWifiDrops = readCounter(InterfaceType.WIFI, Direction.RX, CounterType.DROPPED);
        rxWifiPackets = readCounter(InterfaceType.WIFI, Direction.RX, CounterType.PACKETS);
        rxCellDrops = readCounter(InterfaceType.CELL, Direction.RX, CounterType.DROPPED);
        rxCellPackets = readCounter(InterfaceType.CELL, Direction.RX, CounterType.PACKETS);
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        // Writes every DataUsageField in declaration order, passing null to
        // ContentValuesUtil.putValue for deltas not yet captured.
        for (FieldKey key : DataUsageField.values()) {
            ContentValuesUtil.putValue(values, key.getName(), getFieldValue(key));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        // Same as fillValues, but the suffix string is appended to each column name, so
        // DT_DELTA_INTERVAL becomes DT_DELTA_INTERVAL followed by the suffix.
        for (FieldKey key : DataUsageField.values()) {
            ContentValuesUtil.putValue(values, key.getName() + suffix.getSuffix(), getFieldValue(key));
        }
        return values;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    /**
     * Hands the version pair, table name and full field list to
     * ContentValuesUtil.buildAlterStatements. This method and getColumnDefinitions both use
     * DataUsageField.values(), so adding a field changes both outputs.
     */
    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, DataUsageCounter.DataUsageField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(DataUsageCounter.DataUsageField.values(), columnSpec);
    }

    /**
     * Casts the key to DataUsageField, so any other FieldKey type throws ClassCastException. Each
     * delta is current minus baseline: with baseRxWifiBytes 1000000 and rxWifiBytes 1250000,
     * DT_DELTA_RX_BYTES_WIFI is 250000.
     */
    private Object getFieldValue(FieldKey aKey) {
        Long value = null;

        switch ((DataUsageField) aKey) {
            case DT_DELTA_TX_BYTES_WIFI:
                if (txWifiBytes != null) {
                    value = txWifiBytes - baseTxWifiBytes;
                }
                break;
            case DT_DELTA_RX_BYTES_WIFI:
                if (rxWifiBytes != null) {
                    value = rxWifiBytes - baseRxWifiBytes;
                }
                break;
            case DT_DELTA_TX_BYTES_CELL:
                if (txCellBytes != null) {
                    value = txCellBytes - baseTxCellBytes;
                }
                break;
            case DT_DELTA_RX_BYTES_CELL:
                if (rxCellBytes != null) {
                    value = rxCellBytes - baseRxCellBytes;
                }
                break;
            // Totals come from the baseline snapshot, so they are null before captureBaseline and
            // do not change when captureCurrent runs.
            case DT_TOT_TX_BYTES_WIFI:
                value = baseTxWifiBytes;
                break;
            case DT_TOT_RX_BYTES_WIFI:
                value = baseRxWifiBytes;
                break;
            case DT_TOT_TX_BYTES_CELL:
                value = baseTxCellBytes;
                break;
            case DT_TOT_RX_BYTES_CELL:
                value = baseRxCellBytes;
                break;
            // Milliseconds between the two elapsedRealtime readings.
            case DT_DELTA_INTERVAL:
                if (time != null) {
                    value = time - baseTime;
                }
                break;
            case DT_DELTA_TX_DROPS_WIFI:
                if ((txWifiDrops != null)) {
                    value = txWifiDrops - baseTxWifiDrops;
                }
                break;
            case DT_DELTA_TX_PACKETS_WIFI:
                if (txWifiPackets != null) {
                    value = txWifiPackets - baseTxWifiPackets;
                }
                break;
            case DT_DELTA_TX_DROPS_CELL:
                if (txCellDrops != null) {
                    value = txCellDrops - baseTxCellDrops;
                }
                break;
            case DT_DELTA_TX_PACKETS_CELL:
                if (txCellPackets != null) {
                    value = txCellPackets - baseTxCellPackets;
                }
                break;
            case DT_DELTA_RX_DROPS_WIFI:
                if (rxWifiDrops != null) {
                    value = rxWifiDrops - baseRxWifiDrops;
                }
                break;
            case DT_DELTA_RX_PACKETS_WIFI:
                if (rxWifiPackets != null) {
                    value = rxWifiPackets - baseRxWifiPackets;
                }
                break;
            case DT_DELTA_RX_DROPS_CELL:
                if (rxCellDrops != null) {
                    value = rxCellDrops - baseRxCellDrops;
                }
                break;
            case DT_DELTA_RX_PACKETS_CELL:
                if (rxCellPackets != null) {
                    value = rxCellPackets - baseRxCellPackets;
                }
                break;
            case DT_TOT_TX_DROPS_WIFI:
                value = baseTxWifiDrops;
                break;
            case DT_TOT_TX_PACKETS_WIFI:
                value = baseTxWifiPackets;
                break;
            case DT_TOT_TX_DROPS_CELL:
                value = baseTxCellDrops;
                break;
            case DT_TOT_TX_PACKETS_CELL:
                value = baseTxCellPackets;
                break;
            case DT_TOT_RX_DROPS_WIFI:
                value = baseRxWifiDrops;
                break;
            case DT_TOT_RX_PACKETS_WIFI:
                value = baseRxWifiPackets;
                break;
            case DT_TOT_RX_DROPS_CELL:
                value = baseRxCellDrops;
                break;
            case DT_TOT_RX_PACKETS_CELL:
                value = baseRxCellPackets;
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Each lower-cased constant name is the last part of the statistics file name: bytes, packets
     * or dropped.
     */
    private enum CounterType {
        BYTES,
        PACKETS,
        DROPPED,
    }

    /**
     * Each lower-cased name forms the rx_ or tx_ prefix of the statistics file name.
     */
    private enum Direction {
        TX,
        RX
    }

    private enum InterfaceType {
        CELL,
        WIFI
    }

    /**
     * Column keys: getName returns the constant name, which is used as the column name. getVersion
     * returns the code given here, which is 3010000 for every field.
     */
    public enum DataUsageField implements FieldKey {
        DT_DELTA_TX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_RX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_TX_BYTES_CELL(3010000, Long.class),
        DT_DELTA_RX_BYTES_CELL(3010000, Long.class),
        DT_TOT_TX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_RX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_TX_BYTES_CELL(3010000, Long.class),
        DT_TOT_RX_BYTES_CELL(3010000, Long.class),
        DT_DELTA_INTERVAL(3010000, Integer.class),

        DT_DELTA_TX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_TX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_TX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_TX_PACKETS_CELL(3010000, Long.class),
        DT_DELTA_RX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_RX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_RX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_RX_PACKETS_CELL(3010000, Long.class),

        DT_TOT_TX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_TX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_TX_DROPS_CELL(3010000, Long.class),
        DT_TOT_TX_PACKETS_CELL(3010000, Long.class),
        DT_TOT_RX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_RX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_RX_DROPS_CELL(3010000, Long.class),
        DT_TOT_RX_PACKETS_CELL(3010000, Long.class);

        Class valueType;
        int code;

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

        DataUsageField(int code, Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }
    }
}
