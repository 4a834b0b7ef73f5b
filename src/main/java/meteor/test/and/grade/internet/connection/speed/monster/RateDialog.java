/*
 * Builds the five-star rating view shown inside the monster dialog and acts on the chosen score.
 * The constructor inflates the layout, gives each star a fixed score from 1 to 5 and caches the
 * MonsterDialog singleton. Star clicks update the shared rating field and repaint the stars.
 * submitRating then branches on that field. A score of 5 swaps the stars for the store-link text
 * and rebinds the dialog's two buttons. Any other score, including 0 when no star was clicked,
 * closes the dialog and opens MessageMonsterActivity.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.listeners.OnRatingChangedListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;

/**
 * This a custom dialog view, used inside {@link MonsterDialog}
 * for rating the application.
 *
 */
public class RateDialog {

    private View view = null;
    // holds star rate buttons
    private LinearLayout starsLayout = null;
    // the star rating buttons
    private ImageButton[] starButtons = null;
    // the label responsible for navigating user to the google play application
    private TextView gotoGooglePlayText = null;
    // the value of the rating
    private int rating = 0;

    /**
     * This is the constructor argument, not the application context used for inflating. It
     * supplies strings, starts activities and is checked for OnRatingChangedListener.
     */
    private Context context = null;
    /**
     * Shared dialog whose title and buttons submitRating rewrites on the five-star path.
     */
    private MonsterDialog monsterDialog = null;

    public RateDialog(Context context) {
        this.context = context;
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li =
                (LayoutInflater) Application.getAppContext().getSystemService(inflater);
        view = li
                .inflate(R.layout.monster_extension_rate, null);

        starsLayout = (LinearLayout) view.findViewById(R.id.layoutStars);
        // Index i is wired to score i + 1, so the first star scores 1 and the last scores 5.
        starButtons = new ImageButton[5];
        starButtons[0] = (ImageButton) view.findViewById(R.id.ratingStar1);
        starButtons[1] = (ImageButton) view.findViewById(R.id.ratingStar2);
        starButtons[2] = (ImageButton) view.findViewById(R.id.ratingStar3);
        starButtons[3] = (ImageButton) view.findViewById(R.id.ratingStar4);
        starButtons[4] = (ImageButton) view.findViewById(R.id.ratingStar5);
        for (int i = 0; i < starButtons.length; i++) {
            // Every star starts empty, which matches the initial rating of 0.
            starButtons[i].setImageResource(R.drawable.star_empty);
            setStarClickListener(starButtons[i], i + 1);
        }
        gotoGooglePlayText = (TextView) view
                .findViewById(R.id.tvGotoGooglePlay);

        monsterDialog = MonsterDialog.getInstance();
    }

    /**
     * Sets the on-click listener for a {@link RateDialog} star button
     * Set the value of each star and it updates the background
     *
     * @param starButton the star button
     * @param score      the score of the rating button
     */
    private void setStarClickListener(final ImageButton starButton,
                                      final int score) {
        // Each listener keeps its own score, so stars never have to look up their index at click
        // time.
        starButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clicking the star that is already selected does nothing: no callback and no
                // repaint.
                if (RateDialog.this.rating != score) {
                    rating = score;

                    // The host is notified only when the context implements the interface.
                    // Otherwise the change stays local.
                    if (context instanceof OnRatingChangedListener) {
                        ((OnRatingChangedListener) context).onRatingChanged(rating);
                    }

                    // Fills every star whose index is below the score. For example, score 3 fills
                    // indexes 0, 1 and 2 and empties 3 and 4.
                    for (int i = 0; i < starButtons.length; i++) {
                        starButtons[i]
                                .setImageResource(i < score ? R.drawable.star_fill
                                        : R.drawable.star_empty);
                    }
                }
            }
        });
    }

    /**
     * Manages the UI in order to create a text with Google Play link
     */
    public void submitRating() {
        // Logged on every submit, before the branch, so a rating of 0 is also reported.
        AnalyticsTracker.INSTANCE.sendEvent("MonsterDialogRate",
                "Monster dialog rate value", "Rate", rating);

        // Only an exact 5 takes the store path. Scores 0 to 4 go to the message screen.
        if (rating == 5) {
            // The stars fade out over 200 ms, and the link text fades in only in the end callback,
            // so the two never show together.
            starsLayout.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    gotoGooglePlayText.animate().alpha(1).setDuration(200).start();
                }
            }).alpha(0f).setDuration(200).start();

            monsterDialog.animateTitle(context.getString(R.string.thanks));

            // The primary button closes the dialog before leaving for the store.
            monsterDialog.setPrimaryButton(context.getString(R.string.yes), new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    monsterDialog.dismiss();
                    AnalyticsTracker.INSTANCE.sendEvent("MonsterDialogRate",
                            "Monster dialog rate 5 stars", "Go to google play", rating);
                    openGooglePlay(context);
                }
            });

            // The secondary button only logs and closes the dialog. The rated flag is not set, so
            // this path leaves it unchanged.
            monsterDialog.setSecondaryButton(context.getString(R.string.not_now), new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.INSTANCE.sendEvent("MonsterDialogRate",
                            "Monster dialog rate 5 stars", "Not now", rating);

                    monsterDialog.dismiss();
                }
            });
        } else {
            // The dialog is closed before the activity starts. The score, from 0 to 4, travels
            // under the "RATING_VALUE" extra.
            monsterDialog.dismiss();
            Intent myIntent = new Intent(context, MessageMonsterActivity.class);
            myIntent.putExtra("RATING_VALUE", rating);
            context.startActivity(myIntent);
        }
    }

    /**
     * Starts the {@link Intent} for navigating to Google Play
     *
     * @param context the application context
     */
    private void openGooglePlay(Context context) {
        // The store URI is built from the package name of the context passed in.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
            AnalyticsTracker.INSTANCE.sendEvent("MonsterDialogRate",
                    "Monster dialog, rate", "User has rated", rating);
            // This runs only if startActivity did not throw, so the app is marked rated just when
            // the store intent was handled.
            Preferences.getInstance().setRated();

        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the user sees a toast and the rated flag
            // stays unset.
            Toast.makeText(context, " unable to find market app",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return a view to be used in {@link MonsterDialog}
     */
    public View getView() {
        return view;
    }

}
