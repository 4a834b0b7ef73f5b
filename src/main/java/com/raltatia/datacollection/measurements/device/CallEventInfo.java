/*
 * Holds a call event's code, message and direction in a lazily created shared instance and writes
 * them under the CallEventField columns. The setters fill in the fields, and fillValues and
 * fillValuesWithSuffix pull each value through valueFor. getSchedule always gives EMPTY, so
 * call events never drive a schedule state. The static helpers pass CallEventField to
 * ContentValuesUtil for schema building.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class CallEventInfo implements Measurement, ValueProvider
{
	private static final String logTag = CallEventInfo.class.getSimpleName();

	private String ceCode;
	private String ceMsg;
	/**
	 * Stays null until setCallDirection runs; valueFor then reports an empty string instead.
	 */
	private CallDirection callDirection;

	private static CallEventInfo instance = null;

	/**
	 * Both values are replaced together, so passing null for either clears it.
	 */
	public void setCeDetails(String ceCode, String ceMsg)
	{
		this.ceCode = ceCode;
		this.ceMsg = ceMsg;
	}

	public void setCallDirection(CallDirection callDirection) {
		this.callDirection = callDirection;
	}

	@Override
	public ContentValues fillValues(ContentValues content)
	{
		for (CallEventField field : CallEventField.values())
		{
			ContentValuesUtil.putValue(content, field.getName(), valueFor(field));
		}
		return content;
	}

	@Override
	public ContentValues fillValuesWithSuffix(ContentValues content, ColumnSuffix col)
	{
		for (CallEventField field : CallEventField.values())
		{
			// The suffix is appended to each field name, keeping suffixed copies apart from the
			// plain columns.
			ContentValuesUtil.putValue(content, field.getName() + col.getSuffix(), valueFor(field));
		}
		return content;
	}

	@Override
	public ScheduleType getSchedule()
	{
		return ScheduleType.EMPTY;
	}

	public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, CallEventField.values(), columnSpec);
	}

	public static String getColumnDefinitions(ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildColumnDefs(CallEventField.values(), columnSpec);
	}

	public static enum CallEventField implements FieldKey
	{
		CE_CODE(3000000, String.class),
		CE_MSG(3000000, String.class),
		/**
		 * CALL_DIRECTION carries a later version number than the two CE fields.
		 */
		CALL_DIRECTION(3013000, String.class);

		final Class valueClass;
		final int version;

		private CallEventField(int version, Class valueClass)
		{
			this.valueClass = valueClass;
			this.version = version;
		}

		@Override
		public String getName()
		{
			return this.name();
		}

		@Override
		public Class getValueClass()
		{
			return valueClass;
		}

		@Override
		public int getVersion()
		{
			return version;
		}
	}

	private Object valueFor(FieldKey name)
	{
		// The key is cast to CallEventField, so any other FieldKey fails the cast.
		switch ((CallEventField) name) {
			case CE_CODE:
				return ceCode;
			case CE_MSG:
				return ceMsg;
			case CALL_DIRECTION:
				// When set, this returns the enum constant itself, not its name; e.g. OUT comes
				// back as CallDirection.OUT, while null comes back as an empty string.
				return (callDirection == null) ? "" : callDirection;
		}
		return null;
	}

	/**
	 * The first call creates the instance and later calls return the same one, so details set on
	 * it stay until overwritten.
	 */
	public static CallEventInfo getInstance()
	{
		if (instance == null)
		{
			instance = new CallEventInfo();
		}
		return instance;
	}

	public enum CallDirection {
		IN, OUT
	}
}
