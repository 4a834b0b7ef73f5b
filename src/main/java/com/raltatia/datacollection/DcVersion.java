package com.raltatia.datacollection;

/** The data-collection library's version code, sent with each report (DC_VRS_CODE). */
public class DcVersion {
    public static final int VERSION = 513;
}
