/*
 * Keeps the latest SignalStrength together with the network type read when it arrived, and writes
 * one Integer per SignalStrengthField into ContentValues. CDMA, EVDO and GSM values come from
 * SignalStrength's public getters whenever a reading is present. The four LTE values are read only
 * when the captured network type is LTE, and each is looked up by reflection from a list of
 * candidate getter names, the first that works winning. Column definitions and upgrade statements
 * come from the same enum; the schedule is always EMPTY.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SignalStrengthCollector implements Measurement, ValueProvider {

    private static final String TAG = SignalStrengthCollector.class.getSimpleName();

    /**
     * LTE_CQI carries a different code from the other ten constants, which getVersion exposes to
     * the schema helpers.
     */
    public enum SignalStrengthField implements FieldKey {
        CDMA_DBM(3000000, Integer.class),
        CDMA_ECIO(3000000, Integer.class),
        EVDO_DBM(3000000, Integer.class),
        EVDO_ECIO(3000000, Integer.class),
        EVDO_SNR(3000000, Integer.class),
        GSM_BIT_ERROR_RATE(3000000, Integer.class),
        GSM_SIGNAL_STRENGTH(3000000, Integer.class),
        LTE_RSRP(3000000, Integer.class),
        LTE_RSRQ(3000000, Integer.class),
        LTE_RSSNR(3000000, Integer.class),
        LTE_CQI(3012000, Integer.class);

        Class valueType;

        int code;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return code;
        }

        private SignalStrengthField(int code, Class clazz) {
            valueType = clazz;
            this.code = code;
        }
    }

    private SignalStrength signalStrength;
    /**
     * Stays 0, TelephonyManager.NETWORK_TYPE_UNKNOWN, until the first updateSignal, so all LTE
     * columns read null before that.
     */
    private int networkType;

    public void updateSignal(SignalStrength signalStrength, TelephonyManager tm) {
        this.signalStrength = signalStrength;
        // Sampling the type here ties the LTE check in fieldValue to the type current when this
        // reading arrived, not when values are written; tm must be non-null.
        networkType = tm.getNetworkType();
    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        for (FieldKey f : SignalStrengthField.values()) {
            ContentValuesUtil.putValue(cv, f.getName(), fieldValue(f));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ColumnSuffix columnSuffix) {
        for (FieldKey f : SignalStrengthField.values()) {
            ContentValuesUtil.putValue(cv, f.getName() + columnSuffix.getSuffix(), fieldValue(f));
        }
        return cv;
    }

    public Object fieldValue(FieldKey f) {
        // Stays null when no reading has been stored, so every column is null then.
        Integer r = null;
        if (signalStrength != null) {
            switch ((SignalStrengthField) f) {
                case CDMA_DBM:
                    r = signalStrength.getCdmaDbm();
                    break;
                case CDMA_ECIO:
                    r = signalStrength.getCdmaEcio();
                    break;
                case EVDO_DBM:
                    r = signalStrength.getEvdoDbm();
                    break;
                case EVDO_ECIO:
                    r = signalStrength.getEvdoEcio();
                    break;
                case EVDO_SNR:
                    r = signalStrength.getEvdoSnr();
                    break;
                case GSM_BIT_ERROR_RATE:
                    r = signalStrength.getGsmBitErrorRate();
                    break;
                case GSM_SIGNAL_STRENGTH:
                    r = signalStrength.getGsmSignalStrength();
                    break;
                case LTE_RSRP:
                    // On any other type, for example NETWORK_TYPE_UMTS, the four LTE columns are
                    // null even if the reading carries LTE data.
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        // With a null fallback, a device offering none of these names yields null;
                        // one lacking getLteRsrp but having getHtcLteRsrp logs the first miss and
                        // returns the second getter's value.
                        r = invokeGetter(new String[]{"getLteRsrp", "getHtcLteRsrp", "getLteRSRP"}, signalStrength, null);
                    }
                    break;
                case LTE_RSRQ:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        r = invokeGetter(new String[]{"getLteRsrq", "getHtcLteRsrq", "getLteRSRQ"}, signalStrength, null);
                    }
                    break;
                case LTE_RSSNR:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        r = invokeGetter(new String[]{"getLteRssnr", "getLteSnr", "getLteRSSNR"}, signalStrength, null);
                    }
                    break;
                case LTE_CQI:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        r = invokeGetter(new String[]{"getLteCqi", "getltecqi"}, signalStrength, null);
                    }
                    break;
                default:
                    break;
            }
        }
        return r;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, SignalStrengthField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(SignalStrengthField.values(), columnSpec);
    }

    // Tries each getter name in turn and returns the first value obtained, else the fallback.
    private Integer invokeGetter(String[] methodNames, Object o, Integer fallback) {
        for (String methodName : methodNames) {
            try {
                // getMethod finds only public methods taking no arguments, so each name must be a
                // public no-argument getter on SignalStrength or a superclass.
                Class<?> c = Class.forName("android.telephony.SignalStrength");
                Method m = c.getMethod(methodName);
                // A successful call ends the loop at once; an int result comes back boxed by
                // invoke, matching the Integer cast.
                return (Integer) m.invoke(o);
            } catch (NoSuchMethodException nsme) {
                Logger.log(TAG, "Method does not exist");
            } catch (IllegalAccessException iae) {
                Logger.log(TAG, iae, "IllegalAccessException ");
            } catch (InvocationTargetException ite) {
                Logger.log(TAG, ite, "InvocationTargetException ");
            } catch (ClassNotFoundException cnfe) {
                Logger.log(TAG, cnfe, "ClassNotFoundException ");
            }
        }
        // Reached only when every name failed or the list was empty.
        return fallback;
    }

    @Override
    public ScheduleType getSchedule() {
        return ScheduleType.EMPTY;
    }

}
