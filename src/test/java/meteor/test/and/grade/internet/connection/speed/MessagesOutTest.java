package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import java.time.Duration;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Message the monster (a mail draft, then thanks) and Invite a friend (a share chooser). */
@RunWith(RobolectricTestRunner.class)
public class MessagesOutTest {

    @Before
    public void installMailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    private static MessageMonsterActivity open(Intent intent) {
        return Robolectric.buildActivity(MessageMonsterActivity.class, intent).setup().get();
    }

    private static ShadowActivity.IntentForResult send(MessageMonsterActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.etFeedback)).setText(text);
        screen.findViewById(R.id.btSendFeedback).performClick();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** The app chooser's "request more apps" opens it with the idea chosen. */
    @Test
    public void feedbackGoesOutAsMailAndIsThanked() {
        MessageMonsterActivity screen = open(new Intent().putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS"));
        assertTrue(((RadioButton) screen.findViewById(R.id.rbIdea)).isChecked());
        ShadowActivity.IntentForResult mail = send(screen, "The map stays empty");

        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("mailto:", mail.intent.getData().toString());
        assertEquals("Meteor - idea for feature", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The map stays empty", mail.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"feedback@support.example"}, mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(screen).receiveResult(mail.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenDump.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.thanks_for_feedback)));
    }

    /** The rate prompt passes RATING_VALUE: the stars show it, a tap changes it, the mail carries it. */
    @Test
    public void ratingFromTheRatePromptGoesOutAsMail() {
        MessageMonsterActivity screen = open(new Intent().putExtra("RATING_VALUE", 3));
        ImageButton third = screen.findViewById(R.id.ratingStar3);
        ImageButton fourth = screen.findViewById(R.id.ratingStar4);
        assertEquals(R.drawable.star_fill, shadowOf(third.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_empty, shadowOf(fourth.getDrawable()).getCreatedFromResId());
        fourth.performClick();
        ShadowActivity.IntentForResult mail = send(screen, "More servers");

        assertEquals("Meteor - rating", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Rating value: 4\nMore servers", mail.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Preferences.getInstance().hasRated());
    }

    /** An empty text is refused with its warning: nothing is sent, and a rating is not marked as given. */
    @Test
    public void emptyMessageShowsItsWarningAndSendsNothing() {
        MessageMonsterActivity screen = open(new Intent().putExtra("RATING_VALUE", 2));
        assertNull(send(screen, ""));
        assertEquals(screen.getString(R.string.please_write_something),
                ((EditText) screen.findViewById(R.id.etFeedback)).getError().toString());
        assertFalse(Preferences.getInstance().hasRated());
    }

    @Test
    public void inviteAFriendFromTheDrawerSharesTheInviteText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(main).getNextStartedActivity(); // the location permission prompt
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_invite_friend, 0);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.invite_share_dialog_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals(main.getString(R.string.invite_friend_subject), invite.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.invite_friend_message), invite.getStringExtra(Intent.EXTRA_TEXT));
    }
}
