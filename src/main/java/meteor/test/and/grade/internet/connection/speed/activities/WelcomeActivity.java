/*
 * Acts as the first-run screen. If preferences say the welcome is no longer needed, it starts
 * MainActivity straight away. Otherwise it shows a full-screen terms page and records when the
 * page was shown. When the button is tapped, it logs an analytics event and opens MainActivity
 * with a slide animation. Either path marks the welcome as completed before MainActivity starts.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.preferences.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;

public class WelcomeActivity extends AppCompatActivity {

    private Button letsGoButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        if (!AppPreferences.getInstance().shouldShowWelcome()) {
            launchMainActivity(false);
            finish();
            return;
        }

        Window window = getWindow();
        if (window != null) {
            // requestFeature must be called before setContentView, which is why the window is
            // configured first.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_welcome);

        letsGoButton = (Button) findViewById(R.id.btLetsGo);

        AppPreferences.getInstance().setWelcomeShownTime(System.currentTimeMillis());

        TextView tvTerms = (TextView) findViewById(R.id.tvWelcomeTerms);
        // Lets the user follow the links in the terms text.
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());

        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.INSTANCE.sendEvent(
                        "WelcomeActivity",
                        "Clicked button to accept terms",
                        "",
                        -1L
                );
                launchMainActivity(true);
                finish();
            }
        });

    }

    /**
     * Marks the welcome as completed before starting MainActivity, so later launches skip this
     * screen. The animation flag adds the slide-in transition, and only the button tap passes
     * true.
     */
    private void launchMainActivity(boolean animation) {

        AppPreferences.getInstance().setWelcomeCompleted();
        Intent intent = new Intent(this, MainActivity.class);
        if (animation) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left).toBundle();
            startActivity(intent, bundle);
        } else {
            startActivity(intent);
        }

    }

}
