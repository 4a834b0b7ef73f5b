/*
 * Turns one cell observation, either a legacy neighboring-cell entry or a telephony CellInfo, into
 * a row of ContentValues keyed by the CellField enum. The CellInfo constructor copies identity and
 * signal readings into per-technology fields through updateFromCellInfo and sets the matching
 * flag. The neighbor constructor keeps the object and reads it only when values are requested.
 * fillValues walks every CellField through getValue, which gives a technology's readings only when
 * its flag is set. The static helpers derive table columns and upgrade statements from the same
 * enum, so a new constant changes both the row and the schema.
 */
package com.raltatia.datacollection.measurements.device;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;

import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.NetworkTypes;

import java.util.List;

public class CellRecord implements Measurement {
    /**
     * Primitive readings default to 0, so each group is only meaningful when its has-flag below is
     * true; getValue checks the flag and returns null otherwise.
     */
    private int evdoDbm, evdoEcio, evdoLevel, evdoSnr;
    private int lteDbm, lteAsu, lteLevel, lteTimingAdvance;
    private int cdmaNetId, cdmaSysId, cdmaAsu, cdmaDbm, cdmaEcio, cdmaLevel, cdmaBsid;
    private int gsmDbm, gsmAsu, gsmLevel, gsmMnc, gsmMcc, gsmLac, gsmCid;
    private int wcdmaDbm, wcdmaAsu, wcdmaLevel, wcdmaMcc, wcdmaMnc, wcdmaLac, wcdmaCid, wcdmaPsc;
    private int lteMnc, lteMcc, lteTac, lteCi, ltePci;

    /**
     * Set once per technology by updateFromCellInfo and never cleared, so the first CellInfo of a
     * kind wins and later ones of that kind are ignored.
     */
    private boolean hasLte, hasCdma, hasGsm, hasWcdma;
    private boolean registered;
    private double cdmaLat, cdmaLng;
    private NeighboringCellInfo neighbor;
    private CellInfo cellInfo;
    /**
     * Boxed so they stay null when the platform is too old to report them or the technology never
     * appeared; getValue returns them without checking a flag for that reason.
     */
    private Integer gsmBsic, gsmArfcn, wcdmaUarfcn, lteEarfcn;
    private long timestamp;
    /**
     * Used for CN_NETWORK_ID only when no LTE, WCDMA or GSM identity was recorded.
     */
    private String fallbackNetworkId;
    /**
     * MNC as text from Android P onward; it keeps leading zeros that the int MNC loses.
     */
    private String lteMncText, gsmMncText, wcdmaMncText;

    private String name;

    /**
     * Neighbor records fill no technology fields; their CID, LAC, RSSI, PSC and network type are
     * read from the held object on demand.
     */
    public CellRecord(MeasurementContext instruction, NeighboringCellInfo neighbor, String fallbackNetworkId) {
        this.neighbor = neighbor;
        timestamp = instruction.getTimestamp();
        name = instruction.getName();
        this.fallbackNetworkId = fallbackNetworkId;
    }

    /**
     * The CellInfo is parsed immediately, so the per-technology fields and flags are ready before
     * any fillValues call.
     */
    public CellRecord(MeasurementContext instruction, CellInfo cellInfo, String fallbackNetworkId) {
        this.cellInfo = cellInfo;
        timestamp = instruction.getTimestamp();
        name = instruction.getName();
        updateFromCellInfo(this.cellInfo);
        this.fallbackNetworkId = fallbackNetworkId;
    }

