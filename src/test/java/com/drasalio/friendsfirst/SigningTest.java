/*
 * Robolectric tests of signing in and out against the Parse server. They cover sign-up and sign-in
 * through SignupActivity, the splash screen opening the pager and its card stack for a signed-in
 * user, logout, account deletion together with its Match rows, and the terms and privacy links.
 * signupScreen opens the sign-up or sign-in form from SigningActivity. submit then fills in the
 * credentials and returns the screen the form opened, or null if it opened none. In these tests
 * the user made last by user() is the signed-in one, as the deletion test shows.
 */
package com.drasalio.friendsfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SigningTest extends AppTest {

    /**
     * "up" clicks the sign-up button and any other value clicks sign-in; the extra check then
     * passes only for "up" or "in".
     */
    private SignupActivity signupScreen(String sign) {
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        signing.findViewById("up".equals(sign) ? R.id.sign_up_btn : R.id.sign_in_btn).performClick();
        SignupActivity signup = next(signing, SignupActivity.class);
        assertEquals(sign, signup.getIntent().getStringExtra("sign"));
        return signup;
    }

    private Intent submit(SignupActivity signup, String username, String password) {
        ((EditText) signup.findViewById(R.id.username_et)).setText(username);
        ((EditText) signup.findViewById(R.id.password_et)).setText(password);
        // Without this reset, a toast from an earlier submit would end the wait at once.
        ShadowToast.reset();
        signup.findViewById(R.id.signup_btn).performClick();
        // Success finishes the screen and failure shows a toast, so either one ends the wait.
        await("an answer", () -> signup.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // Null when the form started no screen, which is how a rejected password shows up below.
        return shadowOf(signup).getNextStartedActivity();
    }

    @Test
    public void signUpCreatesTheUserAndOpensPagerAsNewUser() throws Exception {
        String name = "ann-" + UUID.randomUUID();
        Intent pager = submit(signupScreen("up"), name, "secret");
        assertEquals(PagerActivity.class.getName(), pager.getComponent().getClassName());
        assertTrue(pager.getBooleanExtra("isNewUser", false));
        // The row found by the new username must be the user that the sign-up left signed in.
        ParseUser onServer = ParseUser.getQuery().whereEqualTo("username", name).getFirst();
        assertEquals(onServer.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void signInNeedsTheRightPassword() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        // Signs bob out so that the form has to sign him in again.
        ParseUser.logOut();

        // A wrong password opens nothing and leaves nobody signed in.
        assertNull(submit(signupScreen("in"), bob.getUsername(), "wrong"));
        assertNull(ParseUser.getCurrentUser());

        // "secret" must be the password user() gave bob.
        Intent pager = submit(signupScreen("in"), bob.getUsername(), "secret");
        assertEquals(PagerActivity.class.getName(), pager.getComponent().getClassName());
        // The default here is true, so a missing extra would fail as well.
        assertFalse(pager.getBooleanExtra("isNewUser", true));
        assertEquals(bob.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    /** Under native graphics, which read the Finder's font as a phone does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashOpensPagerWhenSignedInAndItsFinderShowsANearbyUser() throws Exception {
        // cid, created last, is the signed-in user, and ann is the one expected on the first card.
        user("ann", 2, 30, 1);
        user("cid", 1, 30, 0);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Runs the splash's delayed start-up, as in StartTest.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        ViewGroup cards = next(splash, PagerActivity.class).findViewById(R.id.card_stack_view);
        await("a card", () -> cards.getChildCount() > 0);
        // The card puts a space before the comma, unlike the Profile tab's "Ann, 30".
        assertEquals("ann , 30", ((TextView) cards.getChildAt(0).findViewById(R.id.name_textview)).getText().toString());
    }

    @Test
    public void logOutReturnsToSigning() throws Exception {
        user("dan", 1, 30, 0);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_card).performClick();
        // Logging out finishes the settings screen before it opens SigningActivity.
        await("sign-in screen", () -> settings.isFinishing());
        next(settings, SigningActivity.class);
        assertNull(ParseUser.getCurrentUser());
    }

    private void deleteAccount() {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The confirmation dialog must be accepted before anything is deleted.
        settings.findViewById(R.id.delete_account_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place so that next() below can still consume and check it.
        await("sign-in screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        next(settings, SigningActivity.class);
        assertNull(ParseUser.getCurrentUser());
    }

    /**
     * Passes only when the query finds nothing. A returned row fails with the AssertionError,
     * which is not a ParseException and so is not caught. Any error code other than
     * OBJECT_NOT_FOUND fails the assertEquals.
     */
    private static void assertGone(ParseQuery<?> query) throws Exception {
        try {
            query.getFirst();
            throw new AssertionError("still on the server");
        } catch (ParseException e) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void deleteAccountWithoutMatchesDeletesTheUser() throws Exception {
        MatchboxUser eve = user("eve", 2, 30, 0);
        deleteAccount();
        assertGone(ParseUser.getQuery().whereEqualTo("objectId", eve.getObjectId()));
    }

    @Test
    public void deleteAccountDeletesMyMatchesAndMe() throws Exception {
        MatchboxUser fay = user("fay", 2, 30, 0);
        MatchboxUser gus = user("gus", 1, 30, 0);
        // One match in each direction between gus and fay; gus is signed in, so gus is the account
        // deleted below.
        for (MatchboxUser[] pair : new MatchboxUser[][]{{gus, fay}, {fay, gus}}) {
            Match match = new Match();
            match.setByUser(pair[0]);
            match.setToUser(pair[1]);
            match.save();
        }
        deleteAccount();
        assertGone(ParseUser.getQuery().whereEqualTo("objectId", gus.getObjectId()));
        // The user can be gone before its matches are, so the test polls until no match points to
        // or from fay.
        await("matches deleted", () -> {
            try {
                return ParseQuery.getQuery(Match.class).whereEqualTo("toUser", fay).find().isEmpty()
                        && ParseQuery.getQuery(Match.class).whereEqualTo("byUser", fay).find().isEmpty();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void termsAndPrivacyOpenTheBrowser() throws Exception {
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class).setup().get();
        // The terms link works on the signed-out SigningActivity, before any user exists.
        signing.findViewById(R.id.TOS_tv).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(signing).getNextStartedActivity().getAction());

        // The settings screen is opened with a signed-in user.
        user("hal", 1, 30, 0);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        for (int card : new int[]{R.id.privacy_policy, R.id.terms_codition}) {
            settings.findViewById(card).performClick();
            Intent browser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // Each card must name a page to open, not just an empty view intent.
            assertNotNull(browser.getData());
        }
    }
}
