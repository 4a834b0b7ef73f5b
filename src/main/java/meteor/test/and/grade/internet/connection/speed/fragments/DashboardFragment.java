/*
 * Shows a dashboard with a map of stored speed results, all/best/worst filter toggles, top
 * statistics, a button that centers on the user's location, and a switch that turns the monster
 * feature on or off. The map is a child fragment. onMapVisible or onMapResumed adds it, and
 * onMapHidden removes it. showMapView requests the map asynchronously, and onMapReady hands it to
 * the MapWrapper, draws markers for the stored filter and selects the latest result. onMapLoaded
 * then re-enables interaction on MainActivity, which showMapFragment disabled. mapController stays
 * null until the map fragment is first shown, so map-related methods check it before use.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.map.MapWrapper;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.listeners.FragmentAttachListener;
import meteor.test.and.grade.internet.connection.speed.listeners.MainScreenListener;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

public class DashboardFragment extends Fragment
    implements com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback, com.google.android.gms.maps.OnMapReadyCallback, MainScreenListener {
  private static final String TAG = DashboardFragment.class.getSimpleName();
  /**
   * Created in showMapFragment and kept after hideMapFragment removes the fragment; every marker,
   * camera and selection call goes through it.
   */
  private MapWrapper mapController;

  // region main layout elements
  private View rootView;

  // endregion
  private Handler handler = new Handler();

  // region toggles
  private ToggleButton allToggle;
  private ToggleButton bestToggle;
  private ToggleButton worstToggle;

  // endregion
  private CustomMapFragment mapFragment;
  private FrameLayout mapContainer;
  private LinearLayout gpsSwitchedOnLayout;
  private ScrollView scrollView;
  private FloatingActionButton locationFab;

  // region monster
  private Switch monsterSwitch = null;
  /**
   * Set true by a click on the switch, then read and cleared by the checked-change listener so the
   * "off" analytics event can say whether the switch or the X was used.
   */
  private boolean switchClickedByUser = false;

  // endregion
  private boolean mapReady;
  /**
   * mapReady makes onMapReady wire a map only once per map fragment; mapFragmentShown stops
   * showMapFragment from adding a second fragment. hideMapFragment clears both so the next
   * fragment is wired again.
   */
  private boolean mapFragmentShown = false;

  /**
   * Stores the position under the "object" key of the arguments bundle; nothing in this class
   * reads it back.
   */
  public static DashboardFragment newInstance(int position) {
    Bundle args = new Bundle();
    args.putInt("object", position);
    DashboardFragment f = new DashboardFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.debug(TAG, "[map] DashboardFragment");

    // attachToRoot is false because the fragment manager attaches the returned view itself.
    rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

    mapContainer = (FrameLayout) rootView.findViewById(R.id.mapContainer);
    scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

    //region toggles
    allToggle = (ToggleButton) rootView.findViewById(R.id.tbAllResults);
    bestToggle = (ToggleButton) rootView.findViewById(R.id.tbBestResult);
    worstToggle = (ToggleButton) rootView.findViewById(R.id.tbWorstResult);

    // Each toggle mirrors the single stored filter, so at most one starts checked.
    allToggle.setChecked(Preferences.getInstance().getFilter() == Preferences.ResultFilter.ALL);
    bestToggle.setChecked(Preferences.getInstance().getFilter() == Preferences.ResultFilter.BEST);
    worstToggle.setChecked(Preferences.getInstance().getFilter() == Preferences.ResultFilter.WORST);

    // If ALL is already the stored filter, any change re-checks this toggle, so tapping the active
    // choice cannot leave every toggle unchecked. Otherwise, a check switches the filter to ALL
    // and redraws the map.
    allToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (Preferences.getInstance().getFilter() == Preferences.ResultFilter.ALL) {
        allToggle.setChecked(true);
      } else if (isChecked) { // ALL choice selected
        // The filter is saved before the other toggles are unchecked. Their listeners then see a
        // filter that isn't theirs and isChecked false, and do nothing. If the order were
        // reversed, the BEST listener would still see BEST stored and re-check itself.
        Preferences.getInstance().setFilter(Preferences.ResultFilter.ALL);
        bestToggle.setChecked(false);
        worstToggle.setChecked(false);
        applyFilter(Preferences.ResultFilter.ALL);
        AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Filter dashboard map", "ALL", 0);
      }
      }
    });

    // Same pattern as the ALL toggle, for the best result only.
    bestToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (Preferences.getInstance().getFilter() == Preferences.ResultFilter.BEST) {
        bestToggle.setChecked(true);
      } else if (isChecked) { // BEST choice selected
        Preferences.getInstance().setFilter(Preferences.ResultFilter.BEST);
        allToggle.setChecked(false);
        worstToggle.setChecked(false);
        applyFilter(Preferences.ResultFilter.BEST);
        AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Filter dashboard map", "BEST", 0);
      }
      }
    });

    // Same pattern again, for the worst result only.
    worstToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (Preferences.getInstance().getFilter() == Preferences.ResultFilter.WORST) {
        worstToggle.setChecked(true);
      } else if (isChecked) { // WORST choice selected
        Preferences.getInstance().setFilter(Preferences.ResultFilter.WORST);
        allToggle.setChecked(false);
        bestToggle.setChecked(false);
        applyFilter(Preferences.ResultFilter.WORST);
        AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Filter dashboard map", "WORST", 0);
      }
      }
    });
    //endregion

    // region Location and stats layouts
    gpsSwitchedOnLayout = (LinearLayout) rootView.findViewById(R.id.layoutGpsSwitchedOn);

    // Tapping the button moves the camera to the last known location, if MainActivity has one.
    locationFab = (FloatingActionButton) rootView.findViewById(R.id.fabLocation);
    locationFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        centerOnUserLocation();
      }
    });

    // Fills the statistics once at view creation; refreshStats repeats this later.
    bindTopStats(rootView);

    // endregion

    ((FragmentAttachListener) getContext()).onFragmentAttached(this);

    // region Monster

    monsterSwitch = (Switch) rootView.findViewById(R.id.switchMonster);
    // The initial state is set before the listener is attached, so restoring the saved state does
    // not call enableMonster or send an analytics event.
    monsterSwitch.setChecked(Preferences.getInstance().isMonsterEnabled());

    monsterSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchClickedByUser = true;
      }
    });

    // Checking the switch enables the monster. Unchecking disables it and logs whether the user's
    // click or another caller, such as uncheckMonster, made the change.
    monsterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Turned monster on", "", -1);
          MonsterManager.getInstance().enableMonster();
        } else {
          if (switchClickedByUser) {
            AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Turned monster off", "using the switch", -1);
          } else {
            AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Turned monster off", "using the X", -1);
          }
          MonsterManager.getInstance().disableMonster();
        }
        // Cleared after every change, so a later programmatic uncheck is reported as "using the
        // X".
        switchClickedByUser = false;
      }
    });
    Button btMessage = (Button) rootView.findViewById(R.id.btMessage);
    btMessage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Message monster clicked", "", -1);
        // Opens MessageMonsterActivity from this fragment's context.
        Intent messageIntent = new Intent(getContext(), MessageMonsterActivity.class);
        startActivity(messageIntent);
      }
    });

    // endregion

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so a location setting changed while the fragment was paused is
    // reflected in whether the GPS layout shows.
    if (AppUtils.isLocationEnabled(Application.getAppContext())) {
      gpsSwitchedOnLayout.setVisibility(View.GONE);
    } else {
      gpsSwitchedOnLayout.setVisibility(View.VISIBLE);
    }
  }

  //region Google maps utils
  @Override
  public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
    Logger.debug(TAG, "[map] onMapReady");
    // A repeated onMapReady for the same fragment is ignored until hideMapFragment resets
    // mapReady.
    if (!mapReady) {
      mapReady = true;
      if (mapController != null) {
        mapController.setMap(map);

        // Applies the custom style from the raw resource style_json before any markers are drawn.
        mapController.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

        if (mapFragment != null) {
          // A touch on the map tells the enclosing ScrollView not to intercept the gesture, so
          // drags pan the map instead of scrolling the page.
          mapFragment.setTouchListener(new CustomMapFragment.TouchListener() {
            @Override
            public void onTouch() {
              scrollView.requestDisallowInterceptTouchEvent(true);
            }
          });
          // Draws markers for the stored filter. It then highlights the latest result, or clears
          // the map if the database has none.
          refreshMarkers();
          SpeedResult latestResult = SpeedDatabase.getInstance().getLatest();
          if (latestResult != null) {
            mapController.selectResult(latestResult);
          } else {
            mapController.clear();
          }
          // Registered last; when the map finishes loading, onMapLoaded gives interaction back to
          // MainActivity.
          map.setOnMapLoadedCallback(this);
        }
      }
    }
  }
  //endregion

  //region UI widget utils

  /**
   * Updates the top statistics values
   *
   * @param view - parent view
   */
  private void bindTopStats(View view) {
    // Counts are shown as plain numbers. A ratio is scaled and rounded, so 0.456 becomes 45.6,
    // rounds to 46 and is shown as "46%".
    long testCount = SpeedDatabase.getInstance().getCount();
    setStatText(view, R.id.tvTopStatsTestsValue, testCount + "");
    long placeCount = SpeedDatabase.getInstance().getDistinctLocationCount();
    setStatText(view, R.id.tvTopStatsPlacesValue, placeCount + "");
    int cellPercent = Math.round(SpeedDatabase.getInstance().getMobileRatio() * 100.0f);
    setStatText(view, R.id.tvTopStatsPercenteCellValue, cellPercent + "%");
    int wifiPercent = Math.round(SpeedDatabase.getInstance().getNonMobileRatio() * 100.0f);
    setStatText(view, R.id.tvTopStatsPercenteWifiValue, wifiPercent + "%");
  }

  private void setStatText(View view, int statLabelId, String statText) {
    // Looks the label up inside the given parent view, so the view passed in must contain every
    // stats id.
    TextView statView = (TextView) view.findViewById(statLabelId);
    statView.setText(statText);
  }

  /**
   * For ALL, the latest result only serves to check that the database is not empty. Whenever the
   * query returns null, the existing markers stay and nothing is selected.
   */
  private void applyFilter(Preferences.ResultFilter filter) {
    if (mapController != null) {
      SpeedResult result = null;
      switch (filter) {
        case ALL:
          result = SpeedDatabase.getInstance().getLatest();
          if (result != null) {
            mapController.clearMarkers();
            addAllTimeMarkers();
          }
          break;
        case BEST:
          result = SpeedDatabase.getInstance().getBestRecord();
          if (result != null) {
            mapController.clearMarkers();
            addResultMarker(result);
          }
          break;
        case WORST:
          result = SpeedDatabase.getInstance().getWorstRecord();
          if (result != null) {
            mapController.clearMarkers();
            addResultMarker(result);
          }
          break;
      }
      // Selection runs after the markers are rebuilt, so the chosen result has a marker to
      // highlight; under ALL that result is the latest one.
      if (result != null) {
        mapController.selectResult(result);
      }
    }
  }

  /**
   * Centers the map location on the user location
   */
  public void centerOnUserLocation() {
    if (mapController != null) {
      FragmentActivity activity = getActivity();
      // The location comes from MainActivity and may be null before any fix; in that case the
      // camera stays put. 12 is the zoom level.
      if (activity != null && activity instanceof MainActivity) {
        Location location = ((MainActivity) activity).getLocation();
        if (location != null) {
          final LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
          mapController.moveCamera(loc, 12);
        }
      }
    }
  }

  public void addResultMarker(SpeedResult result) {
    // Results for which AppConfigLoader returns no rating get no marker.
    if (mapController != null && result != null && AppConfigLoader.getRating(getContext(), result) != null) {
      mapController.addMarker(result);
    }
  }

  private void addAllTimeMarkers() {
    if (mapController != null) {
      // Adds a marker for every stored record from the ALL_TIME span, skipping unrated ones.
      for (SpeedResult result : SpeedDatabase.getInstance().getRecordsSince(TimeUtils.TimeSpan.ALL_TIME)) {
        if (AppConfigLoader.getRating(getContext(), result) != null) {
          mapController.addMarker(result);
        }
      }
    }
  }

  private void addBestMarker() {
    // Does not check mapController itself; it relies on refreshMarkers having checked it.
    SpeedResult result = SpeedDatabase.getInstance().getBestRecord();
    if (result != null && AppConfigLoader.getRating(getContext(), result) != null) {
      mapController.addMarker(result);
    }
  }

  private void addWorstMarker() {
    if (mapController != null) {
      SpeedResult result = SpeedDatabase.getInstance().getWorstRecord();
      if (result != null && AppConfigLoader.getRating(getContext(), result) != null) {
        mapController.addMarker(result);
      }
    }
  }

  /**
   * Clears and redraws the markers for the stored filter; a filter value not listed falls back to
   * all results.
   */
  public void refreshMarkers() {
    if (mapController != null) {
      mapController.clearMarkers();

      switch (Preferences.getInstance().getFilter()) {
        case ALL:
          addAllTimeMarkers();
          break;
        case BEST:
          addBestMarker();
          break;
        case WORST:
          addWorstMarker();
          break;
        default:
          addAllTimeMarkers();
          break;
      }
    }
  }

  /**
   * Does nothing until a map fragment has been shown.
   */
  public void hideResultMarker(SpeedResult result) {
    if (mapController != null) {
      mapController.hideMarker(result);
    }
  }

  /**
   * Does nothing until a map fragment has been shown.
   */
  public void showResultMarker(SpeedResult result) {
    if (mapController != null) {
      mapController.showMarker(result);
    }
  }

  /**
   * Uses rootView, so it only works after onCreateView has run.
   */
  public void refreshStats() {
    bindTopStats(rootView);
  }

  //endregion

  // Map callback: re-enables interaction with the main screen
  @Override
  public void onMapLoaded() {
    ((MainActivity) getActivity()).setInteractionEnabled(true);
  }

  public void selectCurrentResult() {
    // The selection runs 300 ms later through the fragment's handler rather than immediately.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mapController != null) {
          SpeedResult result = SpeedDatabase.getInstance().getLatest();
          mapController.selectResult(result);
        }
      }
    }, 300);
  }

  public void selectBestResult() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mapController != null) {
          // Replaces all markers with the single best record and selects it.
          SpeedResult result = SpeedDatabase.getInstance().getBestRecord();
          if (result != null) {
            mapController.clearMarkers();
            mapController.addMarker(result);
            mapController.selectResult(SpeedDatabase.getInstance().getBestRecord());
          }
        }
      }
    }, 300);
  }

  public void selectWorstResult() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mapController != null) {
          // Replaces all markers with the single worst record and selects it; with no records, the
          // map is left unchanged.
          SpeedResult result = SpeedDatabase.getInstance().getWorstRecord();
          if (result != null) {
            mapController.clearMarkers();
            mapController.addMarker(result);
            mapController.selectResult(result);
          }
        }
      }
    }, 300);
  }

  /**
   * Clear all map markers
   */
  public void clearMap() {
    // Clears the map through the wrapper; this does nothing before a map fragment has been shown.
    if (mapController != null) {
      mapController.clear();
    }
  }

  /**
   * Turns off the monster switch
   */
  public void uncheckMonster() {
    // The switch's checked-change listener still fires, so unchecking here also disables the
    // monster and logs "using the X".
    if (monsterSwitch != null) {
      monsterSwitch.setChecked(false);
    }
  }

  /**
   * Lays out the map view and requests the map asynchronously
   */
  @Override public void showMapView() {
    // Does nothing before showMapFragment has created the map fragment.
    if (mapFragment != null) {
      FrameLayout.LayoutParams layoutParams =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);

      // The int cast truncates the converted margin, so a value such as 3.6 becomes 3 pixels.
      int marginPixels = (int) AppUtils.dipToPixelsFloat(getContext(), 1.8f);
      layoutParams.setMargins(marginPixels, marginPixels, marginPixels, marginPixels);

      // The child fragment may not have created its view yet; then only the layout step is skipped
      // and the map is still requested.
      View mapView = mapFragment.getView();
      if (mapView != null) {
        mapView.setLayoutParams(layoutParams);
      }

      if (mapFragment != null) {
        // The map is delivered later to onMapReady.
        mapFragment.getMapAsync(this);
      }
    }
  }

  private void showMapFragment() {
    if (!mapFragmentShown) {
      ((MainActivity) getActivity()).setInteractionEnabled(false);
      // Interaction stays disabled from here until onMapLoaded. Each show builds a fresh
      // MapWrapper and CustomMapFragment, and the transaction places the fragment in mapContainer
      // once it runs.
      mapFragmentShown = true;
      mapController = new MapWrapper(getContext());
      mapFragment = new CustomMapFragment();
      mapFragment.setHost(this);

      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.add(mapContainer.getId(), mapFragment);
      transaction.commit();
    }
  }

  private void hideMapFragment() {
    if (mapFragmentShown) {
      // The fragment is removed only if its view exists. If it has no view yet, it stays marked as
      // shown and nothing is removed.
      View mapFragmentView = mapFragment.getView();
      if (mapFragmentView != null) {
        mapFragmentShown = false;

        if (mapFragment != null && mapFragmentView != null) {
          getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
          // Reset so the next map fragment's onMapReady wires its map again; mapController is
          // kept.
          mapReady = false;
          mapFragment = null;
        }
      }
    }
  }

  //region Map fragment visibility

  public void onMapVisible() {
    // Both the visible and resumed callbacks route here; showMapFragment ignores repeats while a
    // fragment is shown.
    showMapFragment();
  }

  public void onMapResumed() {
    showMapFragment();
  }

  public void onMapHidden() {
    // Removes the map fragment so the next show starts with a fresh one.
    hideMapFragment();
  }

  //endregion
}
