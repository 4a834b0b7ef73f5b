/*
 * A settings hub. Three cards each open a sub-screen for general, data collection and
 * meteoric-experience settings, using the same slide-in-from-right animation, and a label shows
 * the app version text from AppUtils. The class keeps no state beyond references to its views.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class NewSettingsActivity extends AppCompatActivity {

    /**
     * The tag written with the NullPointerException that the toolbar setup may catch.
     */
    private static final String logTag = NewSettingsActivity.class.getSimpleName();
    private Toolbar toolbar = null;
    private CardView generalCard = null;
    private CardView dataCollectionCard = null;
    private CardView meteoricExperienceCard = null;
    private TextView versionView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(R.string.your_settings);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (final NullPointerException e) {
            Logger.logExceptionWithTag(logTag, e);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        generalCard = (CardView) findViewById(R.id.cardSettingsGeneral);
        // Each card builds a new Intent on every tap, so opening one again starts another instance
        // of that screen.
        generalCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, SettingsGeneralActivity.class);
                // makeCustomAnimation takes the enter animation for the new screen and then the
                // exit animation for this one. The bundle only takes effect when it is passed to
                // startActivity. All three cards use the same pair, so change them together to
                // keep the transitions consistent.
                ActivityOptions options = ActivityOptions.makeCustomAnimation(NewSettingsActivity.this,
                        R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                startActivity(i, options.toBundle());
            }
        });

        dataCollectionCard = (CardView) findViewById(R.id.cardSettingsDataCollection);
        dataCollectionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, SettingsDataCollectionActivity.class);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(NewSettingsActivity.this,
                        R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                startActivity(i, options.toBundle());
            }
        });

        meteoricExperienceCard = (CardView) findViewById(R.id.cardSettingsMeteoricExperience);
        meteoricExperienceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewSettingsActivity.this, MeteoricExperienceActivity.class);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(NewSettingsActivity.this,
                        R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
                startActivity(i, options.toBundle());
            }
        });

        versionView = (TextView) findViewById(R.id.tvMeteorVersion);

        // The version text is read again each time the screen is created.
        versionView.setText(AppUtils.getVersionLabel(this));
    }
}
