/*
 * Gathers device, app and network attributes as text values keyed by the DeviceProperty enum, and
 * decides whether this app should run the NDC collection when several apps carrying it are
 * installed. getProperty is the single entry point for values. It dispatches to getters that read
 * Build fields, TelephonyManager, or SharedPreferences under Constants.PREFS_NAME, and most
 * getters cache their result in static fields so later calls skip the system lookup.
 * AppContext.context must be set before any getter that touches telephony or preferences is
 * called. shouldRunNdc is independent of the property path and uses only the package manager.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Constants;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.NetworkTypes;
import com.raltatia.datacollection.sending.SendSingleDb;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.List;
import java.util.Random;

public class DeviceInfo {

    /**
     * Raw telephony device id. It stays null when the device has no phone radio, is SIP-only, or
     * READ_PHONE_STATE is not granted, and in those cases getHashedDeviceId retries the lookup on
     * every call.
     */
    private static String deviceId;
    /**
     * Hex digest of deviceId, computed once from it and then cached.
     */
    private static String hashedDeviceId;
    private static String deviceIdTime;
    private static String deviceIdPrefix;

    private static final String logTag = DeviceInfo.class.getSimpleName();
    /**
     * -1 means the value has not yet been read from preferences; getCollectionSpeed replaces it
     * with the stored value or 2.
     */
    private static int collectionSpeed = -1;
    /**
     * networkOperator and simOperator are filled together by loadOperators.
     */
    private static String networkOperator;
    private static String simOperator;
    private static String clientCode;
    private static String collectionSpeedKey = "runSpeed";
    private static String phoneTypeName;

    private static String getModel() {
        return android.os.Build.MODEL;
    }

    private static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Loads the raw id only if it is missing, then hashes it only if no hash is cached. If the id
     * is still null, hashString returns null and so does this method.
     */
    public static String getHashedDeviceId() {
        if (deviceId == null || deviceId.isEmpty()) loadDeviceId();

        if (hashedDeviceId == null || hashedDeviceId.isEmpty()) computeHashedDeviceId();

        return hashedDeviceId;
    }

    private static void loadDeviceId() {
        Context context = AppContext.context;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int phoneType = tm.getPhoneType();

        // No telephony id exists for these phone types, so deviceId is left null.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE || phoneType == TelephonyManager.PHONE_TYPE_SIP)
            return;

        // Without the runtime permission the id is not read, and deviceId is left unchanged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            deviceId = tm.getDeviceId();
        }
    }

    private static void computeHashedDeviceId() {
        hashedDeviceId = hashString(deviceId);
    }

    /**
     * Builds a string of length characters, each drawn uniformly from the 62 digits and ASCII
     * letters; a length of 0 gives an empty string.
     */
    private static String randomString(int length) {
        Random random = new Random();
        String alpha = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        StringBuilder stringBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            stringBuilder.append(alpha.charAt(random.nextInt(alpha.length())));
        return stringBuilder.toString();
    }

    /**
     * Returns an install-scoped identifier that is created once and then persisted, so it survives
     * restarts even when no telephony id can be read.
     */
    public static String getDeviceIdTime() {
        if (deviceIdTime != null) return deviceIdTime;

        SharedPreferences sp = AppContext.context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        deviceIdTime = sp.getString(DeviceProperty.DEVICE_ID_TIME.name(), null);

        // A missing preference means this is the first run. The value is the current epoch millis,
        // an underscore, and 8 random alphanumerics. It is written with apply, so the disk write
        // happens asynchronously while the in-memory value is returned at once.
        if (deviceIdTime == null) {
            deviceIdTime = System.currentTimeMillis() + "_" + randomString(8);
            sp.edit().putString(DeviceProperty.DEVICE_ID_TIME.name(), deviceIdTime).apply();
        }

        return deviceIdTime;
    }

    /**
     * Caches the first 8 characters of the telephony id, which getProperty reports as
     * TYPE_ALLOCATION_CODE.
     */
    public static String getDeviceIdPrefix() {
        if (deviceIdPrefix == null) {
            Context context = AppContext.context;

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = tm.getDeviceId();
                // Ids shorter than 8 characters are kept whole. A null id stays null, so null is
                // returned and the lookup repeats on the next call; the same happens when the
                // permission is denied.
                if (deviceId != null && deviceId.length() >= 8) {
                    deviceIdPrefix = deviceId.substring(0, 8);
                } else {
                    deviceIdPrefix = deviceId;
                }
            }
        }

        return deviceIdPrefix;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Reads both operator codes in one pass, so either getter fills both caches.
     */
    private static void loadOperators() {
        Context context = AppContext.context;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        networkOperator = tm.getNetworkOperator();
        simOperator = tm.getSimOperator();
    }

    private static String getNetworkOperator() {
        if (networkOperator == null) loadOperators();
        return networkOperator;
    }

    private static String getSimOperator() {
        if (networkOperator == null) loadOperators();
        return simOperator;
    }

    /**
     * Maps each property to its current value as a string. Numeric values such as collection speed
     * and TOS_TIME (current epoch millis) become text by concatenation, so a speed of 2 becomes
     * "2".
     */
    public static String getProperty(DeviceProperty property) {

        String s;
        switch (property) {
            case MODEL:
                s = getModel();
                break;
            case MANUFACTURER:
                s = getManufacturer();
                break;
            case DEVICE_ID:
                s = getHashedDeviceId();
                break;
            case DEVICE_ID_TIME:
                s = getDeviceIdTime();
                break;
            case SERIAL:
                s = getSerial();
                break;
            case TOS_APP_VERSION_CODE:
                s = getAppVersion();
                break;
            case PHONE_TYPE:
                s = getPhoneTypeName();
                break;
            case TOS_NETWORK_ID:
                s = getNetworkOperator();
                break;
            case TOS_NETWORK_ID_SIM:
                s = getSimOperator();
                break;
            case COLLECTION_SPEED:
                s = getCollectionSpeed() + "";
                break;
            case TOS_TIME:
                s = System.currentTimeMillis() + "";
                break;
            // COHORT_ID is always reported as an empty string, as is any constant without a case.
            case COHORT_ID:
                s = "";
                break;
            case CLIENT_CODE:
                s = getClientCode();
                break;
            case TYPE_ALLOCATION_CODE:
                s = getDeviceIdPrefix();
                break;
            case CONFIG_ID:
                s = Config.getMetaId() + "";
                break;
            default:
                s = "";
                break;
        }

        return s;
    }

    /**
     * Each constant carries a version number, given first in the constructor and returned by
     * getVersion, and a declared value class returned by getValueClass. getName returns the
     * constant's name, e.g. "DEVICE_ID".
     */
    public enum DeviceProperty implements FieldKey {

        MODEL(3000000, String.class),
        MANUFACTURER(3000000, String.class),
        DEVICE_ID(3000000, String.class),
        DEVICE_ID_TIME(3009000, String.class),
        SERIAL(3009000, String.class),
        TOS_APP_VERSION_CODE(3000000, String.class),
        PHONE_TYPE(3006000, String.class),
        TOS_NETWORK_ID(3000000, String.class),
        TOS_NETWORK_ID_SIM(3000000, String.class),
        COLLECTION_SPEED(3002000, Integer.class),
        TOS_TIME(3005000, Time.class),
        COHORT_ID(3006000, String.class),
        CLIENT_CODE(3006000, String.class),
        TYPE_ALLOCATION_CODE(3009000, String.class),
        CONFIG_ID(3010000, Integer.class);

        Class valueType;
        int minVersion;

        DeviceProperty(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }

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
    }

    private static String getAppVersion() {
        return "5.13";
    }

    private static String getClientCode() {
        if (clientCode == null) {
            clientCode = "MET";
        }
        return clientCode;
    }

    /**
     * Collection speed is how fast we collect data.
     */
    public static void setCollectionSpeed(int collectionSpeed) {
        // The in-memory value is updated before the write, and commit writes synchronously, so a
        // following getCollectionSpeed in this process sees the new value without rereading
        // preferences.
        DeviceInfo.collectionSpeed = collectionSpeed;
        SharedPreferences sp = AppContext.context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(DeviceInfo.collectionSpeedKey, DeviceInfo.collectionSpeed).commit();
    }

    /**
     * Reads the stored speed only while the cached value is the -1 sentinel, and defaults to 2
     * when nothing is stored.
     */
    public static int getCollectionSpeed() {
        if (collectionSpeed == -1) {
            SharedPreferences sp = AppContext.context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            collectionSpeed = sp.getInt(DeviceInfo.collectionSpeedKey, 2);
        }
        return collectionSpeed;
    }

    /**
     * The phone type is read once, and the name comes from NetworkTypes.
     */
    private static String getPhoneTypeName() {
        if (phoneTypeName == null) {
            TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneTypeName =  NetworkTypes.getPhoneTypeName(tm.getPhoneType());
        }
        return phoneTypeName;
    }

    /**
     * Returns null for null input. Otherwise it digests the bytes in the platform default charset
     * with the first algorithm getMessageDigest finds, and hex-encodes the result.
     */
    private static String hashString(String stringToHash) {
        if (stringToHash == null) {
            Logger.warn(logTag, "stringToHash was null");
            return null;
        }

        byte[] bytes = stringToHash.getBytes();

        try {
            MessageDigest messageDigest = getMessageDigest();
            assert messageDigest != null;
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            // Masking with 0xFF turns a negative byte into its unsigned value before formatting,
            // so byte -1 is written as "ff" rather than "ffffffff".
            for (byte b : digest)
                sb.append(Integer.toHexString(b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Reached only when getMessageDigest finds none of its four algorithms; the result
            // then comes from SendSingleDb.computeHmac over the same bytes.
            Logger.warn(logTag, "NoSuchAlgorithmException", e);
            return SendSingleDb.computeHmac(bytes, "");
        }
    }

    /**
     * Picks the first available algorithm in the fixed order MD5, MD2, SHA-512, SHA-256. Changing
     * the order changes every hashed id produced afterwards.
     */
    private static MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        MessageDigest messageDigest;
        if (isAlgorithmAvailable("MD5")) {
            messageDigest = MessageDigest.getInstance("MD5");
        } else if (isAlgorithmAvailable("MD2")) {
            messageDigest = MessageDigest.getInstance("MD2");
        } else if (isAlgorithmAvailable("SHA-512")) {
            messageDigest = MessageDigest.getInstance("SHA-512");
        } else if (isAlgorithmAvailable("SHA-256")) {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } else {
            throw new NoSuchAlgorithmException();
        }

        return messageDigest;
    }

    /**
     * Probes by requesting an instance and discarding it; a NoSuchAlgorithmException means the
     * algorithm is unavailable.
     */
    private static boolean isAlgorithmAvailable(String algName) {
        try {
            MessageDigest.getInstance(algName);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }

        return true;
    }

    /**
     * Elects one app to run NDC using a fixed priority over three hard-coded packages, then falls
     * back to the lexicographically smallest other package that registers the data-collector
     * receiver. Each installed copy runs the same logic, so the copies agree without
     * communicating. A null context returns false.
     */
    public static boolean shouldRunNdc(Context context) {
        if (context == null) return false;

        String myPackage = context.getApplicationInfo().packageName;

        // The first hard-coded package always runs when it is the current app, before any lookup.
        if (myPackage.equals("com.staircase3.raltatia")) {
            Logger.info(logTag, "I am  OS, will run NDC");
            return true;
        }

        PackageManager pm = context.getPackageManager();

        boolean smThere = false;
        boolean osThere = false;
        boolean wmThere = false;

        // These checks find packages by name even when they do not register the receiver.
        if (isPackageInstalled("com.raltatia.wifi", pm)) {
            smThere = true;
        }
        if (isPackageInstalled("com.staircase3.raltatia", pm)) {
            osThere = true;
        }
        if (isPackageInstalled("meteor.test.and.grade.internet.connection.speed", pm)) {
            wmThere = true;
        }

        // Tracks the smallest package name among receiver holders outside the hard-coded list;
        // e.g. receivers "b.app" and "a.app" leave "a.app".
        String firstWMPackage = null;

        // apps that collect data register a receiver for this action
        Intent intent = new Intent("com.raltatia.IS_DATA_COLLECTOR", null);
        List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent, 0);

        // The scan can also set osThere and smThere for hard-coded packages found through the
        // receiver.
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.equals("com.staircase3.raltatia")) {
                osThere = true;
            } else if (packageName.equals("com.raltatia.wifi") || packageName.equals("meteor.test.and.grade.internet.connection.speed")) {
                smThere = true;
            } else {
                if (firstWMPackage == null || (packageName.compareTo(firstWMPackage) <= 0))
                    firstWMPackage = packageName;
            }
        }

        // Order matters here: each hard-coded package yields to any higher-priority one that is
        // present. Only when none of these checks match does the smallest-name rule apply, and the
        // current app wins only if its own name is that smallest receiver package.
        if (osThere) {
            Logger.info(logTag, "OS installed, I am not OS, will not run NDC");
            return false;
        } else if (myPackage.equals("com.raltatia.wifi")) {
            Logger.info(logTag, "OS not installed, I am WifiMapper, will run NDC");
            return true;
        } else if (smThere) {
            Logger.info(logTag, "WifiMappwer installed, I am not WifiMapper, will not run NDC");
            return false;
        } else if (myPackage.equals("meteor.test.and.grade.internet.connection.speed")) {
            Logger.info(logTag, "OS/WifiMapper not installed, I am Meteor, will run NDC");
            return true;
        } else if (wmThere) {
            Logger.info(logTag, "Meteor installed, I am not Meteor, will not run NDC");
            return false;
        } else if (myPackage.equals(firstWMPackage)) {
            Logger.info(logTag, "I am the SDK partner with lowest lexicographic name, will run NDC");
            return true;
        } else {
            Logger.info(logTag, "I am not the SDK partner with lowest lexicographic name, will not run NDC");
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is treated as not
     * installed.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
