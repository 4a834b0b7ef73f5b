/*
 * Takes a one-shot battery reading. start builds a new BatteryInfo from the current
 * battery status intent, and getResult returns it, or null before the first start.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;

public class BatteryMeasurement implements MeasurementTask
{
	private BatteryInfo batteryInfo;
	
	private static final String logTag = BatteryMeasurement.class.getSimpleName();

	@Override
	public void start(MeasurementContext schedule)
	{
		Logger.log(logTag, "perform()");
		batteryInfo = new BatteryInfo();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver nothing is registered; the call only returns the last sticky
		// battery intent, which may be null, in which case readIntent leaves the fields at their
		// defaults.
		Intent batteryStatus = AppContext.context.registerReceiver(null, ifilter);
		batteryInfo.readIntent(batteryStatus);
	}

	@Override
	public Measurement getResult()
	{
		return batteryInfo;
	}

	@Override
	public MeasurementType getType()
	{
		return MeasurementType.BATTERY;
	}

	@Override
	public int getTimeout()
	{
		return 0;
	}

}
