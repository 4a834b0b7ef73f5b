/*
 * Translates integer network and phone type codes into display names and generation enums. The
 * name lookup and both generation lookups share one code numbering, so 13 is "LTE" by name and
 * FOUR_G in both generation methods. Each method is a stateless switch. Unknown codes return the
 * number as text for names and UNKNOWN for the generation enums.
 */
package com.raltatia.datacollection.utils;

import android.telephony.TelephonyManager;

public class NetworkTypes {
    /**
     * Codes 0 to 18 give a fixed label. Any other code, such as 20 or -1, returns its decimal
     * text, so callers still see the raw value.
     */
    public static String getNetworkTypeName(int type) {
        String networkTypeName;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkTypeName = "unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = "EVDO 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = "EVDO A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = "EVDO B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                networkTypeName = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkTypeName = "TD SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                networkTypeName = "IWLAN";
                break;
            default:
                networkTypeName = "" + type; // just return the number
                break;
        }
        return networkTypeName;
    }

    /**
     * Gives a finer grouping than getServiceGeneration by marking enhanced variants with the _P
     * values. So 2 (EDGE) is TWO_G_P, and 8, 9, 10, 12, 14 and 15 are THREE_G_P. Codes 16, 17 and
     * 18 have labels in getNetworkTypeName but fall to UNKNOWN here.
     */
    public static NetworkGeneration getNetworkGeneration(int type) {
        NetworkGeneration networkGeneration;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkGeneration = NetworkGeneration.UNKNOWN;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkGeneration = NetworkGeneration.TWO_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkGeneration = NetworkGeneration.FOUR_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            default:
                networkGeneration = NetworkGeneration.UNKNOWN;
                break;
        }
        return networkGeneration;
    }

    /**
     * Phone types use a separate numbering from network types: 1 is "GSM" here but "GPRS" as a
     * network type. Unlisted codes return their decimal text.
     */
    public static String getPhoneTypeName(int phoneType) {
        String phoneTypeName;
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneTypeName = "None";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneTypeName = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneTypeName = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneTypeName = "SIP";
                break;
            default:
                phoneTypeName = "" + phoneType; // just return the number
                break;
        }
        return phoneTypeName;
    }

    /**
     * Differs from getNetworkGeneration in three ways. 2 (EDGE) is plain TWO_G. 8, 9, 10, 12 and
     * 14 are plain THREE_G. 15 (HSPAP) is THREE_POINT5_G and 18 is IWLAN. Codes 16 and 17 still
     * give UNKNOWN. Only UNKNOWN, TWO_G, THREE_G, THREE_POINT5_G, FOUR_G and IWLAN are ever
     * returned here.
     */
    public static NetworkClass getServiceGeneration(int networkType) {
        NetworkClass serviceGeneration;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                serviceGeneration = NetworkClass.UNKNOWN;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                serviceGeneration = NetworkClass.FOUR_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                serviceGeneration = NetworkClass.THREE_POINT5_G;
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                serviceGeneration = NetworkClass.IWLAN;
                break;
            default:
                serviceGeneration = NetworkClass.UNKNOWN;
                break;
        }
        return serviceGeneration;
    }

    public enum NetworkType {
        WCDMA, CDMA, GSM, UNKNOWN, LTE
    }

    /**
     * Ordered from UNKNOWN up to FOUR_G, with each _P value placed right after its base
     * generation.
     */
    public enum NetworkGeneration {
        UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G
    }

    public enum ServiceGeneration {
        OUT_OF_SERVICE, TWO_G, THREE_G, FOUR_G
    }

    /**
     * Declaration order puts THREE_POINT5_G and IWLAN after FOUR_G, so ordinal order is not
     * generation order.
     */
    public enum NetworkClass {
        OUT_OF_SERVICE,
        EMERGENCY_CALLS_ONLY,
        CELL_RADIO_OFF,
        UNKNOWN,
        TWO_G,
        THREE_G,
        FOUR_G,
        THREE_POINT5_G,
        IWLAN
    }
}
