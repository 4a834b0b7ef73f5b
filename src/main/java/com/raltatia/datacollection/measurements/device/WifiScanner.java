/*
 * Starts Wi-Fi scans and turns the latest scan results into WifiRecord measurements.
 * start fetches the WifiManager into a static field, records the time with ScanClock
 * and starts a scan. When the schedule has a delay, it posts a task that, after getTimeout
 * milliseconds, dispatches getScanResults through MeasurementDispatcher. startScanThrottled lets
 * other code start scans but skips any that come within MIN_SCAN_TIME of the last throttled one.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Connectivity;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementDispatcher;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;

import java.util.ArrayList;
import java.util.List;

public class WifiScanner implements MeasurementTask
{
	private static final String logTag = WifiScanner.class.getSimpleName();
	
	/** We scan a minimum of 300ms apart. */
	private static final long MIN_SCAN_TIME = 300L;
	/**
	 * Static and set only by start; getScanResults reads it, so start must
	 * have run first.
	 */
	private static WifiManager wifiManager;
	private MeasurementContext schedule;
	/**
	 * Shared by every caller of startScanThrottled; it starts at 0, so the first throttled call
	 * always scans.
	 */
	private static long lastScanTime = 0;

	public static void startScanThrottled(WifiManager wifiManager)
	{
		if (wifiManager != null)
		{
			long time = System.currentTimeMillis();
			// Strictly greater: with a last scan at 1000 ms, a call at 1300 ms is skipped and one
			// at 1301 ms scans.
			if (time - lastScanTime > MIN_SCAN_TIME)
			{
				ScanClock.recordScan(System.currentTimeMillis());
				wifiManager.startScan();
				lastScanTime = time;
			}
		}
	}
	
	@Override
	public void start(MeasurementContext schedule)
	{
		this.schedule = schedule;
		wifiManager = (WifiManager) AppContext.context.getSystemService(Context.WIFI_SERVICE);
		// Scans without the throttle and leaves lastScanTime unchanged.
		ScanClock.recordScan(System.currentTimeMillis());
		wifiManager.startScan();
		
		if (schedule.hasDelay())
		{
			// The Handler posts to the Looper of the calling thread, so this thread must have one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					MeasurementDispatcher.getInstance().dispatch(getScanResults());
				}
			}, getTimeout());
		}
	}

	public List<Measurement> getScanResults()
	{
		List<Measurement> wifiReadings = new ArrayList<Measurement>();
		List<ScanResult> wifiList = null;
		
		// Results are read only when location is available; otherwise, or on a SecurityException,
		// an empty list comes back.
		if (Connectivity.isLocationAvailable())
		{
			try
			{
				wifiList = wifiManager.getScanResults();
			}
			catch ( SecurityException e )
			{
				Logger.logError(logTag, e, "retrieveScanResult() SecurityException - this should not happen.");
			}
		}
		
		if (wifiList != null)
		{
			for (ScanResult sr : wifiList)
			{
				// Every record is tied to the schedule from the most recent start.
				wifiReadings.add(new WifiRecord(schedule, sr));
			}
		}
		
		return wifiReadings;
	}

	/** The records go to the MeasurementDispatcher; there is no single result. */
	@Override
	public Measurement getResult()
	{
		return null;
	}

	@Override
	public MeasurementType getType()
	{
		return MeasurementType.WIFI_SCAN;
	}

	@Override
	public int getTimeout()
	{
		return 1000;
	}

}