    /**
     * Writes the instruction name first, then one entry per CellField, including nulls for
     * technologies that were not seen; how nulls are stored is left to ContentValuesUtil.putValue.
     */
    @Override
    public ContentValues fillValues(ContentValues values) {
        values.put("name", name);

        for(FieldKey field : CellField.values()) {
            ContentValuesUtil.putValue(values, field.getName(), getValue(field));
        }

        return values;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    /**
     * The old and new version numbers are handed to ContentValuesUtil together with each field's
     * getVersion code to produce the ALTER statements for this table.
     */
    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, CellField.values(), columnSpec);
    }

    /**
     * Core measurement columns come first, then the cell columns, joined with a comma so both
     * lists form one definition clause.
     */
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(CoreMeasurement.CoreField.values(), columnSpec)
                + ", " + ContentValuesUtil.buildColumnDefs(CellField.values(), columnSpec);
    }

    /**
     * Fills at most one technology per call, picked by the CellInfo subclass. A CellInfo of an
     * unhandled subclass changes only the registration flag. Example: an LTE cell then a GSM cell
     * fill both groups, but a second LTE cell is skipped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateFromCellInfo(CellInfo cellInfo) {
        // Overwritten on every call, even when the technology branch below is skipped because its
        // flag is already set.
        registered = cellInfo.isRegistered();

        if (cellInfo instanceof CellInfoLte && !hasLte) {
            hasLte = true;
            CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
            lteCi = identity.getCi();
            ltePci = identity.getPci();
            lteTac = identity.getTac();
            lteMcc = identity.getMcc();
            lteMnc = identity.getMnc();
            // EARFCN and the MNC text exist only on newer platforms; on older ones these stay null
            // and getValue returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lteEarfcn = identity.getEarfcn();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lteMncText = identity.getMncString();
            }
            CellSignalStrengthLte signal = ((CellInfoLte) cellInfo).getCellSignalStrength();
            lteAsu = signal.getAsuLevel();
            lteDbm = signal.getDbm();
            lteLevel = signal.getLevel();
            lteTimingAdvance = signal.getTimingAdvance();
        } else if (cellInfo instanceof CellInfoCdma && !hasCdma) {
            hasCdma = true;
            CellIdentityCdma identity = ((CellInfoCdma) cellInfo).getCellIdentity();
            cdmaBsid = identity.getBasestationId();
            cdmaSysId = identity.getSystemId();
            cdmaNetId = identity.getNetworkId();
            cdmaLat = identity.getLatitude();
            cdmaLng = identity.getLongitude();
            CellSignalStrengthCdma signal = ((CellInfoCdma) cellInfo).getCellSignalStrength();
            cdmaAsu = signal.getAsuLevel();
            cdmaDbm = signal.getCdmaDbm();
            cdmaEcio = signal.getCdmaEcio();
            cdmaLevel = signal.getCdmaLevel();
            evdoDbm = signal.getEvdoDbm();
            evdoEcio = signal.getEvdoEcio();
            evdoLevel = signal.getEvdoLevel();
            evdoSnr = signal.getEvdoSnr();
        } else if (cellInfo instanceof CellInfoGsm && !hasGsm) {
            hasGsm = true;
            CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
            gsmCid = identity.getCid();
            gsmLac = identity.getLac();
            gsmMcc = identity.getMcc();
            gsmMnc = identity.getMnc();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gsmArfcn = identity.getArfcn();
                gsmBsic = identity.getBsic();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                gsmMncText = identity.getMncString();
            }
            CellSignalStrengthGsm signal = ((CellInfoGsm) cellInfo).getCellSignalStrength();
            gsmAsu = signal.getAsuLevel();
            gsmDbm = signal.getDbm();
            gsmLevel = signal.getLevel();
        } else if (cellInfo instanceof CellInfoWcdma && !hasWcdma) {
            // Kept in a separate method so its own API level annotation covers the WCDMA classes.
            updateFromWcdma((CellInfoWcdma) cellInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void updateFromWcdma(CellInfoWcdma cellInfoWcdma) {
        hasWcdma = true;
        CellIdentityWcdma identity = cellInfoWcdma.getCellIdentity();
        wcdmaCid = identity.getCid();
        wcdmaLac = identity.getLac();
        wcdmaMcc = identity.getMcc();
        wcdmaMnc = identity.getMnc();
        wcdmaPsc = identity.getPsc();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wcdmaUarfcn = identity.getUarfcn();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wcdmaMncText = identity.getMncString();
        }
        CellSignalStrengthWcdma signal = cellInfoWcdma.getCellSignalStrength();
        wcdmaAsu = signal.getAsuLevel();
        wcdmaDbm = signal.getDbm();
        wcdmaLevel = signal.getLevel();
    }

    /**
     * Casts to CellField, so passing a key from another enum throws ClassCastException. Primitive
     * fields come back boxed, or null when their technology flag is false.
     */
    public Object getValue(FieldKey field) {
        switch ((CellField) field) {
            case CN_CDMA_BSID:
                return hasCdma ? cdmaBsid : null;
            case CN_CDMA_LAT:
                return hasCdma ? cdmaLat : null;
            case CN_CDMA_LNG:
                return hasCdma ? cdmaLng : null;
            case CN_CDMA_NET_ID:
                return hasCdma ? cdmaNetId : null;
            case CN_CDMA_SYS_ID:
                return hasCdma ? cdmaSysId : null;
            case CN_CDMA_ASU:
                return hasCdma ? cdmaAsu : null;
            case CN_CDMA_DBM:
                return hasCdma ? cdmaDbm : null;
            case CN_CDMA_ECIO:
                return hasCdma ? cdmaEcio : null;
            case CN_CDMA_LEVEL:
                return hasCdma ? cdmaLevel : null;
            case CN_EVDO_DBM:
                return hasCdma ? evdoDbm : null;
            case CN_EVDO_ECIO:
                return hasCdma ? evdoEcio : null;
            case CN_EVDO_LEVEL:
                return hasCdma ? evdoLevel : null;
            case CN_EVDO_SNR:
                return hasCdma ? evdoSnr : null;
            case CN_GSM_CID:
                return hasGsm ? gsmCid : null;
            case CN_GSM_LAC:
                return hasGsm ? gsmLac : null;
            case CN_GSM_MCC:
                return hasGsm ? gsmMcc : null;
            case CN_GSM_MNC:
                return hasGsm ? gsmMnc : null;
            // No flag check: these boxed values are only assigned inside the GSM branch on Android
            // N and later, so they are already null otherwise.
            case CN_GSM_ARFCN:
                return gsmArfcn;
            case CN_GSM_BSIC:
                return gsmBsic;
            case CN_GSM_ASU:
                return hasGsm ? gsmAsu : null;
            case CN_GSM_DBM:
                return hasGsm ? gsmDbm : null;
            case CN_GSM_LEVEL:
                return hasGsm ? gsmLevel : null;
            case CN_LTE_CI:
                return hasLte ? lteCi : null;
            case CN_LTE_PCI:
                return hasLte ? ltePci : null;
            case CN_LTE_TAC:
                return hasLte ? lteTac : null;
            case CN_LTE_MCC:
                return hasLte ? lteMcc : null;
            case CN_LTE_MNC:
                return hasLte ? lteMnc : null;
            case CN_LTE_EARFCN:
                return lteEarfcn;
            case CN_LTE_ASU:
                return hasLte ? lteAsu : null;
            case CN_LTE_DBM:
                return hasLte ? lteDbm : null;
            case CN_LTE_LEVEL:
                return hasLte ? lteLevel : null;
            case CN_LTE_TIMING_ADVANCE:
                return hasLte ? lteTimingAdvance : null;
            case CN_WCDMA_CID:
                return hasWcdma ? wcdmaCid : null;
            case CN_WCDMA_LAC:
                return hasWcdma ? wcdmaLac : null;
            case CN_WCDMA_MCC:
                return hasWcdma ? wcdmaMcc : null;
            case CN_WCDMA_MNC:
                return hasWcdma ? wcdmaMnc : null;
            case CN_WCDMA_PSC:
                return hasWcdma ? wcdmaPsc : null;
            case CN_WCDMA_UARFCN:
                return wcdmaUarfcn;
            case CN_WCDMA_ASU:
                return hasWcdma ? wcdmaAsu : null;
            case CN_WCDMA_DBM:
                return hasWcdma ? wcdmaDbm : null;
            case CN_WCDMA_LEVEL:
                return hasWcdma ? wcdmaLevel : null;
            case TIME:
                return timestamp;

            // Only CellInfo-based records know registration; neighbor records give null.
            case CN_REGISTERED:
                return neighbor == null ? registered : null;
            // Example: LTE MCC 310 with MNC text "026" yields "310026"; without the text the int
            // 26 gives "31026". LTE is tried first, then WCDMA, then GSM; CDMA never contributes.
            case CN_NETWORK_ID:
                // MCC followed by MNC of the first known technology, else the supplied id; the MNC's
                // text keeps its leading zeros, which the number drops
                return hasLte ? "" + lteMcc + (lteMncText != null ? lteMncText : lteMnc)
                        : hasWcdma ? "" + wcdmaMcc + (wcdmaMncText != null ? wcdmaMncText : wcdmaMnc)
                        : hasGsm ? "" + gsmMcc + (gsmMncText != null ? gsmMncText : gsmMnc)
                        : fallbackNetworkId;
            // A neighbor record always reports GSM; otherwise the first flag set, in the order
            // GSM, CDMA, WCDMA, LTE, decides, so a record holding both GSM and LTE reports GSM.
            case CN_TYPE:
                NetworkTypes.NetworkType type = null;
                if (neighbor != null)
                    type = NetworkTypes.NetworkType.GSM;
                else if (hasGsm)
                    type = NetworkTypes.NetworkType.GSM;
                else if (hasCdma)
                    type = NetworkTypes.NetworkType.CDMA;
                else if (hasWcdma)
                    type = NetworkTypes.NetworkType.WCDMA;
                else if (hasLte)
                    type = NetworkTypes.NetworkType.LTE;
                else
                    type = NetworkTypes.NetworkType.UNKNOWN;

                return type;

            // These columns come only from the neighbor object and stay null for CellInfo-based
            // records.
            case CN_CID:
                return neighbor != null ? neighbor.getCid() : null;
            case CN_LAC:
                return neighbor != null ? neighbor.getLac() : null;
            case CN_RSSI:
                return neighbor != null ? neighbor.getRssi() : null;
            case CN_PSC:
                return neighbor != null ? neighbor.getPsc() : null;
            case CN_NETWORK_TYPE_INT:
                return neighbor != null ? neighbor.getNetworkType() : null;
        }

        // Fields without a case above end here and are stored as null.
        return null;
    }

    /**
     * Each constant names a column, its value type and the version code used when building upgrade
     * statements; declaration order is the column order in both definitions and filled rows.
     */
    public enum CellField implements FieldKey {
        TIME(3000000, Long.class),
        CN_TYPE(3000000, String.class),
        CN_REGISTERED(3000000, Boolean.class),
        CN_CID(3000000, Integer.class),
        CN_LAC(3000000, Integer.class),
        CN_PSC(3000000, Integer.class),
        CN_RSSI(3000000, Integer.class),
        CN_NETWORK_TYPE_INT(3000000, Integer.class),
        CN_NETWORK_ID(3000000, Integer.class),

        // these are CDMA-only
        CN_CDMA_LAT(3000000, Double.class),
        CN_CDMA_LNG(3000000, Double.class),
        CN_CDMA_NET_ID(3000000, Long.class),
        CN_CDMA_SYS_ID(3000000, Long.class),
        CN_CDMA_BSID(3000000, Long.class),
        CN_CDMA_ASU(3000000, Integer.class),
        CN_CDMA_DBM(3000000, Integer.class),
        CN_CDMA_ECIO(3000000, Integer.class),
        CN_CDMA_LEVEL(3000000, Integer.class),
        CN_EVDO_DBM(3000000, Integer.class),
        CN_EVDO_ECIO(3000000, Integer.class),
        CN_EVDO_LEVEL(3000000, Integer.class),
        CN_EVDO_SNR(3000000, Integer.class),

        // these are GSM-only
        CN_GSM_CID(3000000, Integer.class),
        CN_GSM_LAC(3000000, Integer.class),
        CN_GSM_PSC(3000000, Integer.class),
        CN_GSM_MCC(3000000, Integer.class),
        CN_GSM_MNC(3000000, Integer.class),
        /**
         * ARFCN, BSIC, EARFCN and UARFCN carry a later version code than the other columns.
         */
        CN_GSM_ARFCN(3016000, Integer.class),
        CN_GSM_BSIC(3016000, Integer.class),
        CN_GSM_ASU(3000000, Integer.class),
        CN_GSM_DBM(3000000, Integer.class),
        CN_GSM_LEVEL(3000000, Integer.class),

        // and LTE-only
        CN_LTE_CI(3000000, Integer.class),
        CN_LTE_MCC(3000000, Integer.class),
        CN_LTE_MNC(3000000, Integer.class),
        CN_LTE_PCI(3000000, Integer.class),
        CN_LTE_TAC(3000000, Integer.class),
        CN_LTE_EARFCN(3016000, Integer.class),
        CN_LTE_ASU(3000000, Integer.class),
        CN_LTE_DBM(3000000, Integer.class),
        CN_LTE_LEVEL(3000000, Integer.class),
        CN_LTE_TIMING_ADVANCE(3000000, Integer.class),

        // WCDMA-only
        CN_WCDMA_CID(3000000, Integer.class),
        CN_WCDMA_LAC(3000000, Integer.class),
        CN_WCDMA_MCC(3000000, Integer.class),
        CN_WCDMA_MNC(3000000, Integer.class),
        CN_WCDMA_PSC(3000000, Integer.class),
        CN_WCDMA_UARFCN(3016000, Integer.class),
        CN_WCDMA_ASU(3000000, Integer.class),
        CN_WCDMA_DBM(3000000, Integer.class),
        CN_WCDMA_LEVEL(3000000, Integer.class);

        /**
         * Returned by getVersion.
         */
        int code;

        @Override
        public String getName() {
            return name();
        }

        Class valueClass;

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        CellField(int code, Class valueClass) {
            this.valueClass = valueClass;
            this.code = code;
        }

        @Override
        public int getVersion() {
            return code;
        }
    }
}
