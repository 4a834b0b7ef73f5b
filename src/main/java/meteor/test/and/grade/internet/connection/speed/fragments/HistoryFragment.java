/*
 * Shows saved speed test results for a chosen period as a list, and adds a map of result locations
 * on demand. loadHistory queries the database for the period and gives the results list to the
 * adapter; addResult, updateResult and removeResult edit that list and rebuild the map markers.
 * addMapFragment adds the map lazily once a result with a location or a selection appears.
 * showMapView then places the map's view and requests the map, and onMapReady attaches it to
 * mapWrapper and draws the markers. While the map is being added, activity interaction and the
 * time slider stay disabled until onMapLoaded() enables them again.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.helpers.ItemSwipeCallback;
import meteor.test.and.grade.internet.connection.speed.listeners.HistoryListenerHost;
import meteor.test.and.grade.internet.connection.speed.listeners.MainScreenListener;
import meteor.test.and.grade.internet.connection.speed.listeners.MapToggleListener;
import meteor.test.and.grade.internet.connection.speed.listeners.TimeSliderListener;
import meteor.test.and.grade.internet.connection.speed.map.MapWrapper;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

public class HistoryFragment extends Fragment implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, MainScreenListener, MapToggleListener, TimeSliderListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private HistoryAdapter historyAdapter;
    private FloatingActionButton fab;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The list given to the adapter and drawn on the map; addResult inserts new results at index
     * 0.
     */
    private List<SpeedResult> results;
    private View rootView;
    private CustomMapFragment mapFragment;
    /**
     * True once onMapReady has attached a map for the current map fragment; removeMapFragment
     * clears it so that a new fragment's map is attached again.
     */
    private boolean mapReady;
    /**
     * Whether a result with a location or a selection is showing; addMapFragment requires it to be
     * true, and isHistoryVisible returns it.
     */
    private boolean hasLocations = false;
    private MapWrapper mapWrapper;
    private RelativeLayout historyLayout;
    // selected period: 0 day, 1 week, 2 month, 3 three months
    private int period = 2;
    /**
     * Keeps addMapFragment from adding a second map fragment until removeMapFragment clears it.
     */
    private boolean mapAdded = false;
    /**
     * The result "See on map" asked for; onMapReady draws it when the map arrives after the call.
     */
    private SpeedResult shownResult;

    /**
     * The index is stored in the arguments bundle under the key "object".
     */
    public static HistoryFragment newInstance(int objectIndex) {
        Bundle bundle = new Bundle();
        bundle.putInt("object", objectIndex);
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * The host activity must implement HistoryListenerHost, or the cast throws ClassCastException.
     * loadHistory runs after recyclerView is set up because it attaches the adapter to it. The
     * floating button is built and wired here but removed from the layout straight away;
     * showResultOnMap and setSelectionMade add it back when a location is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        ((HistoryListenerHost) getContext()).onFragmentAttached(this);
        historyLayout = (RelativeLayout) rootView.findViewById(R.id.histotyLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewHistory);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        loadHistory();
        fab = (FloatingActionButton) rootView.findViewById(R.id.fabLocationHistory);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToCurrentLocation();
            }
        });
        historyLayout.removeView(fab);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing unless the map wrapper exists, the host is MainActivity and that activity has a
     * location; in that case the camera centres on the location at zoom 12.
     */
    public void moveToCurrentLocation() {
        if (mapWrapper != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof MainActivity) {
                    Location location = ((MainActivity) activity).getLocation();
                    if (location != null) {
                        mapWrapper.moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), 12.0F);
                    }
                }
            }
        }
    }

    /**
     * Draws only the result chosen with "See on map", selected, when there is one. Otherwise the
     * markers are added from the end of the list back to index 0, and the newest result (index 0)
     * is selected; for a list [A, B, C], the markers go in as C, B, A and A is selected.
     */
    private void redrawMarkers() {
        if (mapWrapper != null) {
            mapWrapper.clearMarkers();
            if (shownResult != null) {
                mapWrapper.addMarker(shownResult);
                mapWrapper.selectResult(shownResult);
            } else if (results != null && !results.isEmpty()) {
                for (int i = results.size() - 1; i >= 0; i--) {
                    mapWrapper.addMarker(results.get(i));
                }
                mapWrapper.selectResult(results.get(0));
            }
        }
    }

    /**
     * A period outside 0 to 3 leaves results null. The adapter and the swipe helper are created
     * only on the first call; later calls hand the new list to the existing adapter.
     */
    private void loadHistory() {
        SpeedDatabase db = SpeedDatabase.getInstance();
        results = null;
        switch (period) {
            case 0:
                results = db.getRecordsSince(TimeUtils.TimeSpan.DAY);
                break;
            case 1:
                results = db.getRecordsSince(TimeUtils.TimeSpan.WEEK);
                break;
            case 2:
                results = db.getRecordsSince(TimeUtils.TimeSpan.MONTH);
                break;
            case 3:
                results = db.getRecordsSince(TimeUtils.TimeSpan.THREE_MONTHS);
                break;
            default:
        }
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter(results, this, getActivity());
            historyAdapter.setToggleListener(this);
            recyclerView.setAdapter(historyAdapter);
            ItemSwipeCallback swipeCallback = new ItemSwipeCallback(historyAdapter);
            itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            historyAdapter.replaceItems(results);
        }
    }

    /**
     * The mapWrapper check ties this callback to a map added by addMapFragment, and mapReady
     * ensures the map is set, styled and filled with markers only once per map fragment.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        if (mapWrapper != null && !mapReady) {
            mapReady = true;
            mapWrapper.setMap(map);
            mapWrapper.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));
            redrawMarkers();
            map.setOnMapLoadedCallback(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        notifyAdapter();
    }

    /**
     * Ignored until loadHistory has created the adapter. The new result goes first in the list
     * and, when the map exists, becomes the selected marker.
     */
    public void addResult(SpeedResult speedResult) {
        if (historyAdapter != null) {
            if (speedResult != null) {
                results.add(0, speedResult);
                historyAdapter.replaceItems(results);
                if (mapWrapper != null) {
                    mapWrapper.addMarker(speedResult);
                    mapWrapper.selectResult(speedResult);
                }
            }
        }

    }

    private void notifyAdapter() {
        if (historyAdapter != null) {
            historyAdapter.resetRows();
        }
    }

    /**
     * Replaces the first entry whose id matches at the same index, so the list order is kept; for
     * ids [7, 5, 3] and an updated result with id 5, index 1 is replaced. The markers are then
     * rebuilt from the whole list with none selected, and a result with no matching id changes
     * only the markers.
     */
    public void updateResult(SpeedResult speedMeasurementResult) {
        if (speedMeasurementResult != null && results != null) {
            int i = 0;
            Iterator<SpeedResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                SpeedResult result = iterator.next();
                if (result.getRowId() == speedMeasurementResult.getRowId()) {
                    results.remove(i);
                    results.add(i, speedMeasurementResult);
                    break;
                }
                i++;
            }
            if (mapWrapper != null) {
                mapWrapper.clearMarkers();
                for (SpeedResult result : results) {
                    mapWrapper.addMarker(result);
                }
            }
        }
    }

    /**
     * Removes the entry with the result's id (an expanded row holds a reloaded copy of it), then
     * rebuilds all markers with none selected.
     */
    public void removeResult(SpeedResult speedResult) {
        if (speedResult != null && results != null) {
            Iterator<SpeedResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getRowId() == speedResult.getRowId()) {
                    iterator.remove();
                }
            }
            if (mapWrapper != null) {
                mapWrapper.clearMarkers();
                for (SpeedResult result : results) {
                    mapWrapper.addMarker(result);
                }
            }
        }
    }

    /**
     * The location flag is cleared and the floating button hidden on every call, but the list is
     * reloaded and the markers redrawn only when the period actually changes.
     */
    @Override
    public void onValueChanged(int period) {
        hasLocations = false;
        shownResult = null;
        if (historyLayout != null && fab != null) {
            historyLayout.removeView(fab);
        }
        if (this.period != period) {
            this.period = period;
            loadHistory();
            redrawMarkers();
        }
    }

    /**
     * A result at exactly latitude 0.0 and longitude 0.0 counts as having no location and is
     * ignored. hasLocations is set before addMapFragment because that method does nothing without
     * it; the map then shows only this result's marker, selected, now or once it is ready.
     */
    public void showResultOnMap(SpeedResult speedMeasurementResult) {
        if (speedMeasurementResult != null) {
            if (speedMeasurementResult.getLatitude() != 0.0 || speedMeasurementResult.getLongitude() != 0.0) {
                hasLocations = true;
                if (fab != null && fab.getParent() == null) {
                    historyLayout.addView(fab);
                }
                ((MainActivity) getActivity()).refreshDashboard();
                addMapFragment();
                shownResult = speedMeasurementResult;
                redrawMarkers();
            }
        }
    }

    /**
     * Interaction and the time slider stay disabled from here until onMapLoaded() runs. A new MapWrapper and
     * CustomMapFragment are made for every addition, and a transaction adds the fragment into
     * historyLayout; the map itself arrives later through showMapView and onMapReady.
     */
    private void addMapFragment() {
        if (!mapAdded && hasLocations) {
            ((MainActivity) getActivity()).setInteractionEnabled(false);
            if (historyAdapter != null) {
                historyAdapter.disableTimeSlider();
            }
            mapAdded = true;
            mapWrapper = new MapWrapper(getContext());
            mapFragment = new CustomMapFragment();
            mapFragment.setHost(this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(historyLayout.getId(), mapFragment);
            transaction.commit();
        }
    }

    /**
     * The map view fills the layout below the list and is handed to the adapter before the map is
     * requested, with this fragment as the callback that receives onMapReady.
     */
    @Override
    public void showMapView() {
        if (mapFragment != null) {
            View mapView = mapFragment.getView();
            if (mapView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.recyclerViewHistory);
                historyAdapter.setMapView(mapView);
                mapView.setLayoutParams(params);
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }
            }
        }
    }

    /**
     * Works only once the map fragment's view exists. It removes that view, clears the ready flag
     * and the adapter's map view, and removes the fragment from the child fragment manager so that
     * the next addMapFragment builds a new one; mapWrapper is kept.
     */
    private void removeMapFragment() {
        if (mapAdded && mapFragment != null) {
            View mapView = mapFragment.getView();
            if (mapView != null) {
                mapAdded = false;
                historyLayout.removeView(mapView);
                getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
                mapReady = false;
                historyAdapter.setMapView(null);
                mapFragment = null;
            }
        }
    }

    /**
     * The floating button is shown or hidden to match the selection. The first positive selection
     * while no map is added refreshes the dashboard and adds the map.
     */
    @Override
    public void setSelectionMade(boolean selection) {
        this.hasLocations = selection;
        if (hasLocations) {
            if (fab != null && fab.getParent() == null) {
                historyLayout.addView(fab);
            }
        } else {
            if (fab != null && fab.getParent() != null) {
                historyLayout.removeView(fab);
            }
        }
        if (selection && !mapAdded) {
            ((MainActivity) getActivity()).refreshDashboard();
            addMapFragment();
        }
    }

    public boolean isHistoryVisible() {
        return hasLocations;
    }

    public void openMap() {
        addMapFragment();
    }

    public void closeMap() {
        removeMapFragment();
    }

    /**
     * Undoes the interaction and time slider lock that addMapFragment sets.
     */
    @Override
    public void onMapLoaded() {
        ((MainActivity) getActivity()).setInteractionEnabled(true);
        if (historyAdapter != null) {
            historyAdapter.enableTimeSlider();
        }
    }

}
