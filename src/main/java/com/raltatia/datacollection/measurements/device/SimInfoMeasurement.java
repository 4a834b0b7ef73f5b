/*
 * Reads SIM subscription data once, when the object is built, and exposes it as row values: the
 * count of active subscriptions, a JSON array of MCC+MNC strings, and, for the subscription
 * matched to a given TelephonyManager, its id, default/voice/data/SMS status, roaming, names,
 * network id and slot. Nothing is re-read later; getValue only turns the stored fields into
 * values, and both fill methods write one column per SimInfoField. The subscription list needs the
 * READ_PHONE_STATE permission, and the per-subscription fields need API 22 or above.
 */
package com.raltatia.datacollection.measurements.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.SimManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimInfoMeasurement implements Measurement, ValueProvider {

    private static final String TAG = SimInfoMeasurement.class.getSimpleName();

    /**
     * Stays 0 when the manager is null or the permission is missing.
     */
    private int activeCount;
    /**
     * Null when there are no subscriptions; getValue then reports an empty string instead.
     */
    private String mccMncList;
    private List<SubscriptionInfo> subscriptions;
    /**
     * Null when no subscription was matched, below API 22, or when the one-argument constructor
     * was used; all per-subscription values then report null.
     */
    private Integer subscriptionId;
    private SubscriptionInfo subscriptionInfo;

    /**
     * Loads only the count and MCC+MNC list; every per-subscription field stays null.
     */
    public SimInfoMeasurement(SubscriptionManager subscriptionManager) {
        loadSubscriptions(subscriptionManager);
    }

    public SimInfoMeasurement(SubscriptionManager subscriptionManager, TelephonyManager telephonyManager) {
        loadSubscriptions(subscriptionManager);

        // SubscriptionInfo and its getters exist only from API 22 (LOLLIPOP_MR1), so the matching
        // step is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionInfo = SimManager.findSubscriptionFor(telephonyManager);
            if (subscriptionInfo != null) {
                subscriptionId = subscriptionInfo.getSubscriptionId();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void loadSubscriptions(SubscriptionManager subscriptionManager) {
        if (subscriptionManager != null) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                activeCount = subscriptionManager.getActiveSubscriptionInfoCount();
                List<String> mccMncValues = new ArrayList<>();
                subscriptions = subscriptionManager.getActiveSubscriptionInfoList();

                if (subscriptions == null) {
                    Logger.log(TAG, "Subs info is null");
                }

                else {
                    // Example: MCC 310 with MNC text "026" gives "310026" from Q, while the
                    // integer MNC 26 before Q gives "31026".
                    for (SubscriptionInfo subscriptionInfo : subscriptions) {
                        // the MNC's text (from Q) keeps its leading zeros, which the number drops
                        mccMncValues.add(
                            "" + subscriptionInfo.getMcc() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    ? subscriptionInfo.getMncString() : subscriptionInfo.getMnc())
                        );
                    }

                    // An empty subscription list leaves mccMncList null rather than "[]".
                    if (mccMncValues.size() > 0) {
                        mccMncList = new JSONArray(mccMncValues).toString();
                    }
                    // After the JSON text is built, the list is emptied, so the subscriptions
                    // field holds no entries afterwards.
                    subscriptions.clear();
                }
            }
        }
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (SimInfoField key : SimInfoField.values()) {
            ContentValuesUtil.putValue(contentValues, key.getName(), getValue(key));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues,
                                                MeasurementType.ColumnSuffix columnSuffix) {
        for (SimInfoField key : SimInfoField.values()) {
            ContentValuesUtil
                    .putValue(contentValues, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }
        return contentValues;
    }

    /**
     * Values that depend on the matched subscription or on API 24 come back null when either is
     * missing.
     */
    public Object getValue(FieldKey key) {

        Object value = null;
        switch ((SimInfoField) key) {
            case SB_ACTIVE_COUNT:
                value = activeCount;
                break;
            case SB_MCCMNC_LIST:
                value = (mccMncList != null) ? mccMncList : "";
                break;
            case SB_ID:
                value = subscriptionId;
                break;
            case SB_IS_DEFAULT_SIM:
                if (isApi24OrLater()) {
                    // Comparing the int result with the Integer subscriptionId unboxes it, so this
                    // is a numeric comparison; the null check comes first to avoid unboxing null.
                    value = subscriptionId == null ? null :
                        SubscriptionManager.getDefaultSubscriptionId() == subscriptionId;
                }
                break;
            case SB_IS_VOICE_SIM:
                // Same pattern as the default SIM check, with the null check in the condition; the
                // result stays null when no subscription was matched.
                if (isApi24OrLater() && subscriptionId != null) {
                    value = SubscriptionManager.getDefaultVoiceSubscriptionId() ==
                            subscriptionId;
                }
                break;
            case SB_IS_DATA_SIM:
                if (isApi24OrLater() && subscriptionId != null) {
                    value = SubscriptionManager.getDefaultDataSubscriptionId() ==
                            subscriptionId;
                }
                break;
            case SB_IS_SMS_SIM:
                if (isApi24OrLater() && subscriptionId != null) {
                    value = SubscriptionManager.getDefaultSmsSubscriptionId() ==
                            subscriptionId;
                }
                break;
            case SB_DATA_ROAMING:
                if (subscriptionInfo != null) {
                    value = subscriptionInfo.getDataRoaming();
                }
                break;
            case SB_CARRIER_NAME:
                if (subscriptionInfo != null) {
                    value = subscriptionInfo.getCarrierName();
                }
                break;
            case SB_DISPLAY_NAME:
                if (subscriptionInfo != null) {
                    value = subscriptionInfo.getDisplayName();
                }
                break;
            case SB_NETWORK_ID:
                if (subscriptionInfo != null) {
                    // Built the same way as each entry of the MCC+MNC list, so it matches one
                    // element of that list.
                    value = "" + subscriptionInfo.getMcc() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? subscriptionInfo.getMncString() : subscriptionInfo.getMnc());
                }
                break;
            case SB_SLOT_INDEX:
                if (subscriptionInfo != null) {
                    value = subscriptionInfo.getSimSlotIndex();
                }
                break;
        }
        return value;
    }

    /**
     * Gates the default, voice, data and SMS comparisons, which use static SubscriptionManager
     * methods from API 24 (N).
     */
    private static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion,
                                                String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        // The field list and each field's version number drive which ALTER statements are built
        // between the two schema versions.
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, SimInfoMeasurement
                .SimInfoField.values(), columnSpec);
    }

    @Nullable
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(SimInfoMeasurement.SimInfoField.values(), columnSpec);
    }

    /**
     * SB_ACTIVE_COUNT and SB_MCCMNC_LIST carry version 3000000 and the rest carry 3021000; these
     * numbers are handed with each field to the schema builders.
     */
    public enum SimInfoField implements FieldKey{
        /**
         * Number of active subscriptions
         */
        SB_ACTIVE_COUNT             (3000000, Integer.class),


        /**
         *  Mcc Mnc list
         */
        SB_MCCMNC_LIST              (3000000, JSONObject.class),

        /**
         *  Subscription ID
         */
        SB_ID               (3021000, Integer.class),

        /**
         *  Default Sim
         */
        SB_IS_DEFAULT_SIM               (3021000, Boolean.class),

        /**
         *  Voice Sim
         */
        SB_IS_VOICE_SIM               (3021000, Boolean.class),

        /**
         *  Data Sim
         */
        SB_IS_DATA_SIM               (3021000, Boolean.class),

        /**
         *  Sms Sim
         */
        SB_IS_SMS_SIM               (3021000, Boolean.class),

        /**
         *  data roaming
         */
        SB_DATA_ROAMING               (3021000, Integer.class),

        /**
         *  carrier name
         */
        SB_CARRIER_NAME               (3021000, String.class),

        /**
         *  display name
         */
        SB_DISPLAY_NAME               (3021000, String.class),

        /**
         *  Network ID
         */
        SB_NETWORK_ID               (3021000, String.class),

         /**
          *  Slot Index
          */
        SB_SLOT_INDEX               (3021000, Integer.class);

        int version;
        Class valueClass;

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

        SimInfoField(int version, Class valueClass) {
            this.version = version;
            this.valueClass = valueClass;
        }
    }
}
