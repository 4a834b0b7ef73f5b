/*
 * A measurement result: it puts its values into a row's ContentValues, plain or with a START/END
 * column suffix, and names the schedule event that its state stands for.
 */
package com.raltatia.datacollection.measurements.triggers;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.Schedule;

public interface Measurement {
    ContentValues fillValues(ContentValues values);

    /** Without a suffixed form of its own, a measurement puts its plain values under suffixed names. */
    default ContentValues fillValuesWithSuffix(ContentValues values,
            MeasurementType.ColumnSuffix suffix) {
        ContentValues plain = fillValues(new ContentValues());
        for (String key : plain.keySet()) {
            ContentValuesUtil.putValue(values, key + suffix.getSuffix(), plain.get(key));
        }
        return values;
    }

    Schedule getSchedule();
}
