/*
 * Takes one snapshot of the phone's cellular state and turns it into database column values. The
 * constructor reads network type, call and data state, operator ids and names, the preferred
 * network mode and mobile-data settings, plus the legacy cell location (CDMA or GSM). readCellInfo
 * can then walk a CellInfo list and fill the per-technology identity and signal fields from
 * registered cells of the subscription's own operator. getValue maps each CellInfoField constant
 * to its field, giving null for a technology group whose flag is unset; fillValues and the static
 * schema helpers all iterate the same enum, so the enum defines both the written values and the
 * table columns.
 */
package com.raltatia.datacollection.measurements.device;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;
import com.raltatia.datacollection.utils.Connectivity;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.NetworkTypes;
import com.raltatia.datacollection.utils.SimManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CellInfoMeasurementResult implements Measurement, ValueProvider {

    private static final String tag = CellInfoMeasurementResult.class.getSimpleName();
    private final int networkTypeInt;
    private final Integer voiceNetworkType;
    private final int callState;
    private final boolean networkRoaming;
    private final int dataState;
    private final int dataActivity;
    private final String networkId;
    private final String networkIdSim;
    private final String networkName;
    private final String networkNameSim;
    /**
     * Set true as soon as readCellInfo sees any cell, even if every cell is unregistered or
     * filtered out, so it records that a cell list was read, not that a cell was used.
     */
    private boolean ciPopulated;
    private int lteCi;
    private int ltePci;
    private int lteTac;
    private int lteMnc;
    private int lteMcc;
    private int lteDbm;
    private int lteAsuLevel;
    private int lteLevel;
    /**
     * Boxed so it can stay null below API N, where it is never assigned; getValue returns it
     * without a registration check and relies on that null.
     */
    private Integer lteEarfcn;
    private int lteTimingAdvance;
    private boolean lteRegistered;
    /**
     * Set only by the constructor from a GsmCellLocation, yet it alone gates GSM_CID and GSM_LAC
     * in getValue, even when readCellInfo later overwrites gsmCid and gsmLac from a registered
     * CellInfoGsm.
     */
    private boolean gsmLocation;
    private int gsmCid;
    private int gsmLac;
    private int gsmMcc;
    private int gsmMnc;
    private int gsmAsuLevel;
    private int gsmDbm;
    private int gsmLevel;
    /**
     * Like lteEarfcn, these two stay null below API N and are returned unguarded by getValue.
     */
    private Integer gsmArfcn;
    private Integer gsmBsic;
    private boolean gsmRegistered;
    private boolean wcdmaRegistered;
    private int wcdmaCid;
    private int wcdmaPsc;
    private int wcdmaLac;
    private int wcdmaMcc;
    private int wcdmaMnc;
    /**
     * Null below API N; returned by getValue without checking wcdmaRegistered.
     */
    private Integer wcdmaUarfcn;
    private int wcdmaAsuLevel;
    private int wcdmaDbm;
    private int wcdmaLevel;
    /**
     * Set only by the constructor from a CdmaCellLocation and gates the CDMA identity columns; the
     * CDMA branch of readCellInfo can overwrite those values but does not set this flag.
     */
    private boolean cdmaLocation;
    private int cdmaBsid;
    private int cdmaLat;
    private int cdmaLng;
    private int cdmaNetId;
    private int cdmaSysId;
    private int cdmaAsuLevel;
    private int cdmaDbm;
    private int cdmaEcio;
    private int cdmaLevel;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoLevel;
    private int evdoSnr;
    /**
     * Kept so readCellInfo can look up the matching subscription after construction.
     */
    private TelephonyManager telephonyManager;
    private CellLocation cellLocation = null;
    /**
     * Null when neither the Secure nor, on API 17+, the Global setting exists.
     */
    private Integer preferredNetworkMode;
    /**
     * Stays null below Lollipop, so DATA_ENABLED is written as null there rather than false.
     */
    private Boolean dataEnabled;
    private boolean cdmaRegistered;

    public CellInfoMeasurementResult(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
        // Without location permission cellLocation stays null, both instanceof checks below fail,
        // and cdmaLocation and gsmLocation stay false.
        if (Connectivity.hasLocationPermission()) {
            try {
                cellLocation = telephonyManager.getCellLocation();
            } catch (SecurityException e) {
                Logger.error(tag,
                        e, "CellInfoMeasurementResult() SecurityException - this should not happen.");
            }
        }
        networkTypeInt = telephonyManager.getNetworkType();
        // Read by reflection; stays null if the method is missing on this platform or the call
        // fails.
        voiceNetworkType = callTelephonyIntMethod(telephonyManager, "getVoiceNetworkType");
        callState = telephonyManager.getCallState();
        networkRoaming = telephonyManager.isNetworkRoaming();
        dataState = telephonyManager.getDataState();
        dataActivity = telephonyManager.getDataActivity();
        networkId = telephonyManager.getNetworkOperator();
        networkIdSim = telephonyManager.getSimOperator();
        networkName = telephonyManager.getNetworkOperatorName();
        networkNameSim = telephonyManager.getSimOperatorName();
        try {
            // The Secure table is tried first; a missing entry is logged and leaves null so the
            // Global lookup below gets a chance.
            preferredNetworkMode = Settings.Secure
                    .getInt(AppContext.context.getContentResolver(), "preferred_network_mode");
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(tag, e);
            preferredNetworkMode = null;
        }
        // Only reached when Secure had no entry, and only on API 17+ where Settings.Global exists.
        if (preferredNetworkMode == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                preferredNetworkMode = Settings.Global
                        .getInt(AppContext.context.getContentResolver(), "preferred_network_mode");
            } catch (Settings.SettingNotFoundException e) {
                preferredNetworkMode = null;
                Logger.error(tag, e);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The default of 0 makes a missing "mobile_data" entry count as disabled, so the
            // result is false, not null.
            dataEnabled = Settings.Global
                    .getInt(AppContext.context.getContentResolver(), "mobile_data", 0) == 1;
        }

        // A null cellLocation matches neither branch, leaving all legacy location fields at their
        // defaults.
        if (cellLocation instanceof CdmaCellLocation) {
            this.cdmaLocation = true;
            CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;
            cdmaBsid = cdmaCell.getBaseStationId();
            cdmaLat = cdmaCell.getBaseStationLatitude();
            cdmaLng = cdmaCell.getBaseStationLongitude();
            cdmaNetId = cdmaCell.getNetworkId();
            cdmaSysId = cdmaCell.getSystemId();
        } else if (cellLocation instanceof GsmCellLocation) {
            this.gsmLocation = true;
            GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;
            gsmCid = gsmCell.getCid();
            gsmLac = gsmCell.getLac();
        }
    }

    /**
     * Expects a non-null list; with an empty list nothing changes and ciPopulated stays false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void readCellInfo(List<CellInfo> cellInfo) {
        // -1 marks the operator as unknown; isDifferentOperator then lets every cell through.
        // Below API N, or with no matching subscription, the filter is off.
        int currentMcc = -1;
        int currentMnc = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionInfo subscriptionInfo = SimManager
                    .findSubscriptionFor(telephonyManager);
            if (subscriptionInfo != null) {
                currentMcc = subscriptionInfo.getMcc();
                currentMnc = subscriptionInfo.getMnc();
            }
        }
        for (CellInfo cell : cellInfo) {
            // Assigned for every cell, before the registered and operator checks.
            ciPopulated = true;
            // Only registered cells are used. LTE, GSM and WCDMA cells from another operator are
            // skipped; CDMA cells have no MCC/MNC check.
            if ((cell instanceof CellInfoLte) && cell.isRegistered()) {
                CellIdentityLte identityLte = ((CellInfoLte) cell).getCellIdentity();
                if (isDifferentOperator(currentMcc, currentMnc, identityLte.getMcc(), identityLte
                        .getMnc())) {
                    continue;
                }
                // Below API N only the first matching registered LTE cell is kept; on N and up
                // each one overwrites the last. Example: registered cells A then B give A's values
                // on API 23 and B's on API 24.
                if (!lteRegistered || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lteRegistered = true;
                    lteCi = identityLte.getCi();
                    ltePci = identityLte.getPci();
                    lteTac = identityLte.getTac();
                    lteMnc = identityLte.getMnc();
                    lteMcc = identityLte.getMcc();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        lteEarfcn = identityLte.getEarfcn();
                    }

                    CellSignalStrengthLte signalStrengthLte = ((CellInfoLte) cell)
                            .getCellSignalStrength();
                    lteAsuLevel = signalStrengthLte.getAsuLevel();
                    lteDbm = signalStrengthLte.getDbm();
                    lteLevel = signalStrengthLte.getLevel();
                    lteTimingAdvance = signalStrengthLte.getTimingAdvance();
                }
            } else if ((cell instanceof CellInfoCdma) && cell.isRegistered()) {
                if (!cdmaRegistered || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cdmaRegistered = true;
                    CellIdentityCdma identityCdma = ((CellInfoCdma) cell).getCellIdentity();
                    cdmaBsid = identityCdma.getBasestationId();
                    cdmaSysId = identityCdma.getSystemId();
                    cdmaNetId = identityCdma.getNetworkId();
                    cdmaLat = identityCdma.getLatitude();
                    cdmaLng = identityCdma.getLongitude();

                    CellSignalStrengthCdma signalStrengthCdma = ((CellInfoCdma) cell)
                            .getCellSignalStrength();
                    cdmaAsuLevel = signalStrengthCdma.getAsuLevel();
                    cdmaDbm = signalStrengthCdma.getCdmaDbm();
                    cdmaEcio = signalStrengthCdma.getCdmaEcio();
                    cdmaLevel = signalStrengthCdma.getCdmaLevel();
                    evdoDbm = signalStrengthCdma.getEvdoDbm();
                    evdoEcio = signalStrengthCdma.getEvdoEcio();
                    evdoLevel = signalStrengthCdma.getEvdoLevel();
                    evdoSnr = signalStrengthCdma.getEvdoSnr();
                }
            } else if ((cell instanceof CellInfoGsm) && cell.isRegistered()) {
                CellIdentityGsm identityGsm = ((CellInfoGsm) cell).getCellIdentity();
                if (isDifferentOperator(currentMcc, currentMnc, identityGsm.getMcc(), identityGsm
                        .getMnc())) {
                    continue;
                }
                // Overwrites gsmCid and gsmLac from the constructor; they are still only returned
                // when gsmLocation is true.
                if (!gsmRegistered || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gsmRegistered = true;
                    gsmCid = identityGsm.getCid();
                    gsmLac = identityGsm.getLac();
                    gsmMcc = identityGsm.getMcc();
                    gsmMnc = identityGsm.getMnc();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        gsmArfcn = identityGsm.getArfcn();
                        gsmBsic = identityGsm.getBsic();
                    }

                    CellSignalStrengthGsm signalStrengthGsm = ((CellInfoGsm) cell)
                            .getCellSignalStrength();
                    gsmAsuLevel = signalStrengthGsm.getAsuLevel();
                    gsmDbm = signalStrengthGsm.getDbm();
                    gsmLevel = signalStrengthGsm.getLevel();
                }

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cell instanceof CellInfoWcdma && cell
                    .isRegistered()) {
                readWcdmaCell((CellInfoWcdma) cell, currentMcc, currentMnc);
            }
        }
    }

    // True when the subscription's operator is known and the cell belongs to another one.
    private boolean isDifferentOperator(int currentMcc, int currentMnc,
                                        int cellMcc, int cellMnc) {
        // Example: subscription 310/260 and cell 310/410 give true, so the cell is skipped; with
        // currentMcc -1 the result is false for any cell.
        return currentMcc != -1 && currentMnc != -1 && (currentMcc != cellMcc || currentMnc
                != cellMnc);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void readWcdmaCell(CellInfoWcdma cell, int currentMcc, int currentMnc) {
        CellIdentityWcdma identityWcdma = cell.getCellIdentity();
        if (isDifferentOperator(currentMcc, currentMnc,
                identityWcdma.getMcc(), identityWcdma.getMnc())) {
            return;
        }
        if (!wcdmaRegistered || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wcdmaRegistered = true;
            wcdmaCid = identityWcdma.getCid();
            wcdmaLac = identityWcdma.getLac();
            wcdmaMcc = identityWcdma.getMcc();
            wcdmaMnc = identityWcdma.getMnc();
            wcdmaPsc = identityWcdma.getPsc();
            // UARFCN only exists from API N; below that wcdmaUarfcn stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wcdmaUarfcn = identityWcdma.getUarfcn();
            }

            CellSignalStrengthWcdma signalStrengthWcdma = cell.getCellSignalStrength();
            wcdmaAsuLevel = signalStrengthWcdma.getAsuLevel();
            wcdmaDbm = signalStrengthWcdma.getDbm();
            wcdmaLevel = signalStrengthWcdma.getLevel();
        }

    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        for (FieldKey f : CellInfoField.values()) {
            ContentValuesUtil.putValue(cv, f.getName(), getValue(f));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ColumnSuffix columnSuffix) {
        for (FieldKey f : CellInfoField.values()) {
            ContentValuesUtil.putValue(cv, f.getName() + columnSuffix.getSuffix(), getValue(f));
        }
        return cv;
    }

    @Override
    public ScheduleType getSchedule() {
        // No schedule of its own; EMPTY is returned for every instance.
        return ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion,
                                                int oldVersion,
                                                String tableName,
                                                ColumnSpec columnSpec) {

        // Passes the version range and the full field list; which columns are added is decided
        // inside ContentValuesUtil.
        return ContentValuesUtil
                .buildAlterStatements(newVersion, oldVersion, tableName, CellInfoField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        // The column list comes straight from CellInfoField, so adding a constant adds a column
        // here and in fillValues.
        return ContentValuesUtil.buildColumnDefs(CellInfoField.values(), columnSpec);
    }

    /**
     * Each constant carries a minimum version and a value class; its name() is the column name, so
     * renaming a constant renames the column.
     */
    public enum CellInfoField implements FieldKey {

        CI_POPULATED(3_000_000, Boolean.class),

        CDMA_LAT(3_000_000, Integer.class),
        CDMA_LNG(3_000_000, Integer.class),
        CDMA_NET_ID(3_000_000, Integer.class),
        CDMA_SYS_ID(3_000_000, Integer.class),
        CDMA_BSID(3_000_000, Integer.class),
        CS_CDMA_ASU(3_000_000, Integer.class),
        CS_CDMA_DBM(3_000_000, Integer.class),
        CS_CDMA_ECIO(3_000_000, Integer.class),
        CS_CDMA_LEVEL(3_000_000, Integer.class),
        CS_EVDO_DBM(3_000_000, Integer.class),
        CS_EVDO_ECIO(3_000_000, Integer.class),
        CS_EVDO_LEVEL(3_000_000, Integer.class),
        CS_EVDO_SNR(3_000_000, Integer.class),

        GSM_CID(3_000_000, Integer.class),
        GSM_LAC(3_000_000, Integer.class),
        GSM_MCC(3_000_000, Integer.class),
        GSM_MNC(3_000_000, Integer.class),
        GSM_ARFCN(3_016_000, Integer.class),
        GSM_BSIC(3_016_000, Integer.class),
        CS_GSM_ASU(3_000_000, Integer.class),
        CS_GSM_DBM(3_000_000, Integer.class),
        CS_GSM_LEVEL(3_000_000, Integer.class),

        LTE_CI(3_000_000, Integer.class),
        LTE_MCC(3_000_000, Integer.class),
        LTE_MNC(3_000_000, Integer.class),
        LTE_PCI(3_000_000, Integer.class),
        LTE_TAC(3_000_000, Integer.class),
        LTE_EARFCN(3_016_000, Integer.class),
        CS_LTE_ASU(3_000_000, Integer.class),
        CS_LTE_DBM(3_000_000, Integer.class),
        CS_LTE_LEVEL(3_000_000, Integer.class),
        CS_LTE_TIMING_ADVANCE(3_000_000, Integer.class),

        WCDMA_CID(3_000_000, Integer.class),
        WCDMA_LAC(3_000_000, Integer.class),
        WCDMA_MCC(3_000_000, Integer.class),
        WCDMA_MNC(3_000_000, Integer.class),
        WCDMA_PSC(3_000_000, Integer.class),
        WCDMA_UARFCN(3_016_000, Integer.class),
        CS_WCDMA_ASU(3_000_000, Integer.class),
        CS_WCDMA_DBM(3_000_000, Integer.class),
        CS_WCDMA_LEVEL(3_000_000, Integer.class),

        NETWORK_TYPE_INT(3_000_000, Integer.class),
        NETWORK_TYPE(3_000_000, String.class),
        CALL_STATE(3_000_000, Integer.class),
        DATA_ENABLED(4_038, Boolean.class),
        DATA_STATE(3_000_000, Integer.class),
        DATA_ACTIVITY(3_000_000, Integer.class),
        IS_NETWORK_ROAMING(3_000_000, Integer.class),
        NETWORK_ID(3_000_000, String.class),
        NETWORK_ID_SIM(3_000_000, String.class),
        NETWORK_NAME(3_000_000, String.class),
        NETWORK_NAME_SIM(3_000_000, String.class),
        PREFERRED_NETWORK_MODE(3_012_000, Integer.class),
        VOICE_NETWORK_TYPE_INT(3_014_000, Integer.class);

        final int minVersion;

        final Class valueType;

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
            return minVersion;
        }

        CellInfoField(int minVersion, Class valueType) {
            this.minVersion = minVersion;
            this.valueType = valueType;
        }
    }

    /**
     * The cast throws ClassCastException for any FieldKey that is not a CellInfoField. Grouped
     * fields give null unless their flag is set; for example with only LTE registered, CS_LTE_DBM
     * returns the boxed lteDbm while CS_GSM_DBM returns null.
     */
    public Object getValue(FieldKey fieldKey) {
        Object value = null;
        CellInfoField field = (CellInfoField) fieldKey;
        switch (field) {
            case CI_POPULATED:
                value = ciPopulated;
                break;
            case CDMA_BSID:
                // CDMA identity columns depend on the legacy location, while the CS_CDMA and
                // CS_EVDO signal columns below depend on cdmaRegistered.
                if (cdmaLocation) {
                    value = cdmaBsid;
                }
                break;
            case CDMA_LAT:
                if (cdmaLocation) {
                    value = cdmaLat;
                }
                break;
            case CDMA_LNG:
                if (cdmaLocation) {
                    value = cdmaLng;
                }
                break;
            case CDMA_NET_ID:
                if (cdmaLocation) {
                    value = cdmaNetId;
                }
                break;
            case CDMA_SYS_ID:
                if (cdmaLocation) {
                    value = cdmaSysId;
                }
                break;
            case CS_CDMA_ASU:
                if (cdmaRegistered) {
                    value = cdmaAsuLevel;
                }
                break;
            case CS_CDMA_DBM:
                if (cdmaRegistered) {
                    value = cdmaDbm;
                }
                break;
            case CS_CDMA_ECIO:
                if (cdmaRegistered) {
                    value = cdmaEcio;
                }
                break;
            case CS_CDMA_LEVEL:
                if (cdmaRegistered) {
                    value = cdmaLevel;
                }
                break;
            case CS_EVDO_DBM:
                if (cdmaRegistered) {
                    value = evdoDbm;
                }
                break;
            case CS_EVDO_ECIO:
                if (cdmaRegistered) {
                    value = evdoEcio;
                }
                break;
            case CS_EVDO_LEVEL:
                if (cdmaRegistered) {
                    value = evdoLevel;
                }
                break;
            case CS_EVDO_SNR:
                if (cdmaRegistered) {
                    value = evdoSnr;
                }
                break;
            case GSM_CID:
                if (gsmLocation) {
                    value = gsmCid;
                }
                break;
            case GSM_LAC:
                if (gsmLocation) {
                    value = gsmLac;
                }
                break;
            // MCC and MNC use gsmRegistered, unlike CID and LAC above, which use gsmLocation.
            case GSM_MCC:
                if (gsmRegistered) {
                    value = gsmMcc;
                }
                break;
            case GSM_MNC:
                if (gsmRegistered) {
                    value = gsmMnc;
                }
                break;
            case GSM_ARFCN:
                value = gsmArfcn;
                break;
            case GSM_BSIC:
                value = gsmBsic;
                break;
            case CS_GSM_ASU:
                if (gsmRegistered) {
                    value = gsmAsuLevel;
                }
                break;
            case CS_GSM_DBM:
                if (gsmRegistered) {
                    value = gsmDbm;
                }
                break;
            case CS_GSM_LEVEL:
                if (gsmRegistered) {
                    value = gsmLevel;
                }
                break;
            case LTE_CI:
                if (lteRegistered) {
                    value = lteCi;
                }
                break;
            case LTE_PCI:
                if (lteRegistered) {
                    value = ltePci;
                }
                break;
            case LTE_TAC:
                if (lteRegistered) {
                    value = lteTac;
                }
                break;
            case LTE_MCC:
                if (lteRegistered) {
                    value = lteMcc;
                }
                break;
            case LTE_MNC:
                if (lteRegistered) {
                    value = lteMnc;
                }
                break;
            case LTE_EARFCN:
                value = lteEarfcn;
                break;
            case CS_LTE_ASU:
                if (lteRegistered) {
                    value = lteAsuLevel;
                }
                break;
            case CS_LTE_DBM:
                if (lteRegistered) {
                    value = lteDbm;
                }
                break;
            case CS_LTE_LEVEL:
                if (lteRegistered) {
                    value = lteLevel;
                }
                break;
            case CS_LTE_TIMING_ADVANCE:
                if (lteRegistered) {
                    value = lteTimingAdvance;
                }
                break;
            case WCDMA_CID:
                if (wcdmaRegistered) {
                    value = wcdmaCid;
                }
                break;
            case WCDMA_LAC:
                if (wcdmaRegistered) {
                    value = wcdmaLac;
                }
                break;
            case WCDMA_MCC:
                if (wcdmaRegistered) {
                    value = wcdmaMcc;
                }
                break;
            case WCDMA_MNC:
                if (wcdmaRegistered) {
                    value = wcdmaMnc;
                }
                break;
            case WCDMA_PSC:
                if (wcdmaRegistered) {
                    value = wcdmaPsc;
                }
                break;
            case WCDMA_UARFCN:
                value = wcdmaUarfcn;
                break;
            case CS_WCDMA_ASU:
                if (wcdmaRegistered) {
                    value = wcdmaAsuLevel;
                }
                break;
            case CS_WCDMA_DBM:
                if (wcdmaRegistered) {
                    value = wcdmaDbm;
                }
                break;
            case CS_WCDMA_LEVEL:
                if (wcdmaRegistered) {
                    value = wcdmaLevel;
                }
                break;
            // The network-wide values below are read in the constructor and returned for every
            // snapshot with no flag check.
            case NETWORK_TYPE_INT:
                value = networkTypeInt;
                break;
            case NETWORK_TYPE:
                // The name is worked out on each call from the stored integer, so NETWORK_TYPE and
                // NETWORK_TYPE_INT always agree.
                value = NetworkTypes.getNetworkTypeName(networkTypeInt);
                break;
            case CALL_STATE:
                value = callState;
                break;
            case DATA_ENABLED:
                value = dataEnabled;
                break;
            case DATA_STATE:
                value = dataState;
                break;
            case DATA_ACTIVITY:
                value = dataActivity;
                break;
            case IS_NETWORK_ROAMING:
                value = networkRoaming;
                break;
            case NETWORK_ID:
                value = networkId;
                break;
            case NETWORK_ID_SIM:
                value = networkIdSim;
                break;
            case NETWORK_NAME:
                value = networkName;
                break;
            case NETWORK_NAME_SIM:
                value = networkNameSim;
                break;
            case PREFERRED_NETWORK_MODE:
                value = preferredNetworkMode;
                break;
            case VOICE_NETWORK_TYPE_INT:
                value = voiceNetworkType;
                break;
        }
        return value;
    }

    private Integer callTelephonyIntMethod(TelephonyManager telephonyManager,
                                           String methodName) {
        Integer result = null;
        try {
            // getMethod finds only public methods; the result must be an Integer or the cast below
            // throws.
            Method method = TelephonyManager.class.getMethod(methodName);
            result = (Integer) method.invoke(telephonyManager);
        } catch (NoSuchMethodException e) {
            Logger.error(tag, e);
        } catch (InvocationTargetException e) {
            Logger.error(tag, e);
        } catch (IllegalAccessException e) {
            Logger.error(tag, e);
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return result;
    }
}
