/*
 * Collects a message from the user, either as a star rating or as categorised feedback, and hands
 * it to an external mail app as a pre-filled draft. onCreate picks the mode from the launching
 * Intent: a RATING_VALUE extra shows five stars filled up to that value, and without it the
 * category radio group is shown instead. The send button, gaining focus on that button, and the
 * keyboard Done action all run sendFeedback. sendFeedback builds a subject and body and calls
 * sendEmail. The sending flag allows one mail launch until onPostResume clears it, and a thank-you
 * appears when request code 100 comes back.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class MessageMonsterActivity extends AppCompatActivity {

    private Toolbar toolbar = null;
    private TextView titleView = null;
    private Button sendButton = null;
    private EditText feedbackInput = null;
    private RadioGroup feedbackOptions = null;
    private LinearLayout starsLayout = null;
    private ProgressBar progressBar = null;
    private ImageButton[] ratingStars = null;
    /**
     * Switched to true by getAndSet in sendFeedback and back to false only in onPostResume, so
     * repeated taps between those two points launch nothing.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * True only when the Intent carried RATING_VALUE; sendFeedback uses it to choose between a
     * rating subject and a subject taken from the checked radio button.
     */
    private boolean isRating = false;
    /**
     * Count of filled stars. A tap sets it to 1 to 5, but the Intent may supply any int, with 0 as
     * the default. A value above 5 fills all five stars and a value of 0 or less fills none.
     */
    private int ratingValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_monster);

        toolbar = (Toolbar) findViewById(R.id.toolbarMessageMonsterActivity);
        toolbar.setTitle(R.string.message_monster);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (final NullPointerException e) {
            Logger.logExceptionWithTag("MessageMonsterActivity", e);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.titleMessageMonster);
        feedbackInput = (EditText) findViewById(R.id.etFeedback);
        sendButton = (Button) findViewById(R.id.btSendFeedback);
        progressBar = (ProgressBar) findViewById(R.id.pbActivityIndicator);
        feedbackOptions = (RadioGroup) findViewById(R.id.rgFeedbackOptions);
        starsLayout = (LinearLayout) findViewById(R.id.layoutStars);

        feedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendFeedback();
                    handled = true;
                }
                return handled;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        // Gaining focus fires a click at once, so focusing the button sends just as a tap does;
        // the sending flag stops this from repeating a launch that is already under way.
        sendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.performClick();
                }
            }
        });

        Intent intent = getIntent();

        // Only the presence of the extra selects rating mode; its value is read separately below.
        if (intent.hasExtra("RATING_VALUE")) {
            isRating = true;
            starsLayout.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.message_monster_header_vote));
            ratingValue = intent.getIntExtra("RATING_VALUE", 0);
            // INVISIBLE hides the options but keeps the space they take up in the layout, whereas
            // the stars in feedback mode are removed with GONE.
            feedbackOptions.setVisibility(View.INVISIBLE);
            feedbackInput.setHint(getResources().getString(R.string.message_monster_hint_vote));
            ratingStars = new ImageButton[5];
            ratingStars[0] = (ImageButton) findViewById(R.id.ratingStar1);
            ratingStars[1] = (ImageButton) findViewById(R.id.ratingStar2);
            ratingStars[2] = (ImageButton) findViewById(R.id.ratingStar3);
            ratingStars[3] = (ImageButton) findViewById(R.id.ratingStar4);
            ratingStars[4] = (ImageButton) findViewById(R.id.ratingStar5);

            // Star i (counting from 0) is filled when i < ratingValue, so ratingValue 3 fills
            // stars 0, 1 and 2. Each star's listener gets i + 1, so tapping the fourth star sets
            // the rating to 4.
            for (int i = 0; i < ratingStars.length; i++) {
                ratingStars[i].setImageResource(i < ratingValue ? R.drawable.star_fill : R.drawable.star_empty);
                setStarClickListener(ratingStars[i], i + 1);
            }

        } else { // Feedback
            starsLayout.setVisibility(View.GONE);
            titleView.setText(getResources().getString(R.string.message_monster_header));
            // Only the presence of REQUEST_MORE_APPS matters; it pre-selects the idea category,
            // and the user can still change it.
            if (intent.hasExtra("REQUEST_MORE_APPS")) {
                ((RadioButton) findViewById(R.id.rbIdea)).setChecked(true);
            }
        }
    }

    /**
     * Tapping a star makes rating the new value and redraws all five stars. Tapping the star that
     * is already current does nothing and sends no analytics event, and no tap can bring the value
     * back to 0.
     */
    private void setStarClickListener(ImageButton imageButton, final int rating) {
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ratingValue != rating) {
                    ratingValue = rating;

                    AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity", "Monster message rate value changed", "Rate", ratingValue);

                    for (int i = 0; i < ratingStars.length; i++) {
                        ratingStars[i].setImageResource(i < rating ? R.drawable.star_fill : R.drawable.star_empty);
                    }
                }
            }
        });
    }

    /**
     * Empty text sets an error and returns before the sending flag is touched, so the user can fix
     * it and try again. Otherwise getAndSet returns the old flag: the first call turns false into
     * true and goes on, and calls after that see true and do nothing.
     */
    private void sendFeedback() {
        String feedbackText = feedbackInput.getText().toString();
        if (feedbackText == null || feedbackText.isEmpty()) {
            feedbackInput.requestFocus();
            feedbackInput.setError(getResources().getString(R.string.please_write_something));
            return;
        }

        // Make sure we don't double send feedback
        if (!sending.getAndSet(true)) {

            // The indicator stays visible until onPostResume hides it, even when sendEmail only
            // shows a toast.
            progressBar.setVisibility(View.VISIBLE); // Start activity indicator

            String emailSubject = "";
            if (isRating) {
                AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity", "Monster dialog, rate", "User has rated", ratingValue);
                // The rated flag is stored before the mail app opens, so it is set even if the
                // user then discards the draft.
                Preferences.getInstance().setRated();
                emailSubject = "Meteor - rating";
                // The rating goes in front of the user's text; for example, ratingValue 4 and text
                // "Nice" give "Rating value: 4\nNice".
                feedbackText = "Rating value: " + ratingValue + "\n" + feedbackText;
            } else {
                // getCheckedRadioButtonId returns -1 when nothing is checked, and that case takes
                // the default branch, which gives the same subject as rbHello.
                switch (feedbackOptions.getCheckedRadioButtonId()) {
                    case R.id.rbBug:
                        emailSubject = "Meteor - bug";
                        break;
                    case R.id.rbImprove:
                        emailSubject = "Meteor - improvement";
                        break;
                    case R.id.rbIdea:
                        emailSubject = "Meteor - idea for feature";
                        break;
                    case R.id.rbHello:
                        emailSubject = "Meteor - feedback";
                        break;
                    default:
                        emailSubject = "Meteor - feedback";
                        break;
                }
            }
            sendEmail(emailSubject, feedbackText);
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI matches only apps that handle the mailto scheme.
     * Subject, body and the fixed recipient list are passed as the standard extras.
     */
    private void sendEmail(String subject, String message) {
        // sendFeedback has already rejected empty text; this check covers any other caller.
        if (message == null || message.isEmpty()) return;

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // Subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        //Body
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        //Recipients
        String to[] = {"feedback@support.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

        // A null from resolveActivity means no app can take the Intent. Showing a toast in that
        // case keeps startActivityForResult from throwing ActivityNotFoundException.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            // Request code 100 is the value that onActivityResult tests for.
            startActivityForResult(emailIntent, 100);
        } else {
            Toast.makeText(this, getString(R.string.no_email_app_installed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so the thank-you appears even if the user leaves the mail app
        // without sending.
        if (requestCode == 100) {
            // Show "Thank you" snackbar or toast
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.activity_message_monster);
            // A Snackbar needs a parent view to attach to; if the root layout is not found, a
            // Toast shows the same text.
            String thankYouMessage = getString(R.string.thanks_for_feedback);
            if (mainLayout != null) {
                Snackbar.make(mainLayout, thankYouMessage, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(MessageMonsterActivity.this, thankYouMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume also runs on return from the mail app, so sending is allowed again and the
        // indicator is hidden each time the screen comes back.
        Logger.debug("MessageMonsterActivity", "onPostResume()");
        // Allow sending again
        sending.set(false);
        // Stop activity indicator
        progressBar.setVisibility(View.GONE);
    }
}
