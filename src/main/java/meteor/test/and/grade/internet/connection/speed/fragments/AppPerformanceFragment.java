/*
 * Shows how well one app is expected to perform for a speed test result: its name, its logo, an
 * overall rating label on a background tinted in the rating's colour, and a grid with one rated
 * cell per requirement group. newInstance keeps the result, the app and the list position in
 * fields, and puts only the position in the arguments. When the system recreates the fragment,
 * onCreate recovers the app from AppConfigLoader at that position, and onCreateView falls back to
 * the latest stored result. onCreateView builds the view and registers with the host, and onResume
 * calls reload, which rebuilds the grid and shows or hides the grading section according to the
 * preferences.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.listeners.FragmentAttachListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceCache;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

/**
 * Class controlling the fragment for an app's performance.
 */
public class AppPerformanceFragment extends Fragment {
    private static final String TAG = AppPerformanceFragment.class.getSimpleName();

    /**
     * Null until initialize sets it; onCreateView replaces a null value with the latest result
     * from the database.
     */
    private SpeedResult result = null;
    private AppConfig appSummary = null;
    /**
     * Index of the app in the list of loaded app results, and -1 until initialize runs; it locates
     * the app after recreation, names the transition views and is passed to the grading activity.
     */
    private int position = -1;

    private Button gradeButton = null;
    private LinearLayout experienceLayout = null;
    private View rootView = null;
    private FragmentAttachListener listener = null;

