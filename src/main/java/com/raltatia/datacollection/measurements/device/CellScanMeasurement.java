/*
 * Runs one cell scan and hands out the records. start gets the TelephonyManager, picks an operator
 * string, and builds a new list of CellRecord objects from neighbouring cells below Android M or
 * from all cell info from M on. It then notifies every registered listener and, if the context
 * asks for saving, dispatches the list. The list and the TelephonyManager are static, so every
 * instance shares them and each start replaces them.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementDispatcher;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;
import com.raltatia.datacollection.measurements.triggers.ResultListener;
import com.raltatia.datacollection.utils.Connectivity;
import com.raltatia.datacollection.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CellScanMeasurement implements MeasurementTask {

    private static final String tag = CellScanMeasurement.class.getSimpleName();
    /**
     * Shared by all instances and replaced on each start, so getResults shows the latest scan from
     * any instance.
     */
    private static List<Measurement> results;
    private static TelephonyManager telephonyManager;

    /**
     * A copy-on-write set lets listeners be added or removed while notifyListeners is iterating,
     * without a ConcurrentModificationException.
     */
    static Set<ResultListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void start(final MeasurementContext measurementContext) {
        Logger.debug(tag, "perform()");

        telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();
        String simOperator = telephonyManager.getSimOperator();
        // The network operator is used when it has at least four characters, e.g. "310260",
        // otherwise the SIM operator.
        String preferredOperator = networkOperator.length() >= 4 ? networkOperator : simOperator;

        // Created before the permission check, so without permission listeners still get an empty
        // list.
        results = new ArrayList<>();

        if (Connectivity.hasLocationPermission()) {
            try {
                addCells(measurementContext, preferredOperator);
            } catch (SecurityException e) {
                Logger.error(tag,
                        e, "retrieveScanResult() SecurityException - this should not happen.");
            }
        }
        // Listeners are notified whether or not the results are saved.
        notifyListeners();

        if (measurementContext.shouldSaveResults()) {
            MeasurementDispatcher.getInstance().dispatch(getResults());
        }
    }

    private void addCells(MeasurementContext measurementContext, String preferredOperator) {
        // getNeighboringCellInfo is used below M and getAllCellInfo from M on; a null list adds no
        // records.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<NeighboringCellInfo> neighbours = telephonyManager
                    .getNeighboringCellInfo();
            if (neighbours != null) {
                for (NeighboringCellInfo neighbour : neighbours) {
                    results.add(new CellRecord(measurementContext, neighbour, preferredOperator));
                }
            }
        } else {
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null) {
                for (CellInfo cellInfo : allCellInfo) {
                    results.add(new CellRecord(measurementContext, cellInfo, preferredOperator));
                }
            }
        }
    }

    /**
     * Returns the cell records found by the last scan.
     *
     * @return null if no scan has been performed yet.
     */
    public List<Measurement> getResults() {
        return results;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CELL_SCAN;
    }

    public int getPriority() {
        return 0;
    }

    /** The records go to the MeasurementDispatcher; there is no single result. */
    @Override
    public Measurement getResult() {
        return null;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    /**
     * Notify every listener that we received results.
     */
    private void notifyListeners() {
        for (final ResultListener listener : listeners) {
            listener.onResults(results);
        }
    }
}
