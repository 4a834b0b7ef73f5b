/*
 * Collects a user's rating of how an app performed and sends it as a report. The host creates it
 * through newInstance, which stores the AppConfig that supplies the app name, icon, package and
 * activity groups. onCreateView fills in the header text, the logo, four mutually exclusive rating
 * toggles and two spinners. Every toggle or spinner change re-runs updateSendButton, so sending is
 * possible only once an activity, a time and a rating are all chosen. Pressing send builds and
 * submits the report from the current selections, then cross-fades the form into a thanks panel.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raltatia.datacollection.measurements.device.ReportProblemMeasurement;
import com.raltatia.datacollection.measurements.MeasurementRecorder;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceCache;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

public class ExperienceFragment extends Fragment {

    private static final String TAG = ExperienceFragment.class.getSimpleName();

    /**
     * Set from the second argument of newInstance through init, and -1 until then.
     */
    private int index = -1;
    /**
     * Must be set through newInstance before the view is created, because onCreateView, setupLogo,
     * setupSpinners and submitReport all read it.
     */
    private AppConfig appConfig = null;
    private ToggleButton toggleAwesome, toggleVeryGood, toggleOk, togglePoor;
    private LinearLayout thanksLayout, iconSection;
    private ScrollView experienceScroll;
    private Button sendButton;
    private EditText commentInput;
    private Spinner activitySpinner, timeAgoSpinner;
    /**
     * Maps each label shown in the activity spinner to the group key sent in the report, and the
     * prompt label to "SELECT_ACTIVITY"; setupSpinners fills it.
     */
    private Map<String, String> activityIds = new HashMap<String, String>();

    /**
     * Creating the fragment through this factory is what sets appConfig; it also keeps the
     * position in the arguments, so a fragment that the system recreates with the plain
     * constructor takes its config again from that position in onCreate.
     */
    public static ExperienceFragment newInstance(AppConfig appConfig, int index) {
        ExperienceFragment fragment = new ExperienceFragment();
        fragment.init(appConfig, index);
        Bundle arguments = new Bundle();
        arguments.putInt("index", index);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void init(AppConfig appConfig, int index) {
        this.appConfig = appConfig;
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appConfig == null && getArguments() != null) {
            int position = getArguments().getInt("index");
            init(AppConfigLoader.getResults(getContext()).get(position).getConfig(), position);
        }
    }

    /**
     * Order matters here: setupSpinners must run before updateSendButton, which reads both
     * spinners, and the fields found here are used by the toggle listeners that setupControls
     * installs. A NullPointerException anywhere in the try block is logged and the partly filled
     * view is still returned, so the remaining steps in the block are skipped.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_experience, container, false);
        try {
            // The header format string receives the app name as its argument and is formatted with
            // the US locale.
            String explanationText = String.format(Locale.US, getString(R.string.grade_experience_header), appConfig.getAppName());
            TextView tvExplanation = (TextView) rootView.findViewById(R.id.tvExplanation);
            tvExplanation.setText(explanationText);
            experienceScroll = (ScrollView) rootView.findViewById(R.id.layoutExperience);
            iconSection = (LinearLayout) rootView.findViewById(R.id.layoutIconSection);
            thanksLayout = (LinearLayout) rootView.findViewById(R.id.layoutThanks);
            commentInput = (EditText) rootView.findViewById(R.id.etCustomComment);
            setupControls(rootView);
            setupLogo(rootView);
            setupSpinners(rootView);
            updateSendButton();
        } catch (NullPointerException e) {
            Logger.logExceptionWithMessage(TAG, "NPE in onCreateView", e);
        }
        return rootView;
    }

    private void setupLogo(View rootView) {
        int iconId = appConfig.getIconResId(getContext());
        ImageView icon = (ImageView) rootView.findViewById(R.id.ivAppLogo);
        icon.setImageResource(iconId);
    }

    /**
     * The four toggle listeners share one pattern. Checking a toggle tints its background with its
     * speed colour, unchecks the other three and paints iconSection the same colour. Unchecking a
     * toggle restores the white selector background and the card background colour. The other
     * toggles are unchecked before iconSection is coloured, because each unchecked toggle's
     * listener resets iconSection to the card colour and would otherwise overwrite the new colour.
     */
    private void setupControls(View rootView) {
        toggleAwesome = (ToggleButton) rootView.findViewById(R.id.tbAwesome);
        toggleVeryGood = (ToggleButton) rootView.findViewById(R.id.tbVeryGood);
        toggleOk = (ToggleButton) rootView.findViewById(R.id.tbOk);
        togglePoor = (ToggleButton) rootView.findViewById(R.id.tbPoor);
        sendButton = (Button) rootView.findViewById(R.id.btSend);

        toggleAwesome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // mutate() keeps this colour filter on this button's drawable instead of
                    // sharing it with other views that use the same drawable resource.
                    toggleAwesome.getBackground().mutate().setColorFilter(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_awesome), PorterDuff.Mode.SRC_ATOP);
                    // setChecked(false) fires a listener only on a toggle whose state actually
                    // changes, so at most one other toggle's listener runs here.
                    toggleVeryGood.setChecked(false);
                    toggleOk.setChecked(false);
                    togglePoor.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_awesome));
                } else {
                    // Replacing the background with the selector resource drops the mutated,
                    // tinted drawable.
                    toggleAwesome.setBackgroundColor(Color.TRANSPARENT);
                    toggleAwesome.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });
        toggleVeryGood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleVeryGood.getBackground().mutate().setColorFilter(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_very_good), PorterDuff.Mode.SRC_ATOP);
                    toggleAwesome.setChecked(false);
                    toggleOk.setChecked(false);
                    togglePoor.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_very_good));
                } else {
                    toggleVeryGood.setBackgroundColor(Color.TRANSPARENT);
                    toggleVeryGood.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });
        toggleOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleOk.getBackground().mutate().setColorFilter(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_ok), PorterDuff.Mode.SRC_ATOP);
                    toggleAwesome.setChecked(false);
                    toggleVeryGood.setChecked(false);
                    togglePoor.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_ok));
                } else {
                    toggleOk.setBackgroundColor(Color.TRANSPARENT);
                    toggleOk.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });
        togglePoor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    togglePoor.getBackground().mutate().setColorFilter(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_poor), PorterDuff.Mode.SRC_ATOP);
                    toggleAwesome.setChecked(false);
                    toggleVeryGood.setChecked(false);
                    toggleOk.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.speed_poor));
                } else {
                    togglePoor.setBackgroundColor(Color.TRANSPARENT);
                    togglePoor.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttribute(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });
        // Sending does not check the selections itself; it relies on updateSendButton keeping the
        // button disabled until they are complete.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
                showThanks();
            }
        });
        commentInput = (EditText) rootView.findViewById(R.id.etCustomComment);
    }

    /**
     * Reads the current selections in this order: package name, activity key, seconds ago and
     * rating tag, then the optional comment. They are passed to the builder calls in that order,
     * followed by the final reportBuilder.save() call, and the measurement is then handed to
     * MeasurementRecorder together with the MeasurementContext created here.
     */
    private void submitReport() {
        String packageName = appConfig.getPackageName();
        String activityName = activitySpinner.getSelectedItem().toString().trim();
        // Labels built by setupSpinners are always in the map and are replaced by their group key;
        // any other text would be sent as shown.
        if (activityIds.containsKey(activityName)) {
            activityName = activityIds.get(activityName);
        }
        // Each toggle's tag supplies the rating value, and the rating stays empty if no toggle is
        // checked.
        String opinion = "";
        if (toggleAwesome.isChecked()) {
            opinion = toggleAwesome.getTag().toString();
        } else if (toggleVeryGood.isChecked()) {
            opinion = toggleVeryGood.getTag().toString();
        } else if (toggleOk.isChecked()) {
            opinion = toggleOk.getTag().toString();
        } else if (togglePoor.isChecked()) {
            opinion = togglePoor.getTag().toString();
        }
        // maps the "time ago" spinner position to seconds
        int secondsAgo = 0;
        // ArrayAdapter item ids equal positions, so position 2 yields 600 seconds, while positions
        // above 4 leave secondsAgo at 0.
        long itemId = timeAgoSpinner.getSelectedItemId();
        switch ((int) itemId) {
            case 0:
                secondsAgo = 60;
                break;
            case 1:
                secondsAgo = 300;
                break;
            case 2:
                secondsAgo = 600;
                break;
            case 3:
                secondsAgo = 900;
                break;
            case 4:
                secondsAgo = 1200;
                break;
            default:

        }
        ReportProblemMeasurement reportMeasurement = new ReportProblemMeasurement();
        ReportProblemMeasurement.ReportBuilder reportBuilder = reportMeasurement.newBuilder();
        reportBuilder.setAppPackage(packageName).setAppActivity(activityName).setLastUsed(secondsAgo).setExperience(opinion);
        // Emptiness is checked before trimming, so a comment made only of spaces passes the check
        // and is sent as an empty string.
        if (commentInput != null && !commentInput.getText().toString().isEmpty()) {
            reportBuilder.setComment(commentInput.getText().toString().trim());
        }
        reportBuilder.save();

        MeasurementContext measurementContext = new MeasurementContext(
                "meteor-qoe",
                MeasurementType.CORE_X_REPORT,
                null,
                true);

        new MeasurementRecorder(reportMeasurement).record(measurementContext);
    }

    /**
     * The thanks panel is made transparent before it becomes visible, so it fades in over 350 ms
     * instead of appearing at once, while the form fades out over the same time. The form's
     * visibility is left unchanged.
     */
    private void showThanks() {
        thanksLayout.setAlpha(0f);
        thanksLayout.setVisibility(View.VISIBLE);
        experienceScroll.animate().alpha(0f).setDuration(350).start();
        thanksLayout.animate().alpha(1f).setDuration(350).start();

    }

    /**
     * Position 0 in the activity spinner is the prompt entry, so it counts as no choice, and
     * position 0 is also treated as no choice in the time spinner. The disabled state is also
     * shown by half opacity.
     */
    private void updateSendButton() {
        if (activitySpinner.getSelectedItemPosition() == 0 || timeAgoSpinner.getSelectedItemPosition() == 0 ||
                !(toggleAwesome.isChecked() || toggleVeryGood.isChecked() || toggleOk.isChecked() || togglePoor.isChecked())) {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.5f);
        } else {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1f);
        }
    }

    /**
     * The activity list has one entry per requirement group plus the prompt at index 0, so 3
     * groups give 4 entries. Both spinners start at position 0, so the send button starts
     * disabled.
     */
    private void setupSpinners(View rootView) {
        activitySpinner = (Spinner) rootView.findViewById(R.id.spinnerActivities);
        int activityCount = appConfig.getGroupList().size();
        String activityEntries[] = new String[activityCount + 1];
        activityEntries[0] = getString(R.string.grade_experience_select_activity);
        activityIds.put(activityEntries[0], "SELECT_ACTIVITY");
        for (int i = 0; i < appConfig.getGroupList().size(); i++) {
            String key = appConfig.getGroupList().get(i).getKey();
            // The group key is lowercased and looked up as a string resource name. A result below
            // 1 is treated as not found, and the raw key is then shown instead of a resource
            // label.
            int resId = ResourceCache.getResourceId(key.toLowerCase(), String.class, getContext());
            if (resId < 1) {
                activityEntries[i + 1] = appConfig.getGroupList().get(i).getKey();
            } else {
                activityEntries[i + 1] = getString(resId);
            }
            // Two groups whose labels match share one map entry, and the later group's key wins.
            activityIds.put(activityEntries[i + 1], key);
        }
        ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, activityEntries);
        activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(activityAdapter);

        timeAgoSpinner = (Spinner) rootView.findViewById(R.id.spinnerTimeAgo);
        String timeAgoEntries[] = getResources().getStringArray(R.array.time_ago_experience);
        ArrayAdapter<String> timeAgoAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, timeAgoEntries);
        timeAgoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeAgoSpinner.setAdapter(timeAgoAdapter);

        // Spinner changes re-check the send conditions, just as the toggle listeners do.
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSendButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSendButton();
            }
        });
        timeAgoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSendButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSendButton();
            }
        });
    }

}