    public static AppPerformanceFragment newInstance(SpeedResult result, AppConfig app, int position){
        AppPerformanceFragment fragment = new AppPerformanceFragment();
        fragment.initialize(result, app, position);
        Bundle arguments = new Bundle();
        // Only the position survives recreation, because the result and the app are held in plain
        // fields that a system-created instance does not receive.
        arguments.putInt("position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system with the plain constructor: the app again from its position
        if (appSummary == null && getArguments() != null) {
            int position = getArguments().getInt("position");
            // Here result is still null, so onCreateView later loads the latest result from the
            // database.
            initialize(result, AppConfigLoader.getResults(getContext()).get(position).getConfig(), position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_app_performance, container, false);

        // Check if result is still not set
        if (result == null) {
            // Set latest result
            result = SpeedDatabase.getInstance().getLatest();
        }

        // Any NullPointerException while filling the views is logged and the partly filled view is
        // still returned, so the transition names and host registration below still run.
        try {
            experienceLayout = (LinearLayout) rootView.findViewById(R.id.layoutGradeExperience);
            gradeButton = (Button) rootView.findViewById(R.id.btGradeExperience);

            ((TextView) rootView.findViewById(R.id.tvName)).setText(appSummary.getAppName());

            // Set overall performance
            Rating rating = appSummary.getRating(result);
            TextView tvPerformance = (TextView) rootView.findViewById(R.id.tvExpected_performance_value);

            // Set the text matching the rating
            switch (rating.getValue()) {
                case 0:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_awesome));
                    break;
                case 1:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_very_good));
                    break;
                case 2:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_good));
                    break;
                case 3:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_poor));
                    break;
                default:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_poor));
                    break;
            }

            setAppLogo(rootView);
            applyPerformanceColor(rootView, rating);
            populateActivities(rootView);
        } catch (NullPointerException exc) {
            Logger.logExceptionWithMessage(TAG, "NPE in onCreateView", exc);
        }

        // Only acts on API 21 and above.
        setTransitionNames(rootView);

        // Register this fragment with the hosting activity
        listener = (FragmentAttachListener) getContext();
        listener.onFragmentAttached(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the fragment refreshes both the grid and the
        // grading section's visibility.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Method which applies the rating's colour to the performance overview background.
     *
     * @param view The fragment's root view.
     */
    private void applyPerformanceColor(View view, Rating rating) {
        GradientDrawable background = (GradientDrawable) view.findViewById(R.id.vPerformance_overview_bg).getBackground();
        int ratingColor = SpeedColors.INSTANCE.getColor(rating);

        // SRC_ATOP colours only the pixels the drawable already draws, so the background keeps its
        // shape and takes the rating's colour.
        background.setColorFilter(ratingColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void setAppLogo(View view){
        // The icon resource comes from the app's config, which needs a context to resolve it.
        int logoResource = appSummary.getIconResId(getContext());

        ((ImageView) view.findViewById(R.id.ivAppLogo)).setImageResource(logoResource);
    }

    /**
     * Method which fills the grid with one view per requirement group to show the performance per app activity.
     *
     * @param view The fragment's root view.
     */
    private void populateActivities(View view) {
        // rootView is null before onCreateView, so a reload before then does nothing.
        if (view != null) {
            final Map<AppConfig.RequirementGroup, Rating> ratingsByGroup = appSummary.getRatingsByGroup(result);

            final GridLayout grid = (GridLayout) view.findViewById(R.id.glActivity_performance);
            grid.removeAllViews();
            grid.destroyDrawingCache();

            // A single group fills one column and more groups use two; rows are half the group
            // count rounded up, e.g. 5 groups give 2 columns and 3 rows, and 1 group gives 1
            // column and 1 row.
            final int columns = (ratingsByGroup.keySet().size() > 1) ? 2 : 1;
            grid.setColumnCount(columns);

            final int rows = (ratingsByGroup.keySet().size()+1)/2;
            grid.setRowCount(rows);

            // Set layout parameters once the grid has been laid out
            grid.post(new Runnable() {
                @Override
                public void run() {
                    grid.removeAllViews(); // an earlier fill may still have been waiting for the layout
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    for (AppConfig.RequirementGroup group : ratingsByGroup.keySet()) {
                        LinearLayout groupView = (LinearLayout) inflater.inflate(R.layout.app_performance_single_activity, null);

                        CircularTextView circularTextView = (CircularTextView) groupView.findViewById(R.id.ctvPerformance);
                        circularTextView.setPerformance(ratingsByGroup.get(group));
                        circularTextView.setStyle(true);

                        // Get name from resource string
                        // If not found, use the original, given name
                        TextView textView = (TextView) groupView.findViewById(R.id.tvActivity_name);
                        // The group's key, lowercased, is looked up as a string resource name; an
                        // id below 1 counts as not found, and the raw key is shown instead.
                        int resourceID = ResourceCache.getResourceId(group.getKey().toLowerCase(), String.class, getContext());
                        if (resourceID < 1) textView.setText(group.getKey());
                        else textView.setText(resourceID);

                        // Adding the view first gives it GridLayout.LayoutParams, which the cast
                        // below relies on.
                        grid.addView(groupView);

                        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) groupView.getLayoutParams();

                        // Each cell gets an equal share of the grid, e.g. a 600 by 450 pixel grid
                        // with 2 columns and 3 rows gives 300 by 150 pixel cells; with no groups
                        // the loop does not run.
                        layoutParams.width = grid.getWidth()/columns;
                        layoutParams.height = grid.getHeight()/rows;

                        groupView.setLayoutParams(layoutParams);
                        groupView.invalidate();
                    }
                }
            });

            // Add an on-click listener to start the grading activity
            gradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open activity which allows the user to grade the application
                    Intent gradeExperience = new Intent(getContext(), GradeAppExperienceActivity.class);
                    // The grading activity receives this fragment's list position under
                    // "extra_item_nr".
                    gradeExperience.putExtra("extra_item_nr", position);
                    AppPerformanceFragment.this.startActivity(gradeExperience);
                }
            });
        }
    }

    public Button getGradeButton() {
        return gradeButton;
    }

    /**
     * Reload the fragment to update the UI.
     */
    public void reload(){
        // Visibility follows the preference that enables the grading experience.
        setLayoutVisible(Preferences.getInstance().isMeteoricExperienceEnabled());

        populateActivities(rootView);
    }

    /**
     * Method to set the layout's visibility and show the 'Rate app' button.
     * @param visible The boolean indicating whether the layout showing the 'Rate app' button must be visible or not.
     */
    public void setLayoutVisible(boolean visible) {
        // Does nothing until onCreateView has found the layout.
        if (experienceLayout != null) {
            experienceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Must run before onCreateView, which reads appSummary; both newInstance and onCreate call it.
     */
    public void initialize(SpeedResult result, AppConfig appSummary, int position){
        this.result = result;
        this.appSummary = appSummary;
        this.position = position;
    }

    public void setTransitionNames(View view){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // The names include the position, e.g. "Icon_3" and "Name_3" for position 3, so each
            // app's views get distinct transition names.
            ImageView iconView = (ImageView) view.findViewById(R.id.ivAppLogo);
            iconView.setTransitionName("Icon_" + position);

            TextView nameView = (TextView)view.findViewById(R.id.tvName);
            nameView.setTransitionName("Name_" + position);
        }
    }
}
