package com.raltatia.datacollection.utils;

public class Constants {
    /** The library's SharedPreferences file. */
    public static final String PREFS_NAME = "datacollection";
}
