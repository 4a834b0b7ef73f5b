/*
 * Holds the network connection type as one measurement value and turns it into a schedule state.
 * setConnectionType stores the raw type and derives a connected flag from it. getSchedule reads only
 * that flag, while fillValues and fillValuesWithSuffix write the raw type, through
 * valueFor, under the ConnectionTypeField column names. The static helpers give the same field
 * list to ContentValuesUtil to build column definitions and alter statements.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class WifiConnectionStatus implements Measurement, ValueProvider
{
	private static final String logTag = WifiConnectionStatus.class.getSimpleName();
	
	private Boolean	connected;

	/**
	 * Starts at -1, so a status never given a type still writes -1 rather than null, while
	 * connected stays null until setConnectionType runs.
	 */
	private Integer connectionType = -1;
	
	@Override
	public ContentValues fillValues(ContentValues content)
	{
		for (ConnectionTypeField field : ConnectionTypeField.values())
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
		// A null connected means setConnectionType has not been called, giving EMPTY; otherwise
		// the flag picks WIFI_CONNECTED or WIFI_DISCONNECTED.
		return (connected == null) ? ScheduleType.EMPTY : (connected) ? ScheduleType.WIFI_CONNECTED : ScheduleType.WIFI_DISCONNECTED;
	}

	public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, ConnectionTypeField.values(), columnSpec);
	}

	public static String getColumnDefinitions(ColumnSpec columnSpec)
	{
		return ContentValuesUtil.buildColumnDefs(ConnectionTypeField.values(), columnSpec);
	}

	@Override
	public ContentValues fillValuesWithSuffix(ContentValues content, ColumnSuffix col)
	{
		for (ConnectionTypeField field : ConnectionTypeField.values())
		{
			// The column name is the field name plus the suffix, so one row can hold several
			// copies of this field side by side.
			ContentValuesUtil.putValue(content, field.getName() + col.getSuffix(), valueFor(field));
		}
		return content;
	}

	/**
	 * @param type the connection type to set; TYPE_WIFI (1) means connected
	 */
	public void setConnectionType(int type)
	{
		this.connectionType = type;
		// Only TYPE_WIFI (1) counts as connected; for example 0 or -1 both give WIFI_DISCONNECTED from
		// getSchedule.
		this.connected = type == ConnectivityManager.TYPE_WIFI;
	}

	public static enum ConnectionTypeField implements FieldKey
	{
		NETWORK_CONNECTION_TYPE(3000000, Integer.class);

		Class valueClass;
		int version;
		
		private ConnectionTypeField(int version, Class valueClass)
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

	public Object valueFor(FieldKey name)
	{
		// Any key other than NETWORK_CONNECTION_TYPE yields null, which putValue receives as the
		// column value.
		return (name == ConnectionTypeField.NETWORK_CONNECTION_TYPE) ? connectionType : null;
	}
}
