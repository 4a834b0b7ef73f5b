/*
 * Hosts the app's three-tab screen (speed test, dashboard map and history) and passes events
 * between those fragments, the navigation drawer, the fused location client and the monster tip
 * dialogs. Fragments register through onFragmentAttached; results then flow from
 * onSpeedtestFinished, onResultUpdated and onResultRemoved into the history list and the dashboard
 * map. The Google API client is built in onCreate, connected in onStart and disconnected in
 * onStop, and onConnected fills the cached location. Tip dialogs are set up on the first onResume
 * after each stop. Their timing depends on speedtestState, selectedTab and the static resumed
 * flag, with delayed work posted on one Handler.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.raltatia.datacollection.measurements.ndt.SpeedTestManager;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.MainPagerAdapter;
import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter.ResultHolder;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomViewPager;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.fragments.DashboardFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.listeners.FragmentAttachListener;
import meteor.test.and.grade.internet.connection.speed.listeners.DialogActionListener;
import meteor.test.and.grade.internet.connection.speed.listeners.HistoryListenerHost;
import meteor.test.and.grade.internet.connection.speed.listeners.ResultUpdatedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.SpeedtestFinishedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ShowOnMapListener;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHostListener;
import meteor.test.and.grade.internet.connection.speed.listeners.OnRatingChangedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.OnReadyListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ResultRemovedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.SpeedtestStartedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ShareListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.share.ShareImage;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.monster.RateDialog;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FragmentAttachListener, HistoryListenerHost, DialogActionListener, MonsterHostListener, OnRatingChangedListener, ShareListener, SpeedtestFinishedListener, ShowOnMapListener, ResultRemovedListener, ResultUpdatedListener, SpeedtestStartedListener {

    /**
     * Root layout of the activity, looked up in initMonsterDialogs; it stays null until then, so
     * the permission-denied Snackbar is skipped if the result arrives earlier.
     */
    private ViewGroup rootView;
    /**
     * Test phases this class tracks. Only READY (the initial value), STARTED and FINISHED are
     * assigned here; delayed tip callbacks check for READY so that they stay quiet once a test has
     * begun.
     */
    public enum SpeedtestState {READY, STARTED, FINISHED, RUNNING_PING, RUNNING_DOWNLOAD, RUNNING_UPLOAD}

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Built once in onCreate with the LocationServices API; onStart connects it and onStop
     * disconnects it, so location lookups work only between those calls.
     */
    private GoogleApiClient apiClient;

    // Tab stuff
    private MainPagerAdapter pagerAdapter = null;
    /**
     * Custom pager that can turn swiping on and off; setSwipeEnabled and setInteractionEnabled
     * drive that switch.
     */
    private CustomViewPager viewPager = null;
    private TabLayout tabLayout = null;

    // Navigation drawer
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private Toolbar toolbar = null;
    private NavigationView navigationView = null;

    // Monster prompt
    private static boolean initialized = false;
    /**
     * Shared MonsterManager instance, set in initMonsterDialogHelper; the drawer callback calls
     * restoreMonster on it.
     */
    private MonsterManager monsterDialogHelper = null;
    private MonsterDialog monsterDialog = null;

    // Fragments
    private HistoryFragment historyFragment = null;
    private DashboardFragment dashboardFragment = null;
    private SpeedtestFragment speedtestFragment = null;

    // Tab selection
    private int selectedTab = 0;

    /**
     * Gates the toolbar menu button. It is separate from the drawer lock mode that
     * setDrawerEnabled sets, so the button can be disabled while the swipe gesture is still
     * governed by preferences.
     */
    private boolean drawerEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so that views inflated
        // from activity_main use it.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SpeedColors.INSTANCE.load(this);

        // The adapter needs the support fragment manager; the fragments it creates report back
        // through onFragmentAttached.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // Set up an action bar for this activity
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        // Create tabs
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // With three pages, an offscreen limit of 2 keeps every page alive from any position, so
        // the fragment references cached in onFragmentAttached keep pointing at live fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(createPageChangeListener());

        // Set screen
        AnalyticsTracker.INSTANCE.startTracking(this);
        // onPageSelected only reports later page changes, so the first screen is sent here by
        // hand.
        AnalyticsTracker.INSTANCE.sendScreen("SpeedtestFragment");

        // Set TabLayout
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Set DrawerLayout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // Set NavigationView
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // A null tint list lets the menu icons keep their own colours.
        navigationView.setItemIconTintList(null);
        setupNavigationView(navigationView);

        // Toggle for drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerStateChanged(int newState) {
                // Any drawer movement brings the monster back, unless a monster dialog is
                // currently open.
                if (!MonsterDialog.getInstance().isShowing()) {
                    monsterDialogHelper.restoreMonster();
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // After the drawer closes, the lock mode goes back to the user's preference,
                // undoing the unlock done by the menu button's click handler.
                setDrawerEnabled(Preferences.getInstance().isDrawerEnabled());
            }

        };

        drawerLayout.addDrawerListener(drawerToggle);
        setDrawerEnabled(Preferences.getInstance().isDrawerEnabled());
        // The stock hamburger animation is turned off in favour of a fixed icon;
        // setDrawerIndicatorEnabled swaps that icon between white and gray.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_36dp);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer opens only while the indicator is enabled. It is also unlocked so
                // that it can be swiped shut even when the preference keeps it locked closed.
                if (MainActivity.this.drawerEnabled) {
                    drawerLayout.openDrawer(Gravity.START);

                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Each tab change hides the monster badge first; the cases below may then queue
                // the next monster tip through bounce.
                MonsterManager.getInstance().hideBadge();

                selectedTab = tab.getPosition();

                // Position 0 is the speed test, 1 the dashboard and 2 the history. Switching
                // between 1 and 2 closes one map before the other is opened, so only one of them
                // is active at a time.
                switch (selectedTab) {
                    case 0:
                        if (speedtestFragment != null) {
                            speedtestFragment.showTipIfNeeded();
                        }
                        break;

                    case 1:

                        if (!Preferences.getInstance().hasShown("pref_monster_dialog_dashboard")) {
                            // Show next in queue
                            MonsterManager.getInstance().bounce();
                        }

                        if (historyFragment != null) {
                            historyFragment.closeMap();
                        }

                        if (dashboardFragment != null) {
                            dashboardFragment.onMapResumed();
                        }

                        break;

                    case 2:

                        // Show next in queue when switching to history tab
                        if (!Preferences.getInstance().hasShown("pref_monster_dialog_history")) {
                            // Show next in queue
                            MonsterManager.getInstance().bounce();
                        }

                        // The dashboard map is paused only when the history list is showing its
                        // content; otherwise it is left as it is.
                        if (dashboardFragment != null && historyFragment != null && historyFragment.isHistoryVisible()) {
                            dashboardFragment.onMapHidden();
                        }

                        if (historyFragment != null) {
                            historyFragment.openMap();
                        }

                        break;

                }

                // Show next in queue when switching tabs
                if (!Preferences.getInstance().hasShown("pref_monster_dialog_pro") && Preferences.getInstance().isPaidUser()) {
                    // Show next in queue
                    MonsterManager.getInstance().bounce();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The null check keeps a single client for this activity instance.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Built on the hidden share container in the layout; onShare hands each result holder to
        // it.
        shareHolder = new ShareImage(findViewById(R.id.layout_share_container));
    }

    /**
     * Last known fix, refreshed by updateLocation; it keeps its previous value, possibly null,
     * whenever a lookup is skipped.
     */
    private Location location = null;
    /**
     * Refreshes the cached fix before returning it, so callers get the newest value the fused
     * provider has, or the older cached one if permission is missing.
     */
    public Location getLocation() {
        updateLocation();
        return location;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Fills the cache as soon as the client connects, so getLocation has a value even before
        // the first explicit request.
        updateLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * On Android 6.0 and later the lookup runs only after a runtime check for fine location; older
     * versions grant the permission at install time and always query.
     */
    private void updateLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Get the most recent location currently available
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }

        } else {
            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
    }

    /**
     * Sets only the swipe and lock behaviour of the drawer; the drawerEnabled field and the menu
     * icon are handled by setDrawerIndicatorEnabled.
     */
    public void setDrawerEnabled(boolean enabled) {

        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    /**
     * Used to block tab changes while a test runs. The code casts the TabLayout's first child to
     * the LinearLayout that holds the tab views and toggles clickability on each one; the text
     * colours are switched to gray or the disabled colour, with white kept for the selected tab.
     */
    public void setTabsEnabled(boolean enabled) {

        if (tabLayout != null) {

            LinearLayout tabs = (LinearLayout) tabLayout.getChildAt(0);

            if (tabs != null) {
                tabs.setEnabled(enabled);

                for(int i = 0; i < tabs.getChildCount(); i++) {

                    View view = tabs.getChildAt(i);

                    if (view != null) {
                        view.setClickable(enabled);

                        if (enabled) {
                            tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray), ContextCompat.getColor(this, R.color.white));
                        } else {
                            tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.disabled_component_during_speedtest), ContextCompat.getColor(this, R.color.white));
                        }

                    }

                }

            }

        }



    }

    /**
     * Acts only when the requested state differs from the current one. For example, with swiping
     * on, false turns it off while true does nothing.
     */
    public void setSwipeEnabled(boolean enabled) {
        if (viewPager != null) {
            if ((viewPager.isSwipeEnabled() && !enabled) || (!viewPager.isSwipeEnabled() && enabled)) {
                viewPager.setSwipeEnabled(enabled);
            }
        }
    }

    /**
     * Same change-only check as setSwipeEnabled: the toggle icon is reset only when the flag
     * actually flips, white for enabled and gray for disabled. The drawerLayout null check stands
     * in for onCreate having run.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {

        if (drawerLayout != null) {
            if ((drawerEnabled && !enabled) || (!drawerEnabled && enabled)) {
                drawerEnabled = enabled;
                drawerToggle.setHomeAsUpIndicator(drawerEnabled ? R.drawable.ic_menu_white_36dp : R.drawable.ic_menu_gray_36dp);
            }
        }

    }

    /**
     * Select the corresponding tab.
     * @param index the index of the tab
     */
    public void selectTab(int index) {

        // Only indexes 0 to 2 exist, matching the three pages; anything else is ignored.
        if (index < 0 || index > 2) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(index);

        if (tab != null) {
            tab.select();
        }

    }

    private void setupNavigationView(NavigationView navigationView) {

        // Returning true keeps the selected item highlighted in the drawer.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Dispatches on the menu id, then marks the item checked, sets the activity title to its title
     * and closes the drawer; an unknown id still goes through those last three steps.
     */
    public void selectDrawerItem(MenuItem menuItem) {

        Logger.debug(TAG, "selectDrawerItem");

        switch (menuItem.getItemId()) {
            case R.id.nav_run_speedtest:
                startSpeedtest();
                break;
            case R.id.nav_settings:
                openSettings();
                break;
            case R.id.nav_invite_friend:
                inviteFriend();
                break;
            case R.id.nav_message_monster:
                openMessageMonster();
                break;

        }

        menuItem.setChecked(true);
        setTitle(menuItem.getTitle());

        drawerLayout.closeDrawers();
    }

    private void startSpeedtest() {

        // Any test already in progress is cancelled before switching to the speed test tab.
        SpeedTestManager.cancel();

        selectTab(0);

        // The start is deferred by 100 ms after the tab switch has been requested, and
        // speedtestFragment is checked again when the runnable executes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (speedtestFragment != null) {
                    speedtestFragment.startTest();
                }
            }
        }, 100);
    }

    private void openSettings() {

        Intent intent = new Intent(MainActivity.this, NewSettingsActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);

        // Request code 3000 is matched in onActivityResult so that changed preferences are applied
        // when settings returns.
        startActivityForResult(intent, 3000, options.toBundle());

    }

    private void inviteFriend() {

        // The hours since first launch go with the event as its value; a first launch two days
        // earlier gives about 48.
        int timeDifference = TimeUtils.toHours(System.currentTimeMillis() - Preferences.getInstance().getFirstLaunchTime());

        AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Invite friend", "Time from first launch", timeDifference);

        String subject = getString(R.string.invite_friend_subject);

        String message = getString(R.string.invite_friend_message);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // A chooser is shown so the user picks the app that sends the plain-text invite.
        startActivity(Intent.createChooser(intent, getString(R.string.invite_share_dialog_title)));

    }

    private void openMessageMonster() {

        Intent intent = new Intent(MainActivity.this, MessageMonsterActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);

        startActivity(intent, options.toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After settings returns, the swipe and drawer-lock preferences are read again, since the
        // user may have changed them.
        if (requestCode == 3000) {
            setSwipeEnabled(Preferences.getInstance().isSwipeAllowed());
            setDrawerEnabled(Preferences.getInstance().isDrawerEnabled());
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the drawer while the navigation view is visible; otherwise the default back
        // handling runs.
        if (navigationView.isShown()) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the code used by requestLocationPermission.
        if (requestCode == 1) {

            // An empty array means the request ended with no answer, so the map is cleared as if
            // permission were denied.
            if (permissions.length == 0) {
                dashboardFragment.clearMap();
                return;
            }

            // permissions and grantResults are parallel arrays, so index i pairs each permission
            // with its result.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {

                        // Permission granted
                        locationPermission = LocationPermission.PERMISSION_GRANTED;
                        // On grant the static state becomes GRANTED, so onResume will not ask
                        // again, and the dashboard immediately selects the result its filter
                        // points to.
                        selectFilteredResult();

                    } else {

                        // Permission denied
                        locationPermission = LocationPermission.PERMISSION_DENIED;
                        dashboardFragment.clearMap();

                        if (rootView != null) {
                            Snackbar.make(rootView, R.string.please_grant_location_permission, Snackbar.LENGTH_SHORT).show();
                        }

                    }
                }

            }
        }

        // Sent for every request code. The label comes from the static state, so it reads "denied"
        // while that state is still UNKNOWN or DENIED.
        AnalyticsTracker.INSTANCE.sendEvent("WelcomeActivity", locationPermission == LocationPermission.PERMISSION_GRANTED ? "Location permission granted" : "Location permission denied", "", -1L);
    }

    /**
     * UNKNOWN means this process has not yet settled the question; onResume asks only in that
     * state.
     */
    enum LocationPermission { PERMISSION_UNKNOWN, PERMISSION_GRANTED, PERMISSION_DENIED }
    /**
     * Static, so the answer outlives the activity instance and a rotation or relaunch within the
     * same process does not prompt again.
     */
    private static LocationPermission locationPermission = LocationPermission.PERMISSION_UNKNOWN;
    /**
     * Static flag set by onResume and cleared by onPause; tipRunnable reads it so that a delayed
     * tip is not shown while the activity is in the background.
     */
    private static boolean resumed = false;

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // The permission is requested at most once per process: the first resume either marks it
        // granted or fires the request, and onRequestPermissionsResult then records the answer.
        if (locationPermission == LocationPermission.PERMISSION_UNKNOWN) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!hasLocationPermission(this)) {
                    requestLocationPermission(this);
                } else {
                    locationPermission = LocationPermission.PERMISSION_GRANTED;
                }
            } else {
                locationPermission = LocationPermission.PERMISSION_GRANTED;
            }
        }

        // Show monster dialogs
        if (!initialized) {
            initMonsterDialogs();
        }
    }

    /**
     * Returns true on versions below 6.0. On 6.0 and later it returns false for a null activity or
     * a missing fine location grant.
     */
    public static boolean hasLocationPermission(Activity activity) {

        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (activity == null) {

                // Unknown
                permissionGranted = false;

            } else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                permissionGranted = false;
            }
        }

        // Pre-Marshmallow always has permission
        return permissionGranted;

    }

    /**
     * The result is true only when a request was actually issued, that is on 6.0 or later with a
     * non-null activity that lacks the permission; the answer arrives in
     * onRequestPermissionsResult under code 1.
     */
    public static boolean requestLocationPermission(Activity activity) {

        boolean rationaleShown = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && !hasLocationPermission(activity)) {

            // Ask for permission
            activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            rationaleShown = true;

        }

        return rationaleShown;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStart() {
        // The client is connected before super.onStart; onConnected then fills the location cache.
        apiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        apiClient.disconnect();
        super.onStop();

        AnalyticsTracker.INSTANCE.stopTracking(this);
        // Clearing the static flag makes the next onResume run initMonsterDialogs again.
        initialized = false;
    }

    public void initMonsterDialogs() {

        // The flag is set even when the root view is missing, so no retry happens before the next
        // stop.
        initialized = true;
        rootView = (ViewGroup) findViewById(R.id.activity_main);

        if (rootView != null) {

            /*** INITIALIZE MONSTER DIALOG HELPER ***/
            initMonsterDialogHelper();

        }

    }

    /**
     * Created with the activity on the main thread; it posts the delayed test start, tip, welcome
     * and rate dialog work.
     */
    private Handler handler = new Handler();

    /**
     * Attaches the shared MonsterManager to the root view and installs the ready callback that
     * decides which monster message, if any, appears first.
     */
    public void initMonsterDialogHelper() {

        monsterDialogHelper = MonsterManager.getInstance();

        monsterDialogHelper.attach(rootView);
        monsterDialogHelper.setActionListener(this);

        monsterDialogHelper.setOnReadyListener(new OnReadyListener() {
            @Override
            public void onReady() {

                // Nothing is queued while another monster dialog is already open.
                if (!MonsterDialog.getInstance().isShowing()) {

                    if (!Preferences.getInstance().hasShown("pref_monster_dialog_welcome")) {

                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // "Got it" marks the welcome as seen, so it appears only once, and
                                // shows the speed test tip straight away if that tab is on screen.
                                Preferences.getInstance().markShown("pref_monster_dialog_welcome");
                                monsterDialog.dismiss();

                                if (speedtestFragment != null && selectedTab == 0) {
                                    speedtestFragment.showTipIfNeeded();
                                }

                            }
                        });
                        monsterDialog.setSecondaryButton(getString(R.string.skip), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Preferences.getInstance().markShown("pref_monster_dialog_welcome");
                                // "Skip" also turns automatic tips off. The next queued message
                                // follows 500 ms later, but only if no test has started by then.
                                Preferences.getInstance().setMonsterTipsEnabled(false);
                                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster auto tips turned off", "Welcome dialog", -1L);
                                monsterDialog.dismiss();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Show next in queue
                                        // Only if the speedtest hasn't been started
                                        if (speedtestState == SpeedtestState.READY) {
                                            MonsterManager.getInstance().bounce();
                                        }

                                    }
                                }, 500);

                            }
                        });

                        // The welcome message appears 2000 ms after the manager reports ready.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monsterDialog.showMessage(getString(R.string.monster_dialog_title_presentation), getString(R.string.monster_dialog_message_presentation));
                            }
                        }, 2000);

                    } else {

                        // With tips enabled, a tip is shown here only after a finished test on the
                        // speed test tab.
                        if (Preferences.getInstance().isMonsterTipsEnabled()) {

                            if (speedtestFragment != null && selectedTab == 0) {

                                if (speedtestState == SpeedtestState.FINISHED) {
                                    speedtestFragment.showTipIfNeeded();
                                }

                            }
                        } else {

                            // The tips-disabled check repeats the else branch, so only the "not
                            // yet shown" condition selects this path.
                            if (!Preferences.getInstance().isMonsterTipsEnabled() && !Preferences.getInstance().hasShown("pref_monster_dialog_run_speedtest")) {

                                // Show next in queue
                                // Only if the speedtest hasn't been started
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The state is read when the delayed runnable fires, so a
                                        // test started during the 500 ms wait stops the bounce.
                                        if (speedtestState == SpeedtestState.READY) {
                                            MonsterManager.getInstance().bounce();
                                        }

                                    }
                                }, 500);
                            }

                        }

                    }

                }

            }
        });

    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onPostCreate lets the toggle read the drawer state restored from the saved
        // instance.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance to handle the home button.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMonsterClick() {

        showMonsterDialog();
    }

    private void showMonsterDialog() {

        // Paid users who have not yet seen the pro message get it in place of the tab's own
        // message; the return skips the per-tab handling below.
        if (!Preferences.getInstance().hasShown("pref_monster_dialog_pro")) {

            // Send event
            AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Clicked monster", "you are all set dialog", -1L);

            if (Preferences.getInstance().isPaidUser()) {

                MonsterManager.getInstance().setOnReadyListener(new OnReadyListener() {
                    @Override
                    public void onReady() {

                        // Create a dialog
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Marking the pro dialog shown here also stops the tab listener
                                // from bouncing for it.
                                Preferences.getInstance().markShown("pref_monster_dialog_pro");
                                monsterDialog.dismiss();
                            }
                        });

                        monsterDialog.showMessage(getString(R.string.monster_dialog_pro_title), getString(R.string.monster_dialog_pro_message));

                    }
                });
                return;
            }
        }

        // Otherwise the click goes to the current tab: the speed test fragment handles its own,
        // while dashboard and history queue an info dialog whose "Got it" marks that tab's
        // preference key. Those same keys decide whether switching tabs bounces the monster.
        if (selectedTab == 0) {

            if (speedtestFragment != null) {
                speedtestFragment.onMonsterClick();
            }

        } else {

            if (selectedTab == 1) {

                if (dashboardFragment != null) {

                    // Send event
                    AnalyticsTracker.INSTANCE.sendEvent("DashboardFragment", "Clicked monster", "show general info dialog", -1L);

                    MonsterManager.getInstance().setOnReadyListener(new OnReadyListener() {
                        @Override
                        public void onReady() {
                            // Create a dialog
                            monsterDialog = MonsterDialog.getInstance();
                            monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Preferences.getInstance().markShown("pref_monster_dialog_dashboard");
                                    monsterDialog.dismiss();
                                }
                            });

                            monsterDialog.showMessage(getString(R.string.monster_dialog_title_dashboard), getString(R.string.monster_dialog_dashboard_message));

                        }
                    });
                }
            } else if (selectedTab == 2) {

                if (historyFragment != null) {

                    // Send event
                    AnalyticsTracker.INSTANCE.sendEvent("HistoryFragment", "Clicked monster", "show general info dialog", -1L);

                    MonsterManager.getInstance().setOnReadyListener(new OnReadyListener() {
                        @Override
                        public void onReady() {

                            // Create a dialog
                            monsterDialog = MonsterDialog.getInstance();
                            monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Preferences.getInstance().markShown("pref_monster_dialog_history");
                                    monsterDialog.dismiss();
                                }
                            });

                            monsterDialog.showMessage(getString(R.string.monster_dialog_historytab_title), getString(R.string.monster_dialog_historytab_message));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSpeedtestStarted() {

        // Later delayed bounces see STARTED and do nothing.
        speedtestState = SpeedtestState.STARTED;

        // Remove callback
        if (!Preferences.getInstance().hasShown("pref_monster_dialog_apps")) {
            if (handler != null && tipRunnable != null) {
                handler.removeCallbacks(tipRunnable);
            }
        }

    }

    @Override
    public void onSpeedtestFinished(SpeedResult result) {

        speedtestState = SpeedtestState.FINISHED;

        // A finished result goes first into the history list, then onto the dashboard: stats, a
        // new marker, then the filtered selection.
        if (historyFragment != null) {
            historyFragment.addResult(result);
        }

        if (dashboardFragment != null) {
            // Update stats
            dashboardFragment.refreshStats();
            dashboardFragment.addResultMarker(result);
            selectFilteredResult();
        }

        if (speedtestFragment != null) {

            // Show monster tip after a short delay if in speedtest tab
            handler.postDelayed(tipRunnable, 4000);

        }

        // The rate prompt needs all of the following: eligible, not yet rated, at least 5 stored
        // tests, a first test at least 3 days old and at least 7 days since the last prompt. For
        // example, a first test 4 days ago with a last prompt 8 days ago shows it, while a last
        // prompt 2 days ago does not.
        if (Preferences.getInstance().isRateEligible()) {

            // If we haven't rated yet
            if (!Preferences.getInstance().hasRated()) {

                // If we have at least 5 speedtests
                if (SpeedDatabase.getInstance().getCount() >= 5) {

                    // If the first result was more than 3 days ago
                    long earliestTime = SpeedDatabase.getInstance().getEarliestTime();
                    long dayMillis = TimeUtils.TimeSpan.DAY.getMillis();

                    long now = System.currentTimeMillis();
                    // An earliest time of 0 is treated as having no usable history, so the prompt
                    // is skipped.
                    if (earliestTime != 0 && now - earliestTime >= 3*dayMillis) {

                        // Only show if we haven't suggested rating the last 7 days
                        long timeElapsed = now - Preferences.getInstance().getLastRateTime();
                        long interval7Days = 7 * dayMillis;

                        // An elapsed time of exactly 0 also passes the check.
                        if (timeElapsed == 0 || timeElapsed >= interval7Days) {

                            // Show rate dialog
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showRateDialog();
                                }
                            }, 500);

                        }

                    }

                }

            }

        }

    }

    /**
     * Held in a field so that the Rate button's listener can submit the rating chosen in this
     * view.
     */
    private RateDialog rateDialog = null;

    /**
     * Reuses the shared monster dialog with a rating view inside it. The Rate button is disabled
     * until onRatingChanged enables it.
     */
    private void showRateDialog() {
        rateDialog = new RateDialog(this);

        monsterDialog = MonsterDialog.getInstance();
        monsterDialog.setSecondaryButton(getResources().getString(R.string.not_now), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendEvent(TAG, "Monster dialog rate skipped", "Rate skipped", -1L);
                monsterDialog.dismiss();
            }
        });

        monsterDialog.setPrimaryButton(getResources().getString(R.string.rate), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnalyticsTracker.INSTANCE.sendEvent(TAG, "Monster dialog rate", "Rate", -1L);

                if (rateDialog != null) {
                    rateDialog.submitRating();
                }

            }
        });

        // Enabled again once a rating has been chosen
        monsterShown = false;
        monsterDialog.disablePrimaryButton();
        monsterDialog.showMessageWithView(getString(R.string.monster_rate_title), "", rateDialog.getView());


        // Set last rate time
        Preferences.getInstance().setLastRateTime(System.currentTimeMillis());

    }

    /**
     * A renamed result is first passed to hideResultMarker and the markers are redrawn, then the
     * matching history row is updated.
     */
    @Override
    public void onResultUpdated(SpeedResult result) {

        // Send event
        AnalyticsTracker.INSTANCE.sendEvent("MainActivity", "Rename speedtest label", "Label", 0L);

        if (dashboardFragment != null) {
            dashboardFragment.hideResultMarker(result);
            dashboardFragment.refreshMarkers();
        }

        if (historyFragment != null) {
            historyFragment.updateResult(result);
        }
    }

    /**
     * Removal updates the dashboard (marker, redraw, stats) before the history list drops the row;
     * each step is skipped if that fragment has not attached yet.
     */
    @Override
    public void onResultRemoved(SpeedResult result) {

        if (dashboardFragment != null) {
            dashboardFragment.showResultMarker(result);
            dashboardFragment.refreshMarkers();
            dashboardFragment.refreshStats();
        }

        if (historyFragment != null) {
            historyFragment.removeResult(result);
        }

    }


    /**
     * Used only for analytics: each page selection reports its screen name, and positions outside
     * 0 to 2 send nothing.
     */
    public ViewPager.OnPageChangeListener createPageChangeListener() {

        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {

                    case 0:
                        AnalyticsTracker.INSTANCE.sendScreen("SpeedtestFragment");
                        break;

                    case 1:
                        AnalyticsTracker.INSTANCE.sendScreen("DashboardFragment");
                        break;

                    case 2:
                        AnalyticsTracker.INSTANCE.sendScreen("HistoryFragment");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

    }

    /**
     * A request to show a result on the map goes to the history fragment's map, not the
     * dashboard's.
     */
    @Override
    public void onResultShown(SpeedResult result) {

        if (historyFragment != null) {
            historyFragment.showResultOnMap(result);
        }

    }

    @Override
    public void onMonsterUnchecked() {

        if (dashboardFragment != null) {
            dashboardFragment.uncheckMonster();
        }

    }

    /**
     * Guards onRatingChanged so that the button is enabled once per rate dialog; showRateDialog
     * resets it.
     */
    private boolean monsterShown = false;

    /**
     * Only the first change after the dialog opens has an effect; the index itself is not used
     * here.
     */
    @Override
    public void onRatingChanged(int index) {

        if (!monsterShown) {
            monsterShown = true;
            monsterDialog.enablePrimaryButton();
        }

    }

    private ShareImage shareHolder = null;

    /**
     * Needs onCreate to have run, since shareHolder is created there.
     */
    @Override
    public void onShare(ResultHolder holder) {
        shareHolder.share(holder);
    }

    /** Selects on the Dashboard map the result that its ALL / BEST / WORST choice shows. */
    private void selectFilteredResult() {
        switch (Preferences.getInstance().getFilter()) {
            case BEST:
                dashboardFragment.selectBestResult();
                break;
            case WORST:
                dashboardFragment.selectWorstResult();
                break;
            default:
                dashboardFragment.selectCurrentResult();
        }
    }

    /**
     * Tells the dashboard its map is hidden; nothing happens before the dashboard has attached.
     */
    public void refreshDashboard() {
        if (dashboardFragment != null) {
            dashboardFragment.onMapHidden();
        }
    }

    /**
     * Tabs are always toggled, but swiping only when the preference allows it, so a user who
     * disabled swiping does not get it back when interaction is re-enabled.
     */
    public void setInteractionEnabled(boolean enabled) {

        setTabsEnabled(enabled);

        if (Preferences.getInstance().isSwipeAllowed()) {
            setSwipeEnabled(enabled);
        }
    }

    /**
     * Starts as READY; only onSpeedtestStarted and onSpeedtestFinished change it, so once a test
     * has started it never returns to READY in this activity.
     */
    private SpeedtestState speedtestState = SpeedtestState.READY;

    /**
     * Keeps the first fragment of each type and ignores any later one of the same type. The
     * dashboard gets onMapVisible once, when it first attaches.
     */
    @Override
    public void onFragmentAttached(Fragment fragment) {

        if (fragment != null) {

            if (fragment instanceof HistoryFragment) {
                if (historyFragment == null) {
                    historyFragment = (HistoryFragment) fragment;
                }
            } else if (fragment instanceof DashboardFragment) {
                if (dashboardFragment == null) {
                    dashboardFragment = (DashboardFragment) fragment;
                    dashboardFragment.onMapVisible();
                }
            } else if (fragment instanceof SpeedtestFragment) {
                if (speedtestFragment == null) {
                    speedtestFragment = (SpeedtestFragment) fragment;
                }
            }

        }

    }

    /**
     * Shared, so onSpeedtestStarted can cancel a tip posted by onSpeedtestFinished; it reads
     * resumed and selectedTab at run time, not at post time.
     */
    private Runnable tipRunnable = new Runnable() {
        @Override
        public void run() {

            if (resumed && selectedTab == 0) {
                speedtestFragment.showTipIfNeeded();
            }

        }
    };

}
