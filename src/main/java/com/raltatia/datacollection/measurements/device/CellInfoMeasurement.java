/*
 * Reads the cell info list from telephony managers into CellInfoMeasurementResult objects.
 * start builds one result for the default manager and keeps it in cellMeasurement.
 * setTelephonyManagers rebuilds a static map holding one result per given manager. getResult
 * returns cellMeasurement, falling back to the map entry for the default manager when
 * start has not run. The cell list is read only above SDK level 16 and when location is
 * granted; otherwise results stay as constructed.
 */
package com.raltatia.datacollection.measurements.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Connectivity;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;
import com.raltatia.datacollection.measurements.triggers.TelephonyListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the cell info for the default telephony manager and, separately,
 * for each telephony manager it is given.
 */
public class CellInfoMeasurement implements TelephonyListener, MeasurementTask
{
	private CellInfoMeasurementResult cellMeasurement;
	/**
	 * Static and lazily set by getTelephonyManager, so all instances share one default manager.
	 */
	private static TelephonyManager telephonyManager;
	private static final String logTag = CellInfoMeasurement.class.getSimpleName();
	/**
	 * Static, so every instance sees the same per-manager results; setTelephonyManagers clears and
	 * refills it.
	 */
	private static Map<TelephonyManager, Measurement> managerMeasurements = new HashMap<TelephonyManager, Measurement>();

	@Override
	public MeasurementType getType() {
		return MeasurementType.CURRENT_CELL_LOC;
	}

	@Override
	public void start(MeasurementContext schedule)
	{
		Logger.log(logTag, "perform()");

		cellMeasurement = new CellInfoMeasurementResult(getTelephonyManager());
		
		// getAllCellInfo needs API 17, matching the TargetApi on populateCellInfo;
		// telephonyManager is non-null here because getTelephonyManager was just called.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			populateCellInfo(telephonyManager, cellMeasurement);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean populateCellInfo(TelephonyManager manager, CellInfoMeasurementResult measurementResult)
	{
		// Returns true only when a non-empty list was read; the callers here ignore the result.
		boolean didSetAllCellInfo = false;
		
		if (Connectivity.isLocationGranted())
		{
			List<CellInfo> allCellInfo = null;
			
			try
			{
				allCellInfo = manager.getAllCellInfo();
			}
			catch (SecurityException se)
			{
				Logger.logError(logTag, se, "didSetAllCellInfo() SecurityException - this should not happen.");
			}
	
			// A null or empty list leaves measurementResult unchanged and the method returns
			// false.
			if ((allCellInfo != null) && (allCellInfo.size() > 0))
			{
				didSetAllCellInfo = true;
			}
			
			if ((allCellInfo != null) && (allCellInfo.size() > 0))
			{
				measurementResult.readCellInfo(allCellInfo);
			}
		}
		return didSetAllCellInfo;
	}

	private boolean hasManagerMeasurements()
	{
		return ((managerMeasurements != null) && !managerMeasurements.isEmpty());
	}

	private TelephonyManager getTelephonyManager()
	{
		if (telephonyManager  == null)
		{
			telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	@Override
	public Measurement getResult()
	{
		if ((cellMeasurement == null) && hasManagerMeasurements())
		{
			// If the default manager is not a key in the map, the result is still null.
			cellMeasurement = (CellInfoMeasurementResult) managerMeasurements.get(getTelephonyManager());
		}
		return cellMeasurement;
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public void setTelephonyManagers(MeasurementContext measurementContext, List<TelephonyManager> telephonyManagers)
	{
		// Results from an earlier call are dropped first, so the map holds only the managers in
		// this list.
		managerMeasurements.clear();
		// The loop variable shadows the static telephonyManager field inside the loop.
		for (TelephonyManager telephonyManager : telephonyManagers)
		{
			CellInfoMeasurementResult measurement = new CellInfoMeasurementResult(telephonyManager);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			{
				populateCellInfo(telephonyManager, measurement);
			}
			managerMeasurements.put(telephonyManager, measurement);
		}
	}

	@Override
	public Map<TelephonyManager, Measurement> getManagerMeasurements() {
		// Returns the live static map, not a copy, so the next setTelephonyManagers call empties
		// what callers hold.
		return managerMeasurements;
	}
}
