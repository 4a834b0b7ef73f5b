/*
 * Where the app was installed from, for the installation block of the daily report: the package
 * that installed it and the time of its first install, as the package manager tells them.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.AppContext;

public class InstallReferrer {

    public enum InstallReferrerProperty {
        INSTALLER_PACKAGE, FIRST_INSTALL_TIME
    }

    /** The property's value as text, or "" when the package manager doesn't know it. */
    public static String getValue(InstallReferrerProperty property) {
        Context context = AppContext.context;
        PackageManager packageManager = context.getPackageManager();
        try {
            switch (property) {
                case INSTALLER_PACKAGE:
                    String installer = packageManager.getInstallerPackageName(context.getPackageName());
                    return installer == null ? "" : installer;
                case FIRST_INSTALL_TIME:
                    return packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime + "";
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return "";
        }
        return "";
    }
}
