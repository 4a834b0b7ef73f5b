/*
 * Shows the general settings screen: two swipe switches, a colour-blind mode switch with a radio
 * group of modes, and a permissions section. Each control is first set from the AppPreferences
 * singleton and then writes every change straight back to it, so the activity keeps no settings
 * state of its own beyond view references. The radio group is visible only while colour-blind mode
 * is on. On Android M and later, the permission rows show whether location and phone-state access
 * are granted. Both buttons open the system app-details screen, and the rows are refreshed when
 * that screen returns.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.preferences.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

public class SettingsGeneralActivity extends AppCompatActivity {
    private static final String TAG = SettingsGeneralActivity.class.getSimpleName();
    private Toolbar toolbar;
    private Switch swSwipeBetweenTabs;
    private Switch swSwipeToOpenMenu;
    private LinearLayout layoutColorBlind;
    private RadioGroup radioGroupColorModes;
    private Switch swColourBlindMode;
    /**
     * Set to this in onCreate; openAppSettings reads the package name through it.
     */
    private Activity activity;

    // Permission views
    private TextView tvLocationStatus;
    private Button btChangeLocationPermission;
    private TextView tvPhoneStateStatus;
    private Button btChangePhoneStatePermission;

    // Permission request codes
    private static final int CODE_PERMISSION_LOCATION = 100;
    /**
     * Checked in onActivityResult alongside CODE_PERMISSION_LOCATION, and both codes lead to the
     * same refresh.
     */
    private static final int CODE_PERMISSION_PHONE_STATE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that inflated views
        // pick up its attributes, including the permission colours later resolved from R.attr.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_general);

        activity = this;

        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(getString(R.string.general_settings));
        setSupportActionBar(toolbar);

        // Only this call is guarded; a NullPointerException here is logged so onCreate carries on.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Logger.logExceptionWithTag(TAG, e);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Navigation just closes the screen; nothing needs saving on exit because every control
        // persists its value as soon as it changes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swSwipeBetweenTabs = (Switch) findViewById(R.id.swSwipeBetweenTabs);
        // The initial state is set before the listener is attached, so this setChecked does not
        // trigger a write back to preferences.
        swSwipeBetweenTabs.setChecked(AppPreferences.getInstance().isSwipeBetweenTabsEnabled());

        swSwipeBetweenTabs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setSwipeBetweenTabsEnabled(isChecked);
            }
        });

        swSwipeToOpenMenu = (Switch) findViewById(R.id.swSwipeToOpenMenu);
        swSwipeToOpenMenu.setChecked(AppPreferences.getInstance().isSwipeToOpenMenuEnabled());

        swSwipeToOpenMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setSwipeToOpenMenuEnabled(isChecked);
            }
        });

        // Colour blind mode
        layoutColorBlind = (LinearLayout) findViewById(R.id.layoutColorBlindRadioGroup);
        // The stored flag decides visibility on entry; after that, the switch listener keeps the
        // layout in step.
        if (AppPreferences.getInstance().isColorBlindModeEnabled()) {
            showColorBlindLayout();
        } else {
            hideColorBlindLayout();
        }

        swColourBlindMode = (Switch) findViewById(R.id.swColourBlindMode);
        swColourBlindMode.setChecked(AppPreferences.getInstance().isColorBlindModeEnabled());
        swColourBlindMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Visibility changes first and then the flag is saved. The chosen radio mode is
                // not touched either way, so turning the switch back on shows the earlier choice.
                if (isChecked) {
                    showColorBlindLayout();
                } else {
                    hideColorBlindLayout();
                }

                AppPreferences.getInstance().setColorBlindModeEnabled(isChecked);
            }
        });

        radioGroupColorModes = (RadioGroup) findViewById(R.id.radioGroupColorModes);
        // Pre-selects the button for the stored mode, and a mode with no matching case leaves
        // nothing checked. This runs before the group listener is set, so check() here does not
        // re-save the mode.
        switch (AppPreferences.getInstance().getColorBlindMode()) {
            case COLOR_BLIND_RED:
                radioGroupColorModes.check(R.id.rbRedBlind);
                break;
            case COLOR_BLIND_BLUE:
                radioGroupColorModes.check(R.id.rbBlueBlind);
                break;
            case COLOR_BLIND_GREEN:
                radioGroupColorModes.check(R.id.rbGreenBlind);
                break;
            case COLOR_BLIND_MONOCHROME:
                radioGroupColorModes.check(R.id.rbMonoBlind);
                break;
        }

        // Fires on each new selection; setColorBlindModeFromId turns the button id into a mode and
        // stores it.
        radioGroupColorModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setColorBlindModeFromId(checkedId);
            }
        });

        // Permissions
        tvLocationStatus = (TextView) findViewById(R.id.tvLocationStatus);
        tvPhoneStateStatus = (TextView) findViewById(R.id.tvPhoneStateStatus);
        btChangeLocationPermission = (Button) findViewById(R.id.btChangeLocationPermission);
        btChangePhoneStatePermission = (Button) findViewById(R.id.btChangePhoneStatePermission);

        // Both buttons open the same system screen, where the user can grant or revoke either
        // permission.
        btChangeLocationPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppSettings();
            }
        });
        btChangePhoneStatePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppSettings();
            }
        });

        // Runtime permissions begin at API 23 (M). On earlier versions the whole section is hidden
        // and updatePermissionStatus is never called, so the status views keep their layout text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updatePermissionStatus();
        } else {
            ((LinearLayout) findViewById(R.id.layoutPermissions)).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current grant state of each permission. It sets the status text, the text colour
     * from the granted or denied theme attribute, and a button label naming the opposite action:
     * deny when granted, allow when not. It runs from onCreate and again after the settings screen
     * returns.
     */
    private void updatePermissionStatus() {
        // Update location permission display
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            tvLocationStatus.setText(R.string.location_access_is_on);
            tvLocationStatus.setTextColor(SpeedColors.INSTANCE.resolveAttribute(this,
                    R.attr.settings_text_permission_granted));
            btChangeLocationPermission.setText(R.string.settings_deny_permission);

        } else {
            tvLocationStatus.setText(R.string.location_access_is_off);
            tvLocationStatus.setTextColor(SpeedColors.INSTANCE.resolveAttribute(this,
                    R.attr.settings_text_permission_denied));
            btChangeLocationPermission.setText(R.string.settings_allow_permission);
        }

        // Update phone state permission display
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            tvPhoneStateStatus.setText(R.string.phone_status_reading_is_on);
            tvPhoneStateStatus.setTextColor(SpeedColors.INSTANCE.resolveAttribute(this,
                    R.attr.settings_text_permission_granted));
            btChangePhoneStatePermission.setText(R.string.settings_deny_permission);
        } else {
            tvPhoneStateStatus.setText(R.string.phone_status_reading_is_off);
            tvPhoneStateStatus.setTextColor(SpeedColors.INSTANCE.resolveAttribute(this,
                    R.attr.settings_text_permission_denied));
            btChangePhoneStatePermission.setText(R.string.settings_allow_permission);
        }
    }

    /**
     * Opens the system details page for this app through a "package:" URI built from its package
     * name. The screen is started for a result with the location code, so onActivityResult
     * refreshes the status when the user comes back.
     */
    private void openAppSettings() {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        startActivityForResult(i, CODE_PERMISSION_LOCATION);
    }

    /**
     * Maps a radio button id to its ColorBlindMode and saves it; an id with no case saves nothing.
     */
    private void setColorBlindModeFromId(int id) {
        switch (id) {
            case R.id.rbGreenBlind:
                AppPreferences.getInstance().setColorBlindMode(AppPreferences.ColorBlindMode.COLOR_BLIND_GREEN);
                break;
            case R.id.rbRedBlind:
                AppPreferences.getInstance().setColorBlindMode(AppPreferences.ColorBlindMode.COLOR_BLIND_RED);
                break;
            case R.id.rbBlueBlind:
                AppPreferences.getInstance().setColorBlindMode(AppPreferences.ColorBlindMode.COLOR_BLIND_BLUE);
                break;
            case R.id.rbMonoBlind:
                AppPreferences.getInstance().setColorBlindMode(AppPreferences.ColorBlindMode.COLOR_BLIND_MONOCHROME);
                break;
        }
    }

    private void showColorBlindLayout() {
        layoutColorBlind.setVisibility(View.VISIBLE);
    }

    private void hideColorBlindLayout() {
        layoutColorBlind.setVisibility(View.GONE);
    }

    /**
     * The result code and data are ignored. Coming back with either request code re-reads the
     * grant state, because the user may have changed it on the settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_PERMISSION_LOCATION) {
            updatePermissionStatus();
        }

        if (requestCode == CODE_PERMISSION_PHONE_STATE) {
            updatePermissionStatus();
        }
    }
}
