/*
 * Runs the speed test tab: an intro screen of animated circles, a card that steps through ping,
 * download and upload phases while a measurement runs, and a results view with per-app ratings.
 * startTest slides the card in and, after a delay, calls startSpeedTest, setupMeterMaxValues,
 * resetViews and startPingPhase in that order. Every status callback from the measurement is moved
 * onto the UI thread and passed to onTestStateChanged. That method stores testReport and testState
 * for the polling loop and the ping animator, and switches phases. One Handler carries the polling
 * loop, the progress sweep and all delayed UI steps, and showResults or closeSpeedTestCard cancel
 * them; the static lastResultId ties the app list's click handler to the row saved by
 * onTestFinished.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.SpeedMeasurement;
import com.raltatia.datacollection.measurements.ndt.CompletionListener;
import com.raltatia.datacollection.measurements.ndt.SpeedTestManager;
import com.raltatia.datacollection.measurements.ndt.TestEventListener;
import com.raltatia.datacollection.measurements.ndt.TestReport;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.AppAdapter;
import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.animation.CircleAnimator;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.Meteor;
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.PerformanceThreshold;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.model.performance.ThresholdSet;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.listeners.FragmentAttachListener;
import meteor.test.and.grade.internet.connection.speed.listeners.SpeedtestFinishedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.OnReadyListener;
import meteor.test.and.grade.internet.connection.speed.listeners.SpeedtestStartedListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.monster.AppPerformanceDialogView;
import meteor.test.and.grade.internet.connection.speed.monster.DialogContent;
import meteor.test.and.grade.internet.connection.speed.monster.DialogView;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

import org.json.JSONObject;

/**
 * Main fragment for the Speedtest tab.
 */
public class SpeedtestFragment extends Fragment {
    /**
     * Log tag for Logger calls; the data usage dialog also uses it as the analytics category.
     */
    private static final String TAG = SpeedtestFragment.class.getSimpleName();

    /**
     * Holds the MonsterDialog instance last fetched by a dialog helper; the button listeners read
     * this field, so they dismiss whichever instance was assigned here most recently.
     */
    private MonsterDialog dialog = null;
    /**
     * Anchor for the app performance dialog and the Snackbar; setupAppList sizes its width from
     * the screen width.
     */
    private View pointMonsterView = null;

    private AppAdapter appAdapter;
    private RecyclerView appRecyclerView;

    private Meteor pingMeteor;
    private Meteor downloadMeteor;
    private Meteor uploadMeteor;

    /**
     * Bound to the looper of the thread that constructs the fragment; the poll loop, the progress
     * sweep and every delayed UI step are posted here, so removeCallbacks can cancel them.
     */
    private Handler handler = new Handler();
    /**
     * Both listeners are set only when the host context implements the matching interface;
     * otherwise they stay null and the notifications are skipped.
     */
    private SpeedtestFinishedListener resultsListener = null;
    private SpeedtestStartedListener testStarter = null;

    /**
     * Static, so it outlives this fragment instance: the row id returned by the last insert, -1
     * until a test finishes. An app row click opens details only while it still equals the
     * database's last id.
     */
    private static long lastResultId = -1;

    /**
     * Starting colour for circles, meteors and the progress bar, set to the poor-rating colour in
     * initViews; resetViews paints every element with it before live ratings recolour them.
     */
    private int accentColor;
    private SmoothProgressBar progressBar;
    /**
     * Last integer emitted by the ping animator, so repeated frames with the same value trigger
     * only one ping update.
     */
    private int lastAnimatedValue;

    private TextView headerText;
    private TextView connectionNameText;
    private Button addMoreButton;

    private Button startTestButton;
    private Button startTestAgainButton;

    private RelativeLayout speedTestCard;
    private RelativeLayout closeCardLayout;
    private RelativeLayout resultHeaderLayout;
    private RelativeLayout appListLayout;
    private RelativeLayout headerLayout;
    private View topShadowView;
    private LinearLayout refreshLayout;

    private Circle pingCircle;
    private Circle downloadCircle;
    private Circle uploadCircle;
    private CircularTextView pingLabel;
    private CircularTextView downloadLabel;
    private CircularTextView uploadLabel;

    private Circle introPingCircle;
    private Circle introDownloadCircle;
    private Circle introUploadCircle;
    /**
     * True while the intro circles and start button are shown; startTest uses it to choose between
     * sliding the card up and animating the previous results away.
     */
    private boolean isIntroVisible = true;

    private ObjectAnimator progressAnimator;
    private ValueAnimator valueAnimator;
    /**
     * Pixel dimension from resources; resetCircle leaves 1.5 times this gap under each circle's
     * label.
     */
    private float marginBottom;

    /**
     * Pixel dimension; resetViews shifts the again and add-more buttons left by this amount.
     */
    private float buttonRightMargin;
    /**
     * Most recent report from the status listener, read by the poll loop, the ping animator and
     * the update methods; null until the first status arrives.
     */
    private TestReport testReport;
    private String kbpsUnit;
    private String mbpsUnit;
    /**
     * Stage of the latest status callback; the poll loop reads it to pick which circle to refresh.
     */
    private SpeedTestManager.TestStatus testState;
    private SpeedMeasurement measurementSuite;

    /**
     * Card size captured in the first global layout pass; every circle, meteor and list position
     * is derived from it, so these are 0 before that pass.
     */
    private int cardWidth;
    private int cardHeight;
    /**
     * True when setupAppList inserted a leading placeholder item, so click positions must be
     * shifted down by one.
     */
    private boolean hasPlaceholderRow = false;
    /**
     * Filled by setupMeterMaxValues from the threshold set at each test start; the update methods
     * scale the download and upload circles by the two maxima.
     */
    private int poorPingThreshold;
    private int awesomePingThreshold;
    private int awesomeDownloadMax;

    private int awesomeUploadMax;
    private ThresholdSet performanceRater;
    /**
     * Rating and colour of the most recent circle update; every update method overwrites them.
     */
    private Rating performance;
    private int currentColor;
    /**
     * Set to STARTED, RUNNING_PING, RUNNING_DOWNLOAD and RUNNING_UPLOAD by the phase methods and
     * to FINISHED by the completion listener.
     */
    private MainActivity.SpeedtestState mainTestState = MainActivity.SpeedtestState.READY;
    private DisplayMetrics displayMetrics = null;
    /**
     * Wall-clock milliseconds at test start, also handed to the measurement context.
     */
    private long testStartTime;

    /**
     * Refreshes the download or upload circle while those stages run and reposts itself with a
     * 1034 ms delay unconditionally; it only stops when showResults or closeSpeedTestCard remove
     * it from the handler.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Any other stage skips the update, but the loop keeps rescheduling itself.
            switch (testState) {
                case DL_RUNNING:
                    updateDownloadProgress();
                    break;
                case UL_RUNNING:
                    updateUploadProgress();
                    break;
            }
            handler.postDelayed(pollRunnable, 1034);
        }
    };
    /**
     * Sweeps the progress bar to 1000 over ten seconds at a constant rate; each transfer phase
     * resets the bar to 0 first, so every phase gets one fresh sweep.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000);
            progressAnimator.setDuration(10000);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.start();

        }
    };

    /**
     * Per instance: once the data usage dialog has been offered, the next startTest runs the test
     * even if the preference was never marked.
     */
    private boolean dataUsageDialogShown = false;

