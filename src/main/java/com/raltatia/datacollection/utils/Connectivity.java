/*
 * Checks through the shared application context whether the app holds either location permission.
 */
package com.raltatia.datacollection.utils;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.AppContext;

public class Connectivity {

    /**
     * True if coarse or fine location is granted. Coarse is checked first; fine is checked only
     * when coarse is missing.
     */
    public static boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(AppContext.context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (ContextCompat.checkSelfPermission(AppContext.context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method and isLocationGranted both return exactly hasLocationPermission, so "available"
     * means only that a permission is held.
     */
    public static boolean isLocationAvailable() {
        return hasLocationPermission();
    }

    public static boolean isLocationGranted() {
        return hasLocationPermission();
    }
}
