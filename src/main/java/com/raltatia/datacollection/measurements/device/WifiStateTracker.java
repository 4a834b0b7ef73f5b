/*
 * Records whether Wi-Fi is on, turns that into a schedule state and writes it under the single
 * WIFI_ON column. setWifiOn updates both the receiving object and a lazily created shared
 * instance, so the shared instance always holds the latest value set through any tracker. getSchedule
 * and the two fill methods read wifiOn, the fill methods through valueFor. The static helpers hand
 * WifiStateField to ContentValuesUtil for schema building.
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

public class WifiStateTracker implements Measurement, ValueProvider
{
	private String label;
	/**
	 * Boxed so that null can mean never set; in that case getSchedule reports EMPTY and the column is
	 * written with a null value.
	 */
	private Boolean	wifiOn;

	@Override
	public ContentValues fillValues(ContentValues content)
	{
		for (WifiStateField field : WifiStateField.values())
		{
			ContentValuesUtil.putValue(content, field.getName(), valueFor(field));
		}
		return content;
	}

	/**
	 * @return the WIFI state
	 */
	@Override
	public ScheduleType getSchedule()
	{
		// For example, after setWifiOn(false) this returns WIFI_OFF; before any call it returns
		// EMPTY.
		return (wifiOn == null) ? ScheduleType.EMPTY : (wifiOn) ? ScheduleType.WIFI_ON : ScheduleType.WIFI_OFF;
	}

	public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, WifiStateField.values(), columnSpec);
	}

	public static String getColumnDefinitions(ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildColumnDefs(WifiStateField.values(), columnSpec);
	}

	@Override
	public ContentValues fillValuesWithSuffix(ContentValues content, ColumnSuffix col)
	{
		for (WifiStateField field : WifiStateField.values())
		{
			// Each column name is the field name with the suffix appended, so the same field can
			// be stored once per suffix.
			ContentValuesUtil.putValue(content, field.getName() + col.getSuffix(), valueFor(field));
		}
		return content;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * Sets the WIFI state on this object and on the shared instance.
	 * @param isOn the WIFI state to set
	 */
	public void setWifiOn(boolean isOn)
	{
		this.wifiOn = isOn;
		// Also copies the value onto the shared instance; when this object is the shared instance,
		// both writes hit the same field.
		getInstance().wifiOn = isOn;
	}

	public static enum WifiStateField implements FieldKey
	{
		WIFI_ON(3009000, Boolean.class);

		Class valueClass;
		int version;
		
		private WifiStateField(int version, Class valueClass)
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
		// Only WIFI_ON has a value; any other key gives null.
		return (name == WifiStateField.WIFI_ON) ? wifiOn : null;
	}

	private static WifiStateTracker instance = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static WifiStateTracker getInstance()
	{
		if (instance == null)
		{
			instance = new WifiStateTracker();
		}
		return instance;
	}

}