    /**
     * Puts the section number in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static SpeedtestFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        args.putInt("object", sectionNumber);
        SpeedtestFragment fragment = new SpeedtestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Logger.debug(TAG, "[map] SpeedtestFragment");
        // Inflates without attaching to the container; the host context is then cast to
        // FragmentAttachListener, so a host that doesn't implement it throws ClassCastException
        // here.
        View rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        ((FragmentAttachListener) getContext()).onFragmentAttached(this);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {

        // Screen metrics are read once; setupAppList reuses them for the pointer width and the
        // adapter's row sizing.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        buttonRightMargin = getResources().getDimension(R.dimen.button_right_margin);
        marginBottom = getContext().getResources().getDimension(R.dimen.margin_bottom);
        startTestButton = (Button) rootView.findViewById(R.id.btStartTest);
        // Attaches the speed test dialog title and message to the start button as its tag.
        startTestButton.setTag(new DialogContent(
                getString(R.string.monster_dialog_title_speedtest),
                getString(R.string.monster_dialog_message_speedtest)));
        startTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "Start speedtest");
                startTest();
            }

        });
        startTestAgainButton = (Button) rootView.findViewById(R.id.btStartTestAgain);
        // Invisible until resetViews sets its alpha to 1 at the start of the first test.
        startTestAgainButton.setAlpha(0.f);
        startTestAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTest();
            }
        });

        appRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        headerText = (TextView) rootView.findViewById(R.id.tvHeader);
        connectionNameText = (TextView) rootView.findViewById(R.id.tvConnectionName);
        // Invisible until resetViews shows it during a test.
        connectionNameText.setAlpha(0);

        addMoreButton = (Button) rootView.findViewById(R.id.btAddMore);
        addMoreButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked add more text button", "", -1);
                                                 // Request code 0; the result code the chooser
                                                 // returns is handled in onActivityResult.
                                                 startActivityForResult(new Intent(getContext(), AppChooserActivity.class), 0);
                                             }
                                         }
        );

        pingCircle = (Circle) rootView.findViewById(R.id.circlePing);
        downloadCircle = (Circle) rootView.findViewById(R.id.circleDownload);
        uploadCircle = (Circle) rootView.findViewById(R.id.circleUpload);

        pingLabel = (CircularTextView) rootView.findViewById(R.id.labelPing);
        downloadLabel = (CircularTextView) rootView.findViewById(R.id.labelDownload);
        uploadLabel = (CircularTextView) rootView.findViewById(R.id.labelUpload);

        introPingCircle = (Circle) rootView.findViewById(R.id.introCirclePing);
        introDownloadCircle = (Circle) rootView.findViewById(R.id.introCircleDownload);
        introUploadCircle = (Circle) rootView.findViewById(R.id.introCircleUpload);
        mbpsUnit = getString(R.string.mbps);
        kbpsUnit = getString(R.string.kbps);

        speedTestCard = (RelativeLayout) rootView.findViewById(R.id.cardSpeedTest);

        closeCardLayout = (RelativeLayout) rootView.findViewById(R.id.rlButtonCloseCard);
        // Stays disabled until startTest shows the close control, so taps on the invisible layout
        // do nothing.
        closeCardLayout.setEnabled(false);
        closeCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSpeedTestCard();
            }
        });

        resultHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.layoutResultHeader);
        appListLayout = (RelativeLayout) rootView.findViewById(R.id.rootAppListLayout);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.layoutHeader);
        refreshLayout = (LinearLayout) rootView.findViewById(R.id.layoutRefreshTest);
        pingMeteor = (Meteor) rootView.findViewById(R.id.pingMeteor);
        downloadMeteor = (Meteor) rootView.findViewById(R.id.downloadMeteor);
        uploadMeteor = (Meteor) rootView.findViewById(R.id.uploadMeteor);


        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.pbSpeedTest);

        topShadowView = rootView.findViewById(R.id.vAppPerformanceTopShadow);
        pointMonsterView = rootView.findViewById(R.id.pointMonster);

        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(getContext());
        // Apps are laid out in one horizontal row, starting from the first item.
        recyclerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerLayoutManager.scrollToPosition(0);
        appRecyclerView.setLayoutManager(recyclerLayoutManager);
        appRecyclerView.setHasFixedSize(true);

        // Width and height are 0 before layout, so all positioning waits for the first global
        // layout; the listener removes itself at once so this block runs a single time.
        speedTestCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                speedTestCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cardWidth = speedTestCard.getWidth();
                cardHeight = speedTestCard.getHeight();
                // Parks the card one full height below its place and pushes the header and list
                // one card width to the right, out of view until a test brings them in.
                speedTestCard.setY(cardHeight);
                headerLayout.setX(cardWidth);
                appRecyclerView.setX(cardWidth);

                // Adds 2000 ms while the welcome dialog hasn't been shown yet: navigation comes
                // back after 3500 ms then, and after 1500 ms otherwise.
                int delay = !Preferences.getInstance().hasShown(
                        "pref_monster_dialog_welcome") ? 2000 : 0;
                setNavigationEnabled(false);
                showIntroCircles();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setNavigationEnabled(true);
                    }
                }, delay + 1500);
            }
        });

        setupAppList();

        appRecyclerView.setItemAnimator(new DefaultItemAnimator());


        if (getContext() instanceof SpeedtestFinishedListener) {
            resultsListener = (SpeedtestFinishedListener) getContext();
        }
        if (getContext() instanceof SpeedtestStartedListener) {
            testStarter = (SpeedtestStartedListener) getContext();
        }
        accentColor = SpeedColors.INSTANCE.getPoorColor();
        // The threshold set is loaded once here; each test reads its limits again in
        // setupMeterMaxValues.
        performanceRater = AppConfigLoader.getThresholdSet(getContext());

        // Swiping in the host activity follows the stored preference from the start.
        setSwipeEnabled(Preferences.getInstance().isSwipeAllowed());
    }

    private void setupAppList() {
        // width of the monster pointer view, relative to the screen width
        RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams) pointMonsterView.getLayoutParams();
        // Three parts in 3.5 of the screen width: for 1080 px, 1080 / 3.5 = 308.57, times 3 =
        // 925.7, truncated to 925.
        listViewLayoutParams.width = (int) ((displayMetrics.widthPixels / 3.5f) * 3);
        pointMonsterView.setLayoutParams(listViewLayoutParams);

        final List<Object> appItems = new ArrayList<Object>();
        // Each ranking contributes its AppConfig, in the order the loader returns them.
        List<AppRanking> appRatings = AppConfigLoader.getResults(getContext());

        for (AppRanking appRating : appRatings) {
            appItems.add(appRating.getConfig());
        }

        hasPlaceholderRow = false;
        // With fewer than six apps an empty Object is inserted at position 0 and the flag is set;
        // with six or more no placeholder is added and click positions are used as they are.
        if (appItems.size() < 6) {
            appItems.add(0, new Object());
            hasPlaceholderRow = true;
        }

        // Each call builds a new adapter over a new list, replacing the previous one on the
        // RecyclerView.
        appAdapter = new AppAdapter(appItems, R.layout.fragement_speedtest_app_row, getContext(),
                displayMetrics.widthPixels);

        appRecyclerView.setAdapter(appAdapter);

        appAdapter.setItemClickListener(new AppAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(View logoView, View nameView, int index) {

                // Details open only when the id saved by the last finished test is still the
                // newest database row; before any test (-1) or after another row was inserted, a
                // Snackbar appears instead.
                if (lastResultId != SpeedDatabase.getInstance().getLastId()) {
                    Snackbar.make(pointMonsterView,
                            R.string.no_speed_test_results_in_history, Snackbar.LENGTH_LONG).show();
                } else {
                    // With a placeholder, a click on adapter position 3 becomes index 2 before it
                    // is sent to the activity.
                    if (hasPlaceholderRow) {
                        index--;
                    }
                    Intent i = new Intent(getContext(), AppPerformanceActivity.class);
                    i.putExtra("extra_item_nr", index);
                    // The analytics event is sent only for an index inside the list that holds an
                    // AppConfig, so index 0 is never reported.
                    if (index > 0 && index < appItems.size() && appItems.get(index) instanceof AppConfig) {
                        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked to view performance", ((AppConfig) appItems.get(index)).getAppName(), index);
                    }
                    // From API 21 the icon and name get per-index transition names and go along as
                    // shared elements; older devices start the activity without a transition.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // shared element transition for the icon and the name
                        logoView.setTransitionName("Icon_" + index);
                        nameView.setTransitionName("Name_" + index);

                        android.support.v4.util.Pair imagePair
                                = android.support.v4.util.Pair.create(logoView, logoView.getTransitionName());

                        android.support.v4.util.Pair namePair
                                = android.support.v4.util.Pair.create(nameView, nameView.getTransitionName());

                        android.support.v4.app.ActivityOptionsCompat options;

                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imagePair,
                                namePair);

                        startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                }
            }
        });
        appAdapter.setAddAppsListener(new AppAdapter.OnAddAppsListener() {
            @Override
            public void onAddAppsClick() {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked add more + button in list", "", -1);
                startActivityForResult(new Intent(getContext(), AppChooserActivity.class), 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebuilds the adapter from the stored rankings before acting on the result code.
        setupAppList();
        // Result code 2 starts a test right away; code 1, or a refresh row already on screen,
        // shows the refresh row and hides ratings; any other code shows the ratings.
        if (resultCode == 2) {
            startTest();
        } else {
            if (resultCode == 1 || refreshLayout.getVisibility() == View.VISIBLE) {
                refreshLayout.setVisibility(View.VISIBLE);
                appAdapter.hidePerformance();
                appAdapter.notifyDataSetChanged();
            } else {
                appAdapter.showPerformance();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the measurement, stops the poll loop and the progress sweep, resets every view,
     * slides the card below the screen and brings the intro circles back; one second later the
     * start button, navigation and monster state follow.
     */
    private void closeSpeedTestCard() {
        SpeedTestManager.cancel();

        fadeView(uploadMeteor, 0);
        progressBar.setAlpha(0);
        handler.removeCallbacks(pollRunnable);

        if (progressAnimator != null && progressAnimator.isRunning()) {
            // end() jumps the bar to its final value instead of leaving the sweep running after
            // the card closes.
            progressAnimator.end();
        }

        resetViews();

        // Enabled here although resetViews just disabled it.
        startTestAgainButton.setEnabled(true);

        speedTestCard.animate().
                translationY(cardHeight).
                setDuration(400).
                start();

        showIntroCircles();

        // The intro flag and start button return only after the one-second card slide and circle
        // entry have played.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isIntroVisible = true;
                startTestButton.setVisibility(View.VISIBLE);
                setNavigationEnabled(true);
                MonsterManager mm = MonsterManager.getInstance();
                if (mm != null) {
                    mm.hideMonster();
                }
            }
        }, 1000);

        // The close control is hidden and disabled again until the next startTest.
        closeCardLayout.setAlpha(0);
        closeCardLayout.setEnabled(false);

        setActionBarTitle(getString(R.string.app_name));
    }

    /**
     * Places the ping circle up and to the left of the screen, download down and to the left,
     * upload to the left, then animates each to the card centre; the start button is centred on
     * the card. It needs cardWidth and cardHeight, so it only gives the right layout after the
     * first layout pass.
     */
    private void showIntroCircles() {
        if (isFragmentDetached()) return;
        introPingCircle.setAlpha(1);
        introPingCircle.setTranslationX(-AppUtils.getScreenWidth());
        introPingCircle.setTranslationY(-AppUtils.getScreenHeight());

        introDownloadCircle.setAlpha(1);
        introDownloadCircle.setTranslationX(-AppUtils.getScreenWidth());
        introDownloadCircle.setTranslationY(AppUtils.getScreenHeight());

        introUploadCircle.setAlpha(1);
        introUploadCircle.setTranslationX(-AppUtils.getScreenWidth());

        startTestButton.setX(cardWidth / 2 - startTestButton.getWidth() / 2);
        startTestButton.setY(cardHeight / 2 - startTestButton.getHeight() / 2);

        animateCircleIn(introPingCircle, 500, 1000);
        animateCircleIn(introDownloadCircle, 500, 1000);
        // The upload circle travels 200 ms longer than the other two, so it arrives last.
        animateCircleIn(introUploadCircle, 500, 1200);
    }

    /**
     * Moves a circle so it is centred on the card: a 1000 px wide card and a 200 px circle give x
     * = 500 - 100 = 400. API 21 and up use the platform cubic decelerate interpolator, older
     * versions a DecelerateInterpolator.
     */
    private void animateCircleIn(Circle circle, int startDelay, int duration) {
        CircleAnimator ca = new CircleAnimator(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ca.setInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
        } else {
            ca.setInterpolator(new DecelerateInterpolator());
        }
        ca.animate(circle, cardWidth / 2 - circle.getWidth() / 2,
                cardHeight / 2 - circle.getHeight() / 2, startDelay, duration);
    }


    @Override
    public void onResume() {
        // Reloads the adapter's rating from the latest database row only after this instance has
        // received a test report.
        if (testReport != null) {
            appAdapter.setRatedResult(SpeedDatabase.getInstance().getLatest());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private boolean hasNetworkPermissions() {
        return true;
    }

    private void showNoPermissionsDialog() {
        new android.support.v7.app.AlertDialog.Builder(getContext(), 0)
                .setTitle("No permissions!")
                .setMessage("Grant permissions to run the test")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns "" when the connectivity service is missing, "NONE" when there is no active network,
     * else the platform type name such as "WIFI" or "MOBILE"; used only as the analytics label.
     */
    private String getNetworkTypeName() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return "";
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo == null) ? "NONE" : netInfo.getTypeName();
    }

    /**
     * Builds a manual speed measurement context, wires a status listener and a completion
     * listener, then starts the measurement and tells the starter listener.
     */
    private void startSpeedTest() {
        mainTestState = MainActivity.SpeedtestState.STARTED;

        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Run Speedtest", getNetworkTypeName(), -1);

        MeasurementContext measurementContext = new MeasurementContext("manual", MeasurementType.SPEED,
                null, true);

        testStartTime = System.currentTimeMillis();
        measurementContext.setStartTime(testStartTime);

        measurementContext.setTestEventListener(new TestEventListener() {
            @Override
            public void onStatusChanged(final TestReport result, final SpeedTestManager.TestStatus stage) {
                // Status updates that arrive after the fragment lost its activity are dropped; the
                // rest run onTestStateChanged on the UI thread, one posted runnable per update.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTestStateChanged(result, stage);
                        }
                    });
                }
            }
        });
        measurementSuite = new SpeedMeasurement();
        // The completion listener marks the run FINISHED and saves the result through
        // onTestFinished.
        measurementSuite.addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                mainTestState = MainActivity.SpeedtestState.FINISHED;
                onTestFinished();
            }
        });

        measurementSuite.start(measurementContext);

        if (testStarter != null) testStarter.onSpeedtestStarted();
    }

    /**
     * Sets the max values of the meteors and of the circles, the latter from the performance thresholds.
     */
    private void setupMeterMaxValues() {
        // Must run before any update method, because those scale circles by the maxima computed
        // here.
        if (isFragmentDetached()) return;
        pingMeteor.setMaxValue(1);

        // max ping values threshold
        poorPingThreshold = (int) performanceRater.getThreshold(Rating.POOR).getMaxLatency();
        awesomePingThreshold = (int) performanceRater.getThreshold(Rating.AWESOME).getMaxLatency();

        // The ping circle spans the gap between the two latency limits: with POOR at 200 and
        // AWESOME at 50 its max is 150, and the awesome limit is passed on separately.
        pingCircle.setMaxValue(poorPingThreshold - awesomePingThreshold);
        pingCircle.setMaxAwesomePingValue(awesomePingThreshold);

        // max download values threshold
        awesomeDownloadMax = (int) (performanceRater.getThreshold(Rating.AWESOME).getMinDownload() / 1000);
        downloadMeteor.setMaxValue(1);
        downloadCircle.setMaxValue(awesomeDownloadMax);


        // max upload values threshold
        awesomeUploadMax = (int) (performanceRater.getThreshold(Rating.AWESOME).getMinUpload() / 1000);
        uploadMeteor.setMaxValue(1);
        uploadCircle.setMaxValue(awesomeUploadMax);
    }

    /**
     * Starts the animations of the Ping phase of the Speed test.
     */
    private void startPingPhase() {
        // Guarded because it runs from a delayed runnable that may fire after the fragment left.
        if (isFragmentDetached()) return;
        mainTestState = MainActivity.SpeedtestState.RUNNING_PING;

        setActionBarTitle(getString(R.string.testing_ping));

        pingCircle.setAlpha(1);
        pingLabel.setAlpha(1);

        pingMeteor.start();
        // The ping meteor fades in over 300 ms while sliding 30 dp along x over 900 ms.
        fadeViewDuration(pingMeteor, 1, 300);
        pingMeteor
                .animate()
                .translationX(AppUtils.dipToPixels(getContext(), 30))
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        progressBar.setAlpha(1);
        progressBar.setColor(accentColor);
        progressBar.setProgress(0);
        // Ping shows an indeterminate bar; updatePingProgress tints its indeterminate drawable
        // with the current rating colour.
        progressBar.setIndeterminate(true);

        progressBar.setProgress(2000);

        // Starts the 2.8-second animator that feeds ping readings into the circle until
        // DL_PREPARING arrives.
        startTestProgressAnimation();
    }

    /**
     * Starts the Download phase of the test and all needed animations.
     */
    private void startDownloadPhase() {
        // Entered from DL_PREPARING when the stage is not flagged.
        mainTestState = MainActivity.SpeedtestState.RUNNING_DOWNLOAD;

        pingMeteor.stop();
        downloadMeteor.start();

        // Stops the ping animator and any progress sweep so neither keeps writing ping values or
        // progress into the download phase.
        if (valueAnimator != null && valueAnimator.isRunning()) valueAnimator.cancel();
        if (progressAnimator != null && progressAnimator.isRunning()) progressAnimator.cancel();

        // Moves ping aside so its centre sits at four fifths of the card width: card 1000, circle
        // 200 gives x = 1000 - 200 - 100 = 700.
        pingCircle
                .animate()
                .x(cardWidth - cardWidth / 5 - pingCircle.getWidth() / 2)
                .setDuration(500)
                .start();
        pingLabel
                .animate()
                .x(cardWidth - cardWidth / 5 - pingLabel.getWidth() / 2)
                .setDuration(500)
                .start();

        setActionBarTitle(getString(R.string.testing_download));

        // Starts the poll loop, which refreshes the download circle while the stage is DL_RUNNING.
        handler.post(pollRunnable);

        fadeView(pingMeteor, 0);
        fadeViewDuration(downloadMeteor, 1, 300);
        downloadMeteor
                .animate()
                .translationY(-50)
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        fadeViewDuration(downloadCircle, 1, 300);
        fadeViewDuration(downloadLabel, 1, 300);

        // Leaves indeterminate mode and restarts the bar at 0; the sweep begins 50 ms later.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setColor(accentColor);

        scheduleProgressAnimation();
    }

    /**
     * Runs needed animations for start of the Upload phase of the test.
     */
    private void startUploadPhase() {
        // Entered from UL_STARTED when the stage is not flagged.
        mainTestState = MainActivity.SpeedtestState.RUNNING_UPLOAD;

        downloadMeteor.stop();

        uploadMeteor.start();

        setActionBarTitle(getString(R.string.testing_upload));

        fadeView(downloadMeteor, 0);
        fadeViewDuration(uploadMeteor, 1, 300);
        uploadMeteor.animate()
                .translationY(0)
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // Moves download aside so its centre sits at one fifth of the card width; upload stays at
        // the centre where resetCircle placed it.
        downloadCircle
                .animate()
                .x(cardWidth / 5 - downloadCircle.getWidth() / 2)
                .setDuration(500)
                .start();
        downloadLabel
                .animate()
                .x(cardWidth / 5 - downloadLabel.getWidth() / 2)
                .setDuration(500)
                .start();

        fadeViewDuration(uploadCircle, 1, 300);
        fadeViewDuration(uploadLabel, 1, 300);

        // Cancels the download sweep so the new one starts from 0.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        progressBar.setColor(accentColor);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);

        scheduleProgressAnimation();
    }

    /**
     * Runs when the test cycle is completed.
     */
    private void onTestFinished() {
        // Saves the result and feeds it to the list and the results listener; returns early,
        // saving nothing, when the fragment is detached.
        if (isFragmentDetached()) return;
        // saves the result to database
        SpeedDatabase speedDatabase = SpeedDatabase.getInstance();
        // The returned id becomes the static lastResultId that gates app detail clicks; the
        // performance update below is skipped when it is -1.
        lastResultId = speedDatabase.insertMeasurement(measurementSuite.getResult());
        SpeedResult speedResult = speedDatabase.getLatest();

        // calculate app performance and save result
        JSONObject appsJson = AppUtils.buildAppsJson(speedResult);

        if (appsJson != null && lastResultId != -1) {
            speedDatabase.updateAppPerformance(lastResultId, appsJson.toString());
            // Reloads the row so the result handed on carries the app performance JSON just
            // written.
            speedResult = speedDatabase.getLatest();
        }

        appAdapter.showPerformance();
        appAdapter.setRatedResult(speedResult);
        uploadMeteor.stop();

        // The connection name text is only updated when a results listener exists and a latest row
        // was found.
        if (resultsListener != null) {
            resultsListener.onSpeedtestFinished(speedResult);
            if (speedResult != null) {
                String connectionTitle = "";
                // Only TYPE_WIFI gets a label prefix; every other connection type shows the bare
                // display name.
                switch (speedResult.getConnectionType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        connectionTitle = getString(R.string.connection_wifi) + ": ";
                        break;
                }
                connectionNameText.setText(connectionTitle + speedResult.getDisplayName());
            }
        }
    }

    /**
     * The listener to state changes of the test cycle.
     * Different reactions to animate and show data on screen.
     *
     * @param report the current progress of the test
     * @param stage       the identificator of the test step
     */
    private void onTestStateChanged(final TestReport report, SpeedTestManager.TestStatus stage) {
        // Stored before the switch so the poll loop, the ping animator and the update methods read
        // this report and stage.
        this.testReport = report;
        this.testState = stage;
        switch (stage) {
            case NOT_STARTED:
                Logger.debug(TAG, "[speed] NOT_STARTED");
                break;
            case PRE_TEST_RUNNING:
                Logger.debug(TAG, "[speed] PRE_TEST_RUNNING");
                break;
            case PING_RUNNING:
                Logger.debug(TAG, "[speed] PING_RUNNING");
                // A flagged ping goes straight to the results view, with no download or upload
                // phase.
                if (stage.isFlagged()) {
                    Logger.logBlock(TAG, "Error in ping");

                    fadeView(pingMeteor, 0);
                    // a failed ping ends the run without JUST_COMPLETED: show what there is
                    showResults();
                }
                break;
            case DL_PREPARING:
                Logger.debug(TAG, "[speed] DL_PREPARING");
                // The best server's median latency becomes the final ping reading as download
                // preparation begins.
                updatePingProgress(report.getBestServerMedian());

                if (stage.isFlagged()) {
                    fadeView(downloadMeteor, 0);
                }

                // A flagged preparation doesn't enter the download phase, so the card stays in its
                // ping layout.
                if (!stage.isFlagged()) {
                    startDownloadPhase();
                }

                break;
            case DL_STARTED:
                Logger.debug(TAG, "[speed] DL_STARTED");

                updatePingProgress(report.getBestServerMedian());
                break;

            case DL_RUNNING:
                Logger.debug(TAG, "[speed] DL_RUNNING");
                if (stage.isFlagged()) {
                    fadeView(downloadMeteor, 0);
                }
                break;

            case UL_PREPARING:
                Logger.debug(TAG, "[speed] UL_PREPARING");
                // Takes the final download reading before upload; a flagged preparation also shows
                // a toast and fades the upload meteor.
                updateDownloadProgress();

                if (stage.isFlagged()) {
                    Toast.makeText(getContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    fadeView(uploadMeteor, 0);
                }

                break;
            case UL_STARTED:
                Logger.debug(TAG, "[speed] UL_STARTED");
                if (stage.isFlagged()) {
                    fadeView(uploadMeteor, 0);
                } else {
                    // Upload animations start only for an unflagged UL_STARTED.
                    startUploadPhase();
                }
                break;

            case UL_RUNNING:
                Logger.debug(TAG, "[speed] UL_RUNNING");
                break;
            case JUST_COMPLETED:
                Logger.debug(TAG, "[speed] JUST_COMPLETED");
                // Final upload reading, then the results view.
                updateUploadProgress();
                showResults();
                break;
            case ALREADY_COMPLETED:
                Logger.debug(TAG, "[speed] ALREADY_COMPLETED");
                break;
        }
    }

    /**
     * Fades over 100 ms with no start delay.
     */
    private void fadeView(View v, float alpha) {
        fadeViewDuration(v, alpha, 100);
    }

    private void fadeViewDuration(View v, float alpha, int duration) {
        fadeViewDelayed(v, alpha, duration, 0);
    }

    /**
     * The start delay is always set, because a view's animate() returns one shared
     * ViewPropertyAnimator whose delay and duration persist from earlier calls on that view.
     */
    private void fadeViewDelayed(View v, float alpha, int duration, int delay) {
        v.animate()
                .alpha(alpha)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
    }

    /**
     * Removing a pending run first keeps at most one sweep queued; it starts 50 ms later.
     */
    private void scheduleProgressAnimation() {
        if (isFragmentDetached()) return;
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 50);
    }

    /**
     * Writes the current trimmed download speed into the circle and recolours the circle, label,
     * meteor and bar by its rating; negative speeds count as 0, and any exception is logged so the
     * poll loop keeps going.
     */
    private void updateDownloadProgress() {
        if (isFragmentDetached()) return;

        // The report flag is set on the first call per report, so the trimmed speed is logged only
        // once.
        if (!testReport.isUploadDone()) {
            testReport.setUploadDone();
            Logger.debug(TAG, "speed: " + testReport.getDownloadSpeedTrimmed());
        }
        try {
            long speed = testReport.getDownloadSpeedTrimmed();
            Logger.debug(TAG, "[speed] download: " + speed);
            if (speed < 0) speed = 0;

            // The circle is scaled against the awesome download maximum from setupMeterMaxValues.
            AppUtils.setCircleValue(Application.getAppContext(), downloadCircle,
                    awesomeDownloadMax, speed, true);
            performance =
                    performanceRater.rateValue(speed, PerformanceThreshold.Metric.DOWNLOAD);
            currentColor = SpeedColors.INSTANCE.getColor(performance);

            downloadCircle.animateColor(currentColor, 100);
            downloadLabel.setPerformance(
                    performanceRater.rateValue(speed, PerformanceThreshold.Metric.DOWNLOAD));

            downloadMeteor.animateColorChange(currentColor);

            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateToColor(currentColor);
        } catch (Exception e) {
            Logger.logExceptionWithTag(TAG, e);
        }
    }

    /**
     * Same as the download update but reads getSpeed() and rates against the upload metric and
     * maximum; only resource and null pointer exceptions are caught and logged.
     */
    private void updateUploadProgress() {
        if (isFragmentDetached()) return;

        // Marks the report stale on the first call for this report.
        if (!testReport.isStale()) {
            testReport.markStale();
        }

        try {
            long speed = testReport.getSpeed();

            Logger.debug(TAG, "[speed] upload: " + speed);

            if (speed < 0) speed = 0;
            AppUtils.setCircleValue(Application.getAppContext(), uploadCircle, awesomeUploadMax,
                    speed, true);
            performance =
                    performanceRater.rateValue(speed, PerformanceThreshold.Metric.UPLOAD);
            currentColor = SpeedColors.INSTANCE.getColor(performance);
            uploadCircle.animateColor(currentColor, 100);
            uploadLabel.setPerformance(
                    performanceRater.rateValue(speed, PerformanceThreshold.Metric.UPLOAD));

            uploadMeteor.animateColorChange(currentColor);
            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateToColor(currentColor);
        } catch (Resources.NotFoundException e) {
            Logger.logExceptionWithTag(TAG, e);
        } catch (NullPointerException e) {
            Logger.logExceptionWithTag(TAG, e);
        }
    }

    /**
     * The control method for animations and display updates during Ping phase.
     *
     * @param ping the value of the ping
     */
    private void updatePingProgress(int ping) {
        // Shows a latency value on the ping circle and recolours circle, label, meteor and bar by
        // its rating, with 30 ms colour changes so rapid animator steps keep up.
        if (isFragmentDetached()) return;
        try {
            pingCircle.animateValue(ping);
            pingCircle.setColorChangeAnimationTime(30);
            performance =
                    performanceRater.rateValue(ping, PerformanceThreshold.Metric.LATENCY);
            currentColor = SpeedColors.INSTANCE.getColor(performance);
            pingCircle.animateColor(currentColor);
            pingLabel.setPerformance(
                    performanceRater.rateValue(ping, PerformanceThreshold.Metric.LATENCY));

            pingMeteor.setColorAnimationTime(30);
            pingMeteor.animateColorChange(currentColor);
            progressBar.setColorChangeAnimationDuration(30);
            // During ping the bar is indeterminate, so its indeterminate drawable is tinted
            // directly.
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

        } catch (Resources.NotFoundException e) {
            Logger.logExceptionWithTag(TAG, e);
        } catch (NullPointerException e) {
            Logger.logExceptionWithTag(TAG, e);
        }
    }

    /**
     * Ends the run on screen: stops the poll loop, the sweep and every meteor, moves the circles
     * into the results header and restores navigation.
     */
    private void showResults() {
        setActionBarTitle(getString(R.string.speed_test_results));
        fadeView(uploadMeteor, 0);
        progressBar.setAlpha(0);
        startTestAgainButton.setEnabled(true);

        handler.removeCallbacks(pollRunnable);
        // end() rather than cancel() so the bar finishes its sweep before being hidden.
        if (progressAnimator != null && progressAnimator.isRunning()) progressAnimator.end();
        pingMeteor.stop();
        downloadMeteor.stop();
        uploadMeteor.stop();

        animateResultHeaderIn();

        setNavigationEnabled(true);
        MonsterManager mm = MonsterManager.getInstance();
        if (mm != null) {
            mm.hideMonster();
        }
        // Clears the keep-screen-on flag set in startTest.
        setKeepScreenOn(false);
    }

    /**
     * Plays when a test is started again from the results view: circles, list and refresh row
     * shift right by the card width with staggered delays, and the header row fades out while the
     * list dims to 0.2; resetViews later moves them back.
     */
    private void animateTransitionToTest() {
        CircleAnimator ca = new CircleAnimator(getContext());
        AccelerateDecelerateInterpolator accDec = new AccelerateDecelerateInterpolator();
        DecelerateInterpolator dec = new DecelerateInterpolator();
        int offset = cardWidth;

        // Ping moves first (20 ms delay), then upload (120 ms), then download (220 ms).
        ca.animate(pingCircle, offset, pingCircle.getY(), 20, 100, null, accDec);
        ca.animate(uploadCircle, uploadCircle.getX() + offset,
                uploadCircle.getY(), 120, 200, null, accDec);
        ca.animate(downloadCircle, offset - 10, downloadCircle.getY(), 220, 300, null, dec);

        ca.animate(appRecyclerView, offset + appRecyclerView.getX(), appRecyclerView.getY(), 20, 500, null, accDec);
        ca.animate(refreshLayout, offset + refreshLayout.getX(), refreshLayout.getY(), 20, 500, null, accDec);
        ca.animate(headerText, 150, headerText.getY(), 20, 360, null, dec);
        ca.animate(addMoreButton, cardWidth - addMoreButton.getWidth() / 2,
                addMoreButton.getY(), 20, 360, null, dec);
        ca.animate(connectionNameText, 150, connectionNameText.getY(), 20, 360, null, dec);
        ca.animate(startTestAgainButton, cardWidth - startTestAgainButton.getWidth() / 2,
                startTestAgainButton.getY(), 20, 360, null, dec);

        fadeViewDelayed(headerText, 0, 360, 20);
        fadeViewDelayed(addMoreButton, 0, 360, 20);
        fadeViewDelayed(headerLayout, 0, 360, 20);
        fadeViewDelayed(connectionNameText, 0, 360, 20);
        fadeViewDelayed(startTestAgainButton, 0, 360, 20);
        fadeViewDelayed(appRecyclerView, .2f, 500, 20);
    }


    /**
     * Starts or restarts the test.
     */
    public void startTest() {

        // The data usage dialog replaces this test start only when it hasn't been offered in this
        // instance, isn't marked as shown, at least five results were stored in the past hour and
        // the device is connected; the next tap then runs the test.
        if (!dataUsageDialogShown
                && !Preferences.getInstance().hasShown("pref_monster_dialog_data_usage")
                && SpeedDatabase.getInstance().getRecordsSince(TimeUtils.TimeSpan.HOUR).size() >= 5
                && AppUtils.isNetworkConnected(getContext())) {
            dataUsageDialogShown = true;
            showDataUsageDialog();
        } else {

            if (hasNetworkPermissions()) {
                final MonsterManager mm = MonsterManager.getInstance();
                if (mm != null) {
                    // The monster appears 400 ms after the tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mm.showMonster();
                        }
                    }, 400);
                }

                // Navigation stays locked and the screen on until showResults or
                // closeSpeedTestCard release them.
                setNavigationEnabled(false);

                setKeepScreenOn(true);

                startTestAgainButton.setEnabled(false);

                // the card's close button ends the test and brings the intro back
                closeCardLayout.setAlpha(1);
                closeCardLayout.setEnabled(true);

                // First test after the intro slides the card up over 800 ms; a repeat test instead
                // animates the old results away.
                if (isIntroVisible) {
                    isIntroVisible = false;
                    startTestButton.setVisibility(View.GONE);

                    introPingCircle.setAlpha(0);
                    introDownloadCircle.setAlpha(0);
                    introUploadCircle.setAlpha(0);

                    speedTestCard.setVisibility(View.VISIBLE);
                    speedTestCard
                            .animate()
                            .translationY(0)
                            .setDuration(800)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            }).start();
                } else {
                    animateTransitionToTest();
                }

                // After 800 ms, matching the card slide, the measurement starts, the limits are
                // loaded, the views reset and the ping animations begin, in that order.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSpeedTest();
                        setupMeterMaxValues();
                        resetViews();
                        startPingPhase();
                    }
                }, 800);
            } else {
                showNoPermissionsDialog();
            }
        }
    }

    /**
     * Keeps the circle's x and moves its y to the results header's height over 600 ms.
     */
    private void animateCircleToHeader(Circle circle, int startDelay) {
        CircleAnimator ca = new CircleAnimator(getContext());
        ca.animate(circle, circle.getX(), resultHeaderLayout.getHeight(), startDelay, 600);
    }

    /**
     * Hides the bar, lifts the circles with 0, 200 and 400 ms delays, fades in both headers after
     * 300 ms and slides the list in from the right after 700 ms.
     */
    private void animateResultHeaderIn() {
        progressBar.setVisibility(View.GONE);
        animateCircleToHeader(pingCircle, 0);
        animateCircleToHeader(uploadCircle, 200);
        animateCircleToHeader(downloadCircle, 400);

        resultHeaderLayout
                .animate()
                .alpha(1)
                .setDuration(600)
                .setStartDelay(300)
                .start();

        // The header row returns from its off-screen position before fading in.
        headerLayout.setX(0);
        headerLayout
                .animate()
                .alpha(1)
                .setDuration(600)
                .setStartDelay(300)
                .start();

        appRecyclerView
                .animate()
                .alpha(1)
                .setInterpolator(new DecelerateInterpolator())
                .translationX(0)
                .setDuration(750)
                .setStartDelay(700)
                .start();

        fadeViewDuration(pingLabel, 0, 50);
        fadeViewDuration(downloadLabel, 0, 50);
        fadeViewDuration(uploadLabel, 0, 50);
    }

    /**
     * Centres the circle on the card, clears it and paints it the accent colour, and resets its
     * label to POOR. The y stacks circle and label above the bottom gap: card 1200, circle 200,
     * label 50, margin 16 gives 1200 - 200 - 50 - 24 = 926.
     */
    private void resetCircle(Circle circle, CircularTextView label) {
        circle.setValue(0);
        circle.setAlpha(0);
        circle.setX((cardWidth) / 2 - circle.getWidth() / 2);
        circle.setY(cardHeight - circle.getHeight() - label.getHeight() - marginBottom * 1.5f);
        circle.setColor(accentColor);

        label.setAlpha(0);
        label.setX((cardWidth) / 2 - label.getWidth() / 2);
        label.setPerformance(Rating.POOR);
    }

    /**
     * Hides the meteor, paints it the accent colour and restarts it by stopping then starting.
     */
    private void resetMeteor(Meteor meteor) {
        meteor.setAlpha(0);
        meteor.setColor(accentColor);
        meteor.setGradientColor(accentColor);
        meteor.setValue(1);
        meteor.stop();
        meteor.start();
    }

    /**
     * Puts every test and results view back in its pre-test place: circles centred and hidden,
     * meteors in their start positions, bar at 0, result header, header row and list hidden, with
     * the header row and list pushed right by the card width.
     */
    private void resetViews() {

        if (isFragmentDetached()) return;

        setActionBarTitle(getString(R.string.app_name));

        resetCircle(pingCircle, pingLabel);
        resetCircle(downloadCircle, downloadLabel);
        resetCircle(uploadCircle, uploadLabel);

        resetMeteor(pingMeteor);
        // The ping meteor starts at the right edge, a third of the way down; startPingPhase
        // animates it from there.
        pingMeteor.setX(cardWidth);
        pingMeteor.setY(cardHeight / 3);

        resetMeteor(downloadMeteor);
        // The download meteor starts above the card.
        downloadMeteor.setY(-300);

        resetMeteor(uploadMeteor);
        // The upload meteor starts flush with the bottom of the card.
        uploadMeteor.setY(cardHeight - uploadMeteor.getHeight());

        progressBar.setProgress(0);
        progressBar.setAlpha(0);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setColor(accentColor);

        resultHeaderLayout.setAlpha(0);

        connectionNameText.setX(AppUtils.dipToPixels(getContext(), 20));
        connectionNameText.setAlpha(1);

        startTestAgainButton.setTranslationX(-buttonRightMargin);
        startTestAgainButton.setAlpha(1);
        startTestAgainButton.setEnabled(false);

        headerLayout.setAlpha(0);
        headerLayout.setX(cardWidth);

        appRecyclerView.setAlpha(0);
        appRecyclerView.setX(cardWidth);

        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setTranslationX(0);

        topShadowView.setAlpha(1);

        headerText.setX(AppUtils.dipToPixels(getContext(), 20));
        headerText.setAlpha(1);

        addMoreButton.setTranslationX(-buttonRightMargin);
        addMoreButton.setAlpha(1);
    }

    /**
     * Steps an integer from 1 to 30 over 2800 ms, about one step per 97 ms. On the first distinct
     * step, and again at 30, it sets the report's download-done flag, reads the best server
     * median, uses it as the jitter base and shows it; the steps in between show jittered values
     * around that base.
     */
    private void startTestProgressAnimation() {
        if (isFragmentDetached()) return;
        valueAnimator = ValueAnimator.ofInt(1, 30);
        final AppUtils.RandomJitter jitter = new AppUtils.RandomJitter(0.1f, 0.1f);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int animatedValue = -1;
            int serverValue = -1;
            long jitterValue = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedValue = (int) animation.getAnimatedValue();
                if (animatedValue != lastAnimatedValue) {
                    lastAnimatedValue = animatedValue;
                    if (testReport != null) {
                        // While the flag is already set and the value is not yet 30, a jittered
                        // reading is shown.
                        if (testReport.isDownloadDone() && animatedValue != 30) {
                            jitterValue = jitter.next();
                            updatePingProgress((int) jitterValue);
                        } else {
                            testReport.setDownloadDone();
                            serverValue = testReport.getBestServerMedian();
                            jitter.setBase(serverValue);
                            updatePingProgress(serverValue);
                        }
                    }
                }
            }
        });
        valueAnimator.setDuration(2800);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    /**
     * Picks a dialog from what is on screen: the start dialog while the start button is visible,
     * the app dialog while the list is fully opaque, otherwise only a primary button on the shared
     * dialog.
     */
    public void onMonsterClick() {
        if (startTestButton.getVisibility() == View.VISIBLE) {
            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show test start dialog", -1);
            showStartTestDialog(true);
        } else if (appRecyclerView != null && appRecyclerView.getAlpha() == 1f) {
            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show apps dialog", -1);
            showAppPerformanceDialog();
        } else {
            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster", "Show general info dialog", -1);
            MonsterDialog.getInstance().setPrimaryButton(getString(R.string.got_it),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MonsterDialog.getInstance().dismiss();
                        }
                    });
        }

    }

    /**
     * Builds the start dialog once the monster manager is ready. From a monster click (true) it
     * has only the got-it button; from a tip (false) it also offers skip, which marks the hint
     * shown and turns tips off.
     */
    private void showStartTestDialog(final boolean turnOffHintOnClose) {
        if (isFragmentDetached()) return;
        MonsterManager mm = MonsterManager.getInstance();

        mm.setOnReadyListener(new OnReadyListener() {
            @Override
            public void onReady() {
                dialog = MonsterDialog.getInstance();
                dialog.setPrimaryButton(getString(R.string.got_it),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Preferences.getInstance()
                                        .markShown("pref_monster_dialog_run_speedtest");
                            }
                        });
                if (!turnOffHintOnClose) {
                    dialog.setSecondaryButton(getString(R.string.skip),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Preferences.getInstance()
                                            .markShown("pref_monster_dialog_run_speedtest");
                                    Preferences.getInstance().setMonsterTipsEnabled(false);
                                    AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                            "Monster auto tips turned off", "Start test dialog", -1);
                                    dialog.dismiss();
                                }
                            });
                }
                // The dialog is anchored to the start button.
                dialog.showForAnchor(startTestButton);
            }
        });
    }

    /**
     * Either button marks the data usage hint as shown only when the checkbox is ticked; the
     * second button also opens the system data usage settings.
     */
    private void showDataUsageDialog() {
        dialog = MonsterDialog.getInstance();
        final View customView = new DialogView().getView();
        final CheckBox dontShowAgain = (CheckBox) customView.findViewById(R.id.cbDontShowAgain);
        dialog.setPrimaryButton(getResources().getString(R.string.got_it), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.INSTANCE.sendEvent(TAG, "Monster dialog data usage", "Got it", -1);
                if (dontShowAgain.isChecked()) {
                    Preferences.getInstance().markShown("pref_monster_dialog_data_usage");
                }
                dialog.dismiss();
            }
        });

        dialog.setSecondaryButton("Check my usage", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.INSTANCE.sendEvent(TAG, "Monster dialog data usage", "Check usage", -1);
                if (dontShowAgain.isChecked()) {
                    Preferences.getInstance().markShown("pref_monster_dialog_data_usage");
                }
                dialog.dismiss();
                AppUtils.openDataUsageSettings(getContext());
            }
        });

        String title = "Data usage";
        String text = "You're on cellular connection. Running a speed test will take some data."
                + " On average, running test on 4G takes 40MB.\n";

        dialog.showMessageWithView(title, text, customView);
    }

    /**
     * Builds the app dialog when the monster manager is ready and checks again that the list is
     * still fully opaque; the got-it button marks the hint shown and turns tips off.
     */
    private void showAppPerformanceDialog() {
        if (isFragmentDetached()) return;
        MonsterManager mm = MonsterManager.getInstance();

        mm.setOnReadyListener(new OnReadyListener() {
            @Override
            public void onReady() {
                dialog = MonsterDialog.getInstance();
                dialog.setPrimaryButton(getString(R.string.got_it),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Preferences.getInstance().markShown("pref_monster_dialog_apps");
                                if (Preferences.getInstance().isMonsterTipsEnabled()) {
                                    Preferences.getInstance().setMonsterTipsEnabled(false);
                                }
                            }
                        });
                if (appRecyclerView != null && appRecyclerView.getAlpha() == 1f) {
                    pointMonsterView.setTag(new DialogContent(
                            getString(R.string.monster_dialog_app_performance_title),
                            getString(R.string.monster_dialog_app_performance_message)));

                    dialog.showAnchorView(pointMonsterView, new AppPerformanceDialogView().getView());
                }
            }
        });
    }

    /**
     * The host must be an AppCompatActivity; a missing support action bar leaves the title
     * unchanged.
     */
    private void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    /**
     * Uses the window flag, so the screen stays on only while this activity's window is visible.
     */
    private void setKeepScreenOn(boolean enable) {
        if (enable) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Enables or disables swiping in the MainActivity.
     *
     * @param enabled true to enable, false to disable
     */
    private void setSwipeEnabled(boolean enabled) {
        // Hosts other than MainActivity are ignored.
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof MainActivity)) {
            ((MainActivity) activity).setSwipeEnabled(enabled);
        }
    }

    /**
     * Enables or disables the navigation controls of the MainActivity.
     *
     * @param enabled true to enable, false to disable
     */
    private void setNavigationEnabled(boolean enabled) {
        // Tabs and drawer are toggled together; swipe and the drawer itself follow only when their
        // preferences allow them.
        setTabsEnabled(enabled);
        setDrawerEnabled(enabled);
    }

    private void setTabsEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof MainActivity)) {
            ((MainActivity) activity).setTabsEnabled(enabled);
            // Swipe is toggled only when the preference allows it, so a disallowed swipe stays
            // off.
            if (Preferences.getInstance().isSwipeAllowed()) {
                ((MainActivity) activity).setSwipeEnabled(enabled);
            }
        }
    }

    private void setDrawerEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof MainActivity)) {
            ((MainActivity) activity).setDrawerIndicatorEnabled(enabled);
            // The drawer itself is toggled only when the drawer preference is on; the indicator
            // always follows.
            if (Preferences.getInstance().isDrawerEnabled()) {
                ((MainActivity) activity).setDrawerEnabled(enabled);
            }
        }
    }

    /**
     * While the start button shows, offers the start hint until it is marked shown, as a dialog
     * when tips are on or a monster bounce otherwise; the app list hint works the same way while
     * the list is opaque.
     */
    public void showTipIfNeeded() {
        if (startTestButton.getVisibility() == View.VISIBLE) {
            if (!Preferences.getInstance().hasShown("pref_monster_dialog_run_speedtest")) {
                if (Preferences.getInstance().isMonsterTipsEnabled()) {
                    showStartTestDialog(false);
                } else {
                    MonsterManager.getInstance().bounce();
                }
            }
        } else if (appRecyclerView != null && appRecyclerView.getAlpha() == 1f) {
            if (!Preferences.getInstance().hasShown("pref_monster_dialog_apps")) {
                if (Preferences.getInstance().isMonsterTipsEnabled()) {
                    showAppPerformanceDialog();
                } else {
                    MonsterManager.getInstance().bounce();
                }
            }
        } else {
            MonsterDialog.getInstance().setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MonsterDialog.getInstance().dismiss();
                }
            });
        }

    }

    /**
     * True once the fragment is detached or no longer added; the methods that posted callbacks can
     * reach check it before touching context, resources or views.
     */
    private boolean isFragmentDetached() {
        return isDetached() || !isAdded();
    }


}
