/*
 * Lets the user turn background data collection on or off and choose its level (LOW, NORMAL or
 * HIGH) on a TimeSlider. Preferences holds the enabled flag and the level. Each change goes both
 * to Preferences and to DataCollectionManager, and refreshContributionViews redraws the
 * explanation texts and icons from the stored level. Turning the switch off stops collection at
 * once. Turning it on is delayed by 300 ms through a Runnable posted on the Handler, and onPause
 * removes that Runnable if it is still waiting.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatia.datacollection.DataCollectionManager;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.listeners.TimeSliderListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class SettingsDataCollectionActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private TextView contributionLevelView = null;
    private TextView contributionExplanationView = null;
    private TextView frequencyView = null;
    private TextView backgroundTestView = null;
    private ImageView dataCollectionIcon = null;
    private ImageView backgroundTestIcon = null;
    private LinearLayout dataCollectionLayout = null;
    private TimeSlider slider = null;
    private Switch dataCollectionSwitch = null;
    /**
     * Created with the activity on the main thread, so posted Runnables run on that thread's
     * Looper and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * A single shared instance, so that removeCallbacks in onPause can find the same Runnable that
     * the switch posted.
     */
    private Runnable delayedEnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_data_collection);

        toolbar = (Toolbar) findViewById(R.id.toolbarDataCollectionSettingsActivity);
        toolbar.setTitle(getString(R.string.data_collection_programme));
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (final NullPointerException e) {
            Logger.logExceptionWithTag("SettingsDataCollectionActivity", e);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contributionLevelView = (TextView) findViewById(R.id.tvContributionLevel);
        contributionExplanationView = (TextView) findViewById(R.id.tvContributionExplanation);
        frequencyView = (TextView) findViewById(R.id.tvDataCollectionType);
        backgroundTestView = (TextView) findViewById(R.id.tvBackgroundTestState);
        dataCollectionIcon = (ImageView) findViewById(R.id.ivDataCollectionType);
        backgroundTestIcon = (ImageView) findViewById(R.id.ivBackgroundTestStatus);
        dataCollectionLayout = (LinearLayout) findViewById(R.id.layoutDataCollection);
        slider = (TimeSlider) findViewById(R.id.sliderDataCollection);

        // The slider accepts input only while collection is enabled; the switch and delayedEnable
        // change this later.
        slider.setEnabled(Preferences.getInstance().isDataCollectionEnabled());
        // The stored level is applied only after the first layout pass. The listener removes
        // itself first, so later layouts do not reset the slider to the stored value.
        slider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                slider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                slider.setValue(Preferences.getInstance().getCollectionLevel().getValue());
            }
        });
        // The order is: apply the level to DataCollectionManager, save it, then refresh.
        // refreshContributionViews reads Preferences, so it must run after the save.
        slider.setOnTimeSliderValueChange(new TimeSliderListener() {
            @Override
            public void onValueChanged(int value) {

                setCollectionFrequency(Preferences.CollectionLevel.fromValue(value));
                Preferences.getInstance().setCollectionLevel(Preferences.CollectionLevel.fromValue(value));
                refreshContributionViews();
            }
        });

        delayedEnable = new Runnable() {
            @Override
            public void run() {
                // Applies the saved level to DataCollectionManager before marking collection as
                // enabled.
                setCollectionFrequency(Preferences.getInstance().getCollectionLevel());
                Preferences.getInstance().setDataCollectionEnabled(true);

                if (!slider.isEnabled()) {
                    slider.setEnabled(true);
                }
            }
        };

        dataCollectionSwitch = (Switch) findViewById(R.id.swDataCollection);
        // The initial state is applied before the listener is attached, so this neither posts
        // delayedEnable nor calls stop.
        dataCollectionSwitch.setChecked(Preferences.getInstance().isDataCollectionEnabled());
        dataCollectionLayout.setVisibility(Preferences.getInstance().isDataCollectionEnabled() ? View.VISIBLE : View.GONE);

        dataCollectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on only schedules delayedEnable; Preferences and the slider stay
                // unchanged until it runs.
                if (isChecked) {
                    // Enable data collection and the slider after a short delay
                    handler.postDelayed(delayedEnable, 300);
                } else {
                    handler.removeCallbacks(delayedEnable);
                    DataCollectionManager.stop();
                    Preferences.getInstance().setDataCollectionEnabled(false);
                    slider.setEnabled(false);
                }

                // The event sends the saved level even when switching on is still waiting to run.
                AnalyticsTracker.INSTANCE.sendEvent("SettingsDataCollectionActivity", "Data Collection", isChecked ? "Enable" : "Disable", Preferences.getInstance().getCollectionLevel().getValue());
                // Visibility follows the switch at once and does not wait for the delay.
                dataCollectionLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Fills the texts and icons from the saved level before the user interacts with the
        // screen.
        refreshContributionViews();
    }

    /**
     * Reads the level from Preferences, not from the slider, so it shows only what has already
     * been saved. A level other than the three listed leaves the views as they were.
     */
    private void refreshContributionViews() {
        switch (Preferences.getInstance().getCollectionLevel()) {
            case LOW:
                contributionLevelView.setText(R.string.data_contribution_low);
                contributionExplanationView.setText(R.string.data_contribution_low_explanation);
                dataCollectionIcon.setImageResource(R.drawable.ic_unticked);
                frequencyView.setText(R.string.data_contribution_low_frequency);
                backgroundTestIcon.setImageResource(R.drawable.ic_unticked);
                backgroundTestView.setText(R.string.data_contribution_low_background_tests);
                break;
            case NORMAL:
                contributionLevelView.setText(R.string.data_contribution_normal);
                contributionExplanationView.setText(R.string.data_contribution_normal_explanation);
                dataCollectionIcon.setImageResource(R.drawable.ic_ticked);
                frequencyView.setText(R.string.data_contribution_normal_frequency);
                backgroundTestIcon.setImageResource(R.drawable.ic_ticked);
                backgroundTestView.setText(R.string.data_contribution_normal_background_tests);
                break;
            case HIGH:
                contributionLevelView.setText(R.string.data_contribution_high);
                contributionExplanationView.setText(R.string.data_contribution_high_explanation);
                dataCollectionIcon.setImageResource(R.drawable.ic_ticked_yellow);
                frequencyView.setText(R.string.data_contribution_high_frequency);
                backgroundTestIcon.setImageResource(R.drawable.ic_ticked);
                backgroundTestView.setText(R.string.data_contribution_high_background_tests);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An enable that has not run yet is dropped, so leaving within 300 ms of switching on
        // leaves Preferences and DataCollectionManager unchanged.
        if (handler != null && delayedEnable != null) {
            handler.removeCallbacks(delayedEnable);
        }
    }

    /**
     * Logs the level's name and value to analytics, then chooses the matching
     * DataCollectionManager frequency. The default branch covers any other level with the normal
     * frequency.
     */
    private void setCollectionFrequency(Preferences.CollectionLevel collectionLevel) {
        AnalyticsTracker.INSTANCE.sendEvent("SettingsDataCollectionActivity", "Data Collection Frequency Changed", collectionLevel.name(), collectionLevel.getValue());
        switch (collectionLevel) {
            case LOW:
                DataCollectionManager.setLowFrequency();
                break;
            case NORMAL:
                DataCollectionManager.setNormalFrequency();
                break;
            case HIGH:
                DataCollectionManager.setHighFrequency();
                break;
            default:
                // Normal
                DataCollectionManager.setNormalFrequency();
        }
    }
}
