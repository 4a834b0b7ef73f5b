package com.raltatia.datacollection.sending;

import static com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix.END;
import static com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix.START;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CDMA_BSID;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CDMA_LAT;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CDMA_LNG;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CDMA_NET_ID;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CDMA_SYS_ID;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CS_CDMA_ASU;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CS_CDMA_DBM;
import static com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult.CellInfoField.CS_CDMA_ECIO;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_RX_BYTES_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_RX_BYTES_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_RX_DROPS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_RX_DROPS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_RX_PACKETS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_RX_PACKETS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_TX_BYTES_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_TX_BYTES_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_TX_DROPS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_TX_DROPS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_TX_PACKETS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_DELTA_TX_PACKETS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_RX_BYTES_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_RX_BYTES_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_RX_DROPS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_RX_DROPS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_RX_PACKETS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_RX_PACKETS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_TX_BYTES_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_TX_BYTES_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_TX_DROPS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_TX_DROPS_WIFI;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_TX_PACKETS_CELL;
import static com.raltatia.datacollection.measurements.device.DataUsageCounter.DataUsageField.DT_TOT_TX_PACKETS_WIFI;
import static com.raltatia.datacollection.measurements.device.HumiditySensor.HumidityField.HUMIDITY_ACC;
import static com.raltatia.datacollection.measurements.device.LightSensorValues.LightValueType.LIGHT_ACC;
import static com.raltatia.datacollection.measurements.device.LocationValues.LocationValueType.LOC_AGE;
import static com.raltatia.datacollection.measurements.device.ServiceStateCollector.ServiceStateField.SS_STATE;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.CDMA_DBM;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.CDMA_ECIO;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.EVDO_DBM;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.EVDO_ECIO;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.EVDO_SNR;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.GSM_BIT_ERROR_RATE;
import static com.raltatia.datacollection.measurements.device.SignalStrengthCollector.SignalStrengthField.GSM_SIGNAL_STRENGTH;
import static com.raltatia.datacollection.measurements.device.TemperatureSensor.TemperatureField.TEMPERATURE_ACC;

import android.database.Cursor;
import android.os.Build;

import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.measurements.device.PressureMeasurement.PressureColumn;
import com.raltatia.datacollection.measurements.device.TimeHolder.TimeField;
import com.raltatia.datacollection.utils.LocalStore;
import com.raltatia.datacollection.measurements.triggers.ContinuousEventMeasurement;

import java.io.IOException;

public class DbRowExporter {

    private static final String TAG = DbRowExporter.class.getSimpleName();

    public static void writeRows(final JsonGenerator jsonWriter,
            final Cursor cursor,
            SendDatabase.SendRecordBuilder sendRecord,
            final LocalStore dbHelper) throws IOException {

        jsonWriter.writeArrayFieldStart("reports");

        String timeColumn = TimeField.TIME.name();
        // interval measurements store their time in a column with the start suffix
        if (dbHelper instanceof ContinuousEventMeasurement) {
            timeColumn = timeColumn.concat(START.getSuffix());
        }

        cursor.moveToLast();
        final int maxId = cursor.getInt(cursor.getColumnIndex("_id"));
        final long maxTime = cursor.getLong(cursor.getColumnIndex(timeColumn));

        cursor.moveToFirst();
        final int minId = cursor.getInt(cursor.getColumnIndex("_id"));
        final long minTime = cursor.getLong(cursor.getColumnIndex(timeColumn));

        // write the id range and time range from the data in this set
        sendRecord.setIdRange(maxId, minId);
        sendRecord.setTimeRange(maxTime, minTime);

        while (!cursor.isAfterLast()) {
            int len = cursor.getColumnCount();
            jsonWriter.writeStartObject();

            for (int columnId = 0; columnId < len; columnId++) {

                if (cursor.getColumnName(columnId) == null) {
                    continue;
                }

                String columnName = cursor.getColumnName(columnId);

                if (cursor.isNull(columnId) || cursor.getString(columnId) == null) {
                    jsonWriter.writeNullField(columnName);
                    continue;
                }

                if (cursor.getColumnName(columnId).equals("LATITUDE")
                        || cursor.getColumnName(columnId).equals("LONGITUDE")) {
                    jsonWriter.writeNumberField(columnName, cursor.getDouble(columnId));
                } else if (matchesColumn(cursor.getColumnName(columnId), LOC_AGE.name())
                        || matchesColumn(cursor.getColumnName(columnId), TimeField.TIME.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_LAT.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_LNG.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_ECIO.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_DBM.name())
                        || matchesColumn(cursor.getColumnName(columnId), SS_STATE.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_ECIO.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_SYS_ID.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_NET_ID.name())
                        || matchesColumn(cursor.getColumnName(columnId), CDMA_BSID.name())
                        || matchesColumn(cursor.getColumnName(columnId), CS_CDMA_ASU.name())
                        || matchesColumn(cursor.getColumnName(columnId), CS_CDMA_DBM.name())
                        || matchesColumn(cursor.getColumnName(columnId), CS_CDMA_ECIO.name())
                        || matchesColumn(cursor.getColumnName(columnId), EVDO_DBM.name())
                        || matchesColumn(cursor.getColumnName(columnId), EVDO_ECIO.name())
                        || matchesColumn(cursor.getColumnName(columnId), EVDO_SNR.name())
                        || matchesColumn(cursor.getColumnName(columnId), GSM_BIT_ERROR_RATE.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        GSM_SIGNAL_STRENGTH.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        PressureColumn.PRESSURE_ACC.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        LIGHT_ACC.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        HUMIDITY_ACC.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        TEMPERATURE_ACC.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_TX_BYTES_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_RX_BYTES_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_TX_BYTES_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_RX_BYTES_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId), DT_TOT_TX_BYTES_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId), DT_TOT_RX_BYTES_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId), DT_TOT_TX_BYTES_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId), DT_TOT_RX_BYTES_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_TX_DROPS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_TX_PACKETS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_TX_DROPS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_TX_PACKETS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_RX_DROPS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_RX_PACKETS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_RX_DROPS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_DELTA_RX_PACKETS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_TX_DROPS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_TX_PACKETS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_TX_DROPS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_TX_PACKETS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_RX_DROPS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_RX_PACKETS_WIFI.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_RX_DROPS_CELL.name())
                        || matchesColumn(cursor.getColumnName(columnId),
                        DT_TOT_RX_PACKETS_CELL.name())) {
                    jsonWriter.writeNumberField(columnName, cursor.getLong(columnId));
                } else {
                    //check if value is stored as Float and write correctly
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                            && cursor.getType(columnId) == Cursor.FIELD_TYPE_FLOAT) {
                        jsonWriter.writeNumberField(columnName, cursor.getFloat(columnId));
                        continue;
                    }

                    //check if value is stored as Long and write correctly
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                            && cursor.getType(columnId) == Cursor.FIELD_TYPE_INTEGER) {
                        jsonWriter.writeNumberField(columnName, cursor.getLong(columnId));
                        continue;
                    }

                    //FINALLY! write value as String
                    jsonWriter.writeStringField(columnName, cursor.getString(columnId));
                }
            }

            jsonWriter.writeEndObject();

            cursor.moveToNext();
        }

        jsonWriter.writeEndArray();
        cursor.close();
    }

    protected static boolean matchesColumn(String testString, String columnName) {
        if (testString.endsWith(START.getSuffix())) {
            testString = testString.substring(0, testString.length() - START.getSuffix().length());
        } else if (testString.endsWith(END.getSuffix())) {
            testString = testString.substring(0, testString.length() - END.getSuffix().length());
        }
        return testString.equals(columnName);
    }
}
