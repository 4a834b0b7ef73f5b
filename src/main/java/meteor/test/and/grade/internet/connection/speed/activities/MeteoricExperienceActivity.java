/*
 * Shows one switch tied to the meteoric-experience preference. The switch starts from the stored
 * value and writes every change straight back to Preferences. The toolbar's navigation icon closes
 * the screen.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class MeteoricExperienceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Switch experienceSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meteoric_experience);

        toolbar = (Toolbar) findViewById(R.id.toolbarMeteoricExperience);
        toolbar.setTitle(getString(R.string.meteor_grading_programme));
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (final NullPointerException e) {
            Logger.logExceptionWithTag("MeteoricExperienceActivity", e);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        experienceSwitch = (Switch) findViewById(R.id.swMeteoricExperience);
        // The stored state is applied before the listener is attached, so setting it here does not
        // write the same value back.
        experienceSwitch.setChecked(Preferences.getInstance().isMeteoricExperienceEnabled());
        experienceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved at once, with no confirmation or undo.
                Preferences.getInstance().setMeteoricExperienceEnabled(isChecked);
            }
        });
    }
}
