/*
 * Holds battery values read from a battery-changed intent and writes them out as measurement
 * columns. readIntent copies each extra into a field. fillValues and
 * fillValuesWithSuffix walk BatteryField in declaration order and fetch each value through
 * valueFor, which maps every constant to one field. The static helpers give BatteryField to
 * ContentValuesUtil to build column definitions and alter statements, so adding a column means
 * adding a field, a constant and a valueFor case together.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class BatteryInfo implements Measurement, ValueProvider
{
	/**
	 * Level and scale are stored raw; a percentage is level times 100 over scale, e.g. 45 of 100
	 * gives 45, but nothing here computes it.
	 */
	protected int batteryLevel;
	protected int batteryScale;
	protected int health;
	protected int plugged;
	protected int status;
	protected String technology;
	protected int temperature;
	protected int voltage;
	protected boolean present;

	public void readIntent(Intent batteryStatus)
	{
		// With a null intent nothing is read, and the fields keep Java defaults: 0 for ints, null
		// technology and false present, not the -1 used for missing extras.
		if (batteryStatus != null)
		{
			// Each int extra that is absent from the intent becomes -1.
			batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			// present defaults to true when the extra is absent, unlike the other fields.
			present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		}
	}

	@Override
	public ContentValues fillValues(ContentValues content)
	{
		for (BatteryField field : BatteryField.values())
		{
			ContentValuesUtil.putValue(content, field.getName(), valueFor(field));
		}
		return content;
	}

	@Override
	public ContentValues fillValuesWithSuffix(ContentValues content, ColumnSuffix col)
	{
		for (BatteryField field : BatteryField.values())
		{
			ContentValuesUtil.putValue(content, field.getName() + col.getSuffix(), valueFor(field));
		}
		return content;
	}

	@Override
	public ScheduleType getSchedule()
	{
		// No schedule state derives from battery values; callers get null, not EMPTY.
		return null;
	}

	/**
	 * @return the columns spec for the Battery table
	 */
	public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec)
	{
		// newVersion, oldVersion, tableName and columnSpec go straight to ContentValuesUtil along
		// with the full BatteryField list.
		return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, BatteryField.values(), columnSpec);
	}

	/**
	 * @return the columns spec for the Battery table field
	 */
	public static String getColumnDefinitions(ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildColumnDefs(BatteryField.values(), columnSpec);
	}

	public static enum BatteryField implements FieldKey
	{
		/**
		 * All battery columns share version 3000000, and each value class matches what valueFor
		 * returns: Integer for the int fields, String for BT_TECH and Boolean for BT_PRESENT.
		 */
		BT_LEVEL(3000000, Integer.class),
		BT_SCALE(3000000, Integer.class),
		BT_HEALTH(3000000, Integer.class),
		BT_PLUGGED(3000000, Integer.class),
		BT_STATUS(3000000, Integer.class),
		BT_TECH(3000000, String.class),
		BT_TEMP(3000000, Integer.class),
		BT_VOLT(3000000, Integer.class),
		BT_PRESENT(3000000, Boolean.class);
		
		final Class valueClass;
		final int version;
		
		private BatteryField(int version, Class valueClass)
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
		// The key is cast to BatteryField, so any other FieldKey fails with a ClassCastException;
		// int fields are boxed on return.
		switch ( (BatteryField) name )
		{
			case BT_LEVEL:
				return batteryLevel;
			case BT_SCALE:
				return batteryScale;
			case BT_HEALTH:
				return health;
			case BT_PLUGGED:
				return plugged;
			case BT_STATUS:
				return status;
			case BT_TECH:
				return technology;
			case BT_TEMP:
				return temperature;
			case BT_VOLT:
				return voltage;
			case BT_PRESENT:
				return present;
		}
		// Reached only if a constant is added without a matching case.
		return null;
	}

}
