/*
 * Translates integer network and phone type codes into display names and generation enums. The
 * name lookup and both generation lookups share one code numbering, so 13 is "LTE" by name and
 * FOUR_G in both generation methods. Each method is a stateless switch. Unknown codes return the
 * number as text for names and UNKNOWN for the generation enums.
 */
package com.raltatia.datacollection.utils;

public class NetworkTypes {
    /**
     * Codes 0 to 18 give a fixed label. Any other code, such as 20 or -1, returns its decimal
     * text, so callers still see the raw value.
     */
    public static String getNetworkTypeName(int type) {
        String networkTypeName;
        switch (type) {
            case 0:
                networkTypeName = "unknown";
                break;
            case 1:
                networkTypeName = "GPRS";
                break;
            case 2:
                networkTypeName = "EDGE";
                break;
            case 3:
                networkTypeName = "UMTS";
                break;
            case 4:
                networkTypeName = "CDMA";
                break;
            case 5:
                networkTypeName = "EVDO 0";
                break;
            case 6:
                networkTypeName = "EVDO A";
                break;
            case 7:
                networkTypeName = "1xRTT";
                break;
            case 8:
                networkTypeName = "HSDPA";
                break;
            case 9:
                networkTypeName = "HSUPA";
                break;
            case 10:
                networkTypeName = "HSPA";
                break;
            case 11:
                networkTypeName = "iDEN";
                break;
            case 12:
                networkTypeName = "EVDO B";
                break;
            case 13:
                networkTypeName = "LTE";
                break;
            case 14:
                networkTypeName = "eHRPD";
                break;
            case 15:
                networkTypeName = "HSPAP";
                break;
            case 16:
                networkTypeName = "GSM";
                break;
            case 17:
                networkTypeName = "TD SCDMA";
                break;
            case 18:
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
            case 0:
                networkGeneration = NetworkGeneration.UNKNOWN;
                break;
            case 1:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case 2:
                networkGeneration = NetworkGeneration.TWO_G_P;
                break;
            case 3:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case 4:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case 5:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case 6:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case 7:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case 8:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case 9:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case 10:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case 11:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case 12:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case 13:
                networkGeneration = NetworkGeneration.FOUR_G;
                break;
            case 14:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case 15:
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
            case 0:
                phoneTypeName = "None";
                break;
            case 1:
                phoneTypeName = "GSM";
                break;
            case 2:
                phoneTypeName = "CDMA";
                break;
            case 3:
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
            case 0:
                serviceGeneration = NetworkClass.UNKNOWN;
                break;
            case 1:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case 2:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case 3:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 4:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case 5:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 6:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 7:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case 8:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 9:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 10:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 11:
                serviceGeneration = NetworkClass.TWO_G;
                break;
            case 12:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 13:
                serviceGeneration = NetworkClass.FOUR_G;
                break;
            case 14:
                serviceGeneration = NetworkClass.THREE_G;
                break;
            case 15:
                serviceGeneration = NetworkClass.THREE_POINT5_G;
                break;
            case 18:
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
