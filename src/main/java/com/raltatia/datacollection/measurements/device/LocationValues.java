/*
 * Carries one location fix plus device location flags and turns them into ContentValues columns,
 * one per LocationValueType constant. setLocation records the fix, derives its age clamped to the
 * int range, and updates a static last known fix that LocationMeasurement reads at the start of
 * each run. getValue maps each constant to a field of the fix or to a flag, returning null for
 * absent data. saveToPreferences and loadFromPreferences round-trip the same values through
 * SharedPreferences as strings, so a fix can be restored when a run gets none.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.Constants;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.List;

public class LocationValues implements Measurement, ValueProvider {
    /**
     * Each constant names one column and carries its value class and a version code. getVersion
     * exposes the code, and createStatements passes all constants with the old and new versions to
     * ContentValuesUtil, so the later codes on LOC_ENABLED and LOC_MOCKING_ENABLED set those two
     * columns apart from the rest.
     */
    public static enum LocationValueType implements FieldKey {
        LOC_ACCURACY(3000000, Float.class),
        LOC_AGE(3000000, Integer.class),
        ALTITUDE(3000000, Float.class),
        LOC_BEARING(3000000, Float.class),
        LOC_SPEED(3000000, Float.class),
        LATITUDE(3000000, Double.class),
        LONGITUDE(3000000, Double.class),
        LOC_PROVIDER(3000000, String.class),
        LOC_SAT(3000000, Integer.class),
        LOC_ENABLED(3008000, Boolean.class),
        LOC_MOCKING_ENABLED(3009000, Boolean.class);

        final Class valueClass;
        final int code;

        LocationValueType(int code, Class clazz) {
            this.valueClass = clazz;
            this.code = code;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return code;
        }
    }

    /**
     * Static, so it outlives each LocationValues instance; every setLocation call replaces it,
     * including the one inside loadFromPreferences.
     */
    private static Location lastKnownLocation;
    private Location location;
    /**
     * Milliseconds between the time passed to setLocation and the fix's own timestamp, kept within
     * the int range.
     */
    protected long locationAge;
    /**
     * Null until a settings status arrives. isLocationEnabled treats null as enabled, while
     * getValue reports it as null.
     */
    private Boolean locationEnabled;
    private Boolean mockingEnabled;


    public LocationValues() {
    }

    public Location getLocation() {
        return location;
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void onStatus(Status status) {
        // Status codes other than these three leave locationEnabled unchanged.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                locationEnabled = true;
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                locationEnabled = false;
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                locationEnabled = false;
                break;
        }
    }

    public boolean isLocationEnabled() {
        return locationEnabled == null ? true : locationEnabled;
    }

    public void setMockingEnabled(final boolean mockLocationEnabled) {
        this.mockingEnabled = mockLocationEnabled;
    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        for (LocationValueType field : LocationValueType.values()) {
            ContentValuesUtil.putValue(cv, field.getName(), getValue(field));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, MeasurementType.ColumnSuffix columnSuffix) {
        for (LocationValueType field : LocationValueType.values()) {
            ContentValuesUtil.putValue(cv, field.getName() + columnSuffix.getSuffix(), getValue(field));
        }
        return cv;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, LocationValueType.values(), columnSpec);
    }

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(LocationValueType.values(), columnSpec);
    }

    public void setLocation(Location location, long time) {
        this.location = location;
        // The long difference is clamped to the int range. A time of 10000 with a fix at 4000
        // gives 6000, and a fix stamped 0, as loadFromPreferences produces when no time was saved,
        // against any clock above 2147483647 ms gives Integer.MAX_VALUE.
        this.locationAge = Math.min(Integer.MAX_VALUE, time - location.getTime());
        this.locationAge = Math.max(Integer.MIN_VALUE, locationAge);
        // If the long subtraction itself wrapped, the sign of the clamped age disagrees with the
        // real order of the two times, so the age is flipped to the bound that matches that order.
        if (time > location.getTime() && this.locationAge == Integer.MIN_VALUE)
            this.locationAge = Integer.MAX_VALUE;//overflow
        if (time < location.getTime() && this.locationAge == Integer.MAX_VALUE)
            this.locationAge = Integer.MIN_VALUE;//overflow

        // isFromMockProvider exists from API 18 and overrides any mocking flag set earlier here. A
        // caller that wants its own flag must call setMockingEnabled afterwards, as
        // loadFromPreferences does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mockingEnabled = location.isFromMockProvider();
        }
        lastKnownLocation = this.location;
    }

    /**
     * LOC_ENABLED is answered even without a fix; every other constant yields null until
     * setLocation has run. Optional Location attributes become null when the fix lacks them.
     * LOC_SAT is -1 when the extras have no satellites entry and null when there are no extras.
     * LOC_AGE is returned as a boxed Long.
     */
    protected Object getValue(final FieldKey field) {
        Object value = null;
        if (field == LocationValueType.LOC_ENABLED) {
            value = locationEnabled;
        } else if (location != null) {
            switch ((LocationValueType) field) {
                case LOC_ACCURACY:
                    value = location.hasAccuracy() ? location.getAccuracy() : null;
                    break;
                case ALTITUDE:
                    value = location.hasAltitude() ? location.getAltitude() : null;
                    break;
                case LOC_BEARING:
                    value = location.hasBearing() ? location.getBearing() : null;
                    break;
                case LOC_SPEED:
                    value = location.hasSpeed() ? location.getSpeed() : null;
                    break;
                case LOC_PROVIDER:
                    value = location.getProvider();
                    break;
                case LOC_SAT:
                    Bundle extras = location.getExtras();
                    if (extras != null) {
                        value = extras.getInt("satellites", -1);
                    }
                    break;
                case LOC_AGE:
                    value = locationAge;
                    break;
                case LATITUDE:
                    value = location.getLatitude();
                    break;
                case LONGITUDE:
                    value = location.getLongitude();
                    break;
                case LOC_MOCKING_ENABLED:
                    value = mockingEnabled;
                    break;
            }
        }
        return value;
    }

    public void saveToPreferences() {

        SharedPreferences.Editor editor = AppContext.context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (LocationValueType type : LocationValueType.values()) {
            // String.valueOf turns null values into the text "null", which getPreference maps back
            // to "0" on load.
            editor.putString(type.name(), String.valueOf(getValue(type)));
        }

        // The timestamp is stored separately so the age can be recomputed at load time; without a
        // fix it is "0".
        editor.putString("LOC_TIME", (location == null) ? "0" : String.valueOf(location.getTime()));
        // Overwrites the entry the loop wrote, which is "null" when there is no fix, with the flag
        // itself.
        editor.putString("LOC_MOCKING_ENABLED", String.valueOf(mockingEnabled));
        editor.apply();
    }

    public static LocationValues loadFromPreferences() {
        SharedPreferences preferences = AppContext.context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        LocationValues result = new LocationValues();
        // Only accuracy, time, altitude, speed, bearing and coordinates are restored. The provider
        // is fixed to "saved", satellites and the enabled flag are not read back, and the age is
        // recomputed from LOC_TIME against the current clock. A missing value comes back as 0
        // rather than absent, and a stored value that does not parse as a number makes the parse
        // call throw NumberFormatException.
        Location location = new Location("saved");

        location.setAccuracy(Float.parseFloat(getPreference(preferences, LocationValueType.LOC_ACCURACY.name())));
        location.setTime(Long.parseLong(preferences.getString("LOC_TIME", "0")));
        location.setAltitude(Double.parseDouble(getPreference(preferences, LocationValueType.ALTITUDE.name())));
        location.setSpeed(Float.parseFloat(getPreference(preferences, LocationValueType.LOC_SPEED.name())));
        location.setBearing(Float.parseFloat(getPreference(preferences, LocationValueType.LOC_BEARING.name())));
        location.setLongitude(Double.parseDouble(getPreference(preferences, LocationValueType.LONGITUDE.name())));
        location.setLatitude(Double.parseDouble(getPreference(preferences, LocationValueType.LATITUDE.name())));
        location.setProvider("saved");
        result.setLocation(location, System.currentTimeMillis());
        // Called after setLocation so the saved flag replaces the one setLocation derives from the
        // rebuilt fix. A missing or "null" entry becomes "0", which parses as false.
        result.setMockingEnabled(Boolean.parseBoolean(getPreference(preferences, LocationValueType.LOC_MOCKING_ENABLED.name())));
        return result;
    }

    /**
     * Missing keys and a stored "null" both yield "0", so a fix saved without altitude loads with
     * altitude 0.
     */
    private static String getPreference(final SharedPreferences sharedPrefs, final String name) {
        String defaultValue = "0";
        String preference = sharedPrefs.getString(name, defaultValue);
        return preference.equals("null") ? defaultValue : preference;
    }
}
