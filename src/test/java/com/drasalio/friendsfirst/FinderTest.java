/*
 * Robolectric tests of the card finder in PagerActivity, run against the Parse server that AppTest
 * points at. Each test makes users with AppTest.user at given km north of the test's own place,
 * and the last one made is the signed-in user. finder() then builds PagerActivity and keeps the
 * FindrCardsFragment's view, through which press and cards drive the buttons and read the stacks.
 * liked checks which Match rows reached the server, and watch and answer run the Profile_watch
 * round trip. Waits go through await, which idles the main looper while Parse answers on other
 * threads.
 */
package com.drasalio.friendsfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasalio.friendsfirst.Fragments.FindrCardsFragment;
import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class FinderTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the activity, which makes the finder reload its cards.
     */
    private ActivityController<PagerActivity> controller;
    private PagerActivity pager;
    /**
     * Root view of the FindrCardsFragment, set by finder(); every button and stack lookup goes
     * through it.
     */
    private View finder;

    /** Resumes the paused Finder's screen and waits for the new cards that its reload shows. */
    private void reload(String... names) {
        ViewGroup stack = finder.findViewById(R.id.card_stack_view);
        // The old top child is remembered so the wait ends only once the stack was rebuilt, not
        // when the old cards happen to carry the same names.
        View before = stack.getChildAt(0);
        // Resuming is what triggers the reload; callers pause the controller first.
        controller.resume();
        await("the cards reloaded", () -> stack.getChildAt(0) != before && cards(R.id.card_stack_view).equals(Arrays.asList(names)));
    }

    private List<String> finder(boolean cardsCome) {
        pager = (controller = Robolectric.buildActivity(PagerActivity.class).setup()).get();
        // If no FindrCardsFragment is attached, finder keeps its earlier value.
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments())
            if (fragment instanceof FindrCardsFragment) finder = fragment.getView();
        // With cardsCome false the names are read at once, possibly none, for tests that expect no
        // cards.
        if (cardsCome) await("cards", () -> !cards(R.id.card_stack_view).isEmpty());
        return cards(R.id.card_stack_view);
    }

    /** The names on a stack's cards, the top one first. */
    private List<String> cards(int stack) {
        List<String> names = new ArrayList<>();
        ViewGroup cards = finder.findViewById(stack);
        // Walks from the last child to the first because the last child added is drawn on top;
        // with layout children bob then ann, the result is ann, bob.
        for (int i = cards.getChildCount() - 1; i >= 0; i--)
            names.add(((TextView) cards.getChildAt(i).findViewById(R.id.name_textview)).getText().toString());
        return names;
    }

    private void press(int button) {
        finder.findViewById(button).performClick();
        // Idling runs the work the click posted to the main looper before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) activity.findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Wraps checked exceptions so Parse calls can sit inside await's BooleanSupplier lambdas.
     */
    private static <T> T get(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean liked(ParseUser by, ParseUser to, boolean liked) {
        List<Match> rows = get(() -> ParseQuery.getQuery(Match.class).whereEqualTo("byUser", by).whereEqualTo("toUser", to).find());
        // True only for exactly one Match row from by to to, so a duplicate answer for the pair
        // fails the check just as a missing one does.
        return rows.size() == 1 && rows.get(0).getIsLiked() == liked;
    }

    private static Date hoursFromNow(double hours) {
        // The cast truncates; 2.5 hours gives 9000000 ms.
        return new Date(System.currentTimeMillis() + (long) (hours * 3600000));
    }

    @Test
    public void cardsShowOnlyTheUsersMyPreferencesSelect() throws Exception {
        // Me, at 0, wants women aged 25 to 40 within 10. That keeps ann at 2.5 km and eve at 6,
        // and drops bob for gender, old for age and far at 15 km; the expected list puts ann
        // before eve.
        user("ann", 2, 30, 2.5);
        user("bob", 1, 30, 3);
        user("eve", 2, 35, 6);
        user("old", 2, 50, 3);
        user("far", 2, 30, 15);
        MatchboxUser me = user("me", 1, 30, 0);
        me.setInterestedIn(2);
        me.setMinAge(25);
        me.setMaxAge(40);
        me.setlocationLimit(10);
        me.save();
        assertEquals(Arrays.asList("ann , 30", "eve , 35"), finder(true));
    }

    @Test
    public void cardsLeaveOutHiddenUnfinishedPhotolessViewedAndMeAndCountMiles() throws Exception {
        user("ann", 2, 30, 14);
        // user() leaves the new user signed in, so saving the current user stores the change just
        // made to it.
        user("hid", 2, 30, 1).setProfileHidden(true);
        ParseUser.getCurrentUser().save();
        user("unf", 2, 30, 1).setSignupCompleted(false);
        ParseUser.getCurrentUser().save();
        user("nop", 2, 30, 1).remove("photos");
        ParseUser.getCurrentUser().save();
        MatchboxUser seen = user("seen", 2, 30, 1);
        MatchboxUser me = user("me", 2, 30, 0);
        me.setViewedUser(Collections.singletonList(seen.getObjectId()));
        me.setInterestedIn(2);
        me.setlocationLimit(10);
        // With unit 2 the limit of 10 is counted in miles, so ann at 14 km, about 8.7 miles, is
        // still shown.
        me.setLocationUnit(2);
        me.save();
        assertEquals(Collections.singletonList("ann , 30"), finder(true));
    }

    @Test
    public void buttonsNopeLikeSuperlikeAndUndo() throws Exception {
        // Candidates at 2.5, 3.5 and 4.5 km. Two cards show at a time, so cat comes up only after
        // ann and bob are answered.
        MatchboxUser ann = user("ann", 2, 30, 2.5), bob = user("bob", 2, 30, 3.5), cat = user("cat", 2, 30, 4.5);
        MatchboxUser me = user("me", 1, 30, 0);
        assertEquals(Arrays.asList("ann , 30", "bob , 30"), finder(true));
        press(R.id.dislike_btn1);
        await("nope saved", () -> liked(me, ann, false));
        press(R.id.like_btn1);
        await("like saved", () -> liked(me, bob, true));
        press(R.id.superlike_btn1);
        // A superlike opens Chatting for a single message; the wait covers both the saved Match
        // and the started activity.
        await("superlike saved", () -> liked(me, cat, true) && shadowOf(pager).peekNextStartedActivity() != null);
        Intent chat = shadowOf(pager).getNextStartedActivity();
        assertEquals(Chatting.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("oneMessage", false));
        assertTrue(me.getSuperLikedUser().contains(cat.getObjectId()));
        press(R.id.undo_btn1);
        // Undo puts the last answered card, cat, into the separate undo stack and shows it.
        assertEquals(View.VISIBLE, finder.findViewById(R.id.card_stack_view_undo_relative).getVisibility());
        assertEquals(Collections.singletonList("cat , 30"), cards(R.id.card_stack_view_undo));
    }

    /** The pushes the server was asked to send to a user's installations. */
    private String pushes(String userId) throws Exception {
        // Reads, with the master key, the server's push status rows whose query text contains the
        // user id.
        URLConnection http = new URL(app.getString(R.string.parse_server_url) + "classes/_PushStatus?where="
                + URLEncoder.encode("{\"query\":{\"$regex\":\"" + userId + "\"}}", "UTF-8")).openConnection();
        http.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id));
        http.setRequestProperty("X-Parse-Master-Key", "friendsfirst-master");
        // The \A delimiter makes next() return the whole body as one token.
        try (Scanner body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return body.next();
        }
    }

    @Test
    public void aLikeOfSomeoneWhoLikedMeShowsTheMatchAndPushes() throws Exception {
        MatchboxUser bob = user("bob", 2, 30, 2.5);
        MatchboxUser me = user("me", 1, 30, 0);
        // Bob liked me first, so my like completes a mutual match.
        Match theirs = new Match();
        theirs.setByUser(bob);
        theirs.setToUser(me);
        theirs.setIsLiked(true);
        theirs.save();
        finder(true);
        press(R.id.like_btn1);
        await("match dialog", () -> ShadowDialog.getLatestDialog() != null);
        TextView below = ShadowDialog.getLatestDialog().findViewById(R.id.belowtext_tv);
        assertEquals("You and bob liked each other.", below.getText().toString());
        // The server then marks bob's row likedBack and queues a push for bob that mentions the
        // match.
        await("liked back", () -> get(() -> theirs.fetch().getBoolean("likedBack")));
        await("push", () -> get(() -> pushes(bob.getObjectId())).contains("match"));
    }

    @Test
    public void aSwipedUserDoesNotComeBack() throws Exception {
        user("ann", 2, 30, 2.5);
        user("bob", 2, 30, 3.5);
        MatchboxUser me = user("me", 1, 30, 0);
        finder(true);
        press(R.id.like_btn1);
        // Waits until the viewed list is on the server, since signIn restores the session from
        // there and the new finder must leave ann out.
        await("viewed saved", () -> get(() -> ParseUser.getQuery().get(me.getObjectId()).getList("viewedUsers") != null));
        signIn(me);
        assertEquals(Collections.singletonList("bob , 30"), finder(true));
    }

    @Test
    public void the81stLikeIsRefusedWithTheOutOfLikesDialog() throws Exception {
        MatchboxUser ann = user("ann", 2, 30, 2.5);
        MatchboxUser me = user("me", 1, 30, 0);
        // 80 likes used, and the window ends in 2.5 hours: the next like is refused, ann's card
        // returns in the undo stack and no like is saved.
        me.setTodayslikes(80);
        me.setLikesExpiryDate(hoursFromNow(2.5));
        me.save();
        finder(true);
        press(R.id.like_btn1);
        assertEquals(Collections.singletonList("ann , 30"), cards(R.id.card_stack_view_undo));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String left = ((TextView) dialog.findViewById(R.id.time_remaining)).getText().toString();
        // 2:29 or 2:30 allows for the seconds that pass between setting the expiry and showing the
        // countdown.
        assertTrue(left, left.matches("2:(29|30):\\d+"));
        assertFalse(liked(me, ann, true));
    }

    @Test
    public void buttonsBeforeCardsToastAndLimitsFollowPlusAndTheWindow() throws Exception {
        MatchboxUser me = user("me", 1, 30, 0);
        finder(false);
        // No other users exist, so the no-matches layout appears and no card ever loads.
        await("nobody around", () -> finder.findViewById(R.id.no_matches_layout).getVisibility() == View.VISIBLE);
        press(R.id.like_btn1);
        assertEquals("Cards not loaded yet!!", ShadowToast.getTextOfLatestToast());

        // Per these assertions on the local user, the first superlike is allowed and a second
        // refused, and once the super window has expired one is allowed again.
        assertTrue(me.hasSuperLike());
        assertFalse(me.hasSuperLike());
        me.setSuperExpiryDate(hoursFromNow(-1));
        assertTrue(me.hasSuperLike());
        // A past likes window resets the count, so 80 becomes 1, counting this like. Inside a live
        // window 80 is refused, while a Plus expiry a day ahead allows likes and superlikes until
        // superlikes is set to 10.
        me.setLikesExpiryDate(hoursFromNow(-1));
        me.setTodayslikes(80);
        assertTrue(me.hasLikes());
        assertEquals(1, me.getTodayslikes());
        me.setTodayslikes(80);
        assertFalse(me.hasLikes());
        me.setPlusExpiryDate(hoursFromNow(24));
        assertTrue(me.hasLikes());
        assertTrue(me.hasSuperLike());
        me.setSuperlikes(10);
        assertFalse(me.hasSuperLike());
    }

    private static ParseFile png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty bitmaps of the given size, so each photo can later be told apart by its width.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        ParseFile file = new ParseFile("photo.png", out.toByteArray());
        file.save();
        return file;
    }

    /** Clicks the top card and shows the Profile_watch it starts. */
    private Profile_watch watch() {
        finder.findViewById(R.id.card_stack_view).performClick();
        // Clicking the stack starts Profile_watch for a result; building it from that intent gives
        // it the same extras.
        return Robolectric.buildActivity(Profile_watch.class, shadowOf(pager).getNextStartedActivityForResult().intent).setup().get();
    }

    private int answer(Profile_watch watch) {
        // Hands the watch's result code to the pager as Android would on finish; the assertions
        // read 2 after a report, 1 for a like and 3 for a superlike.
        shadowOf(pager).receiveResult(watch.getIntent(), shadowOf(watch).getResultCode(), null);
        return shadowOf(watch).getResultCode();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        // Depth-first search for the first ListView under the view, used to reach the report
        // menu's list; returns null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (list(((ViewGroup) view).getChildAt(i)) != null) return list(((ViewGroup) view).getChildAt(i));
        return null;
    }

    @Test
    public void profileWatchShowsTheUserAndItsAnswerThrowsTheCard() throws Exception {
        MatchboxUser ann = user("ann", 2, 30, 2.5);
        ann.setAbout("hiking and tea");
        ann.setPhotos(Arrays.asList(png(3, 2), png(5, 4)));
        // Set three days before now, so the profile reads 3 days ago.
        ann.put("lastActive", new Date(System.currentTimeMillis() - 3 * 24 * 3600000L));
        ann.save();
        MatchboxUser bob = user("bob", 2, 30, 3.5), cat = user("cat", 2, 30, 4.5);
        MatchboxUser me = user("me", 1, 30, 0);
        finder(true);
        Profile_watch reported = watch();
        // The profile writes name and age without the space the card uses, and shows ann at 2.5 km
        // as 2 km.
        assertEquals(Arrays.asList("ann ,30", "hiking and tea", "3 days ago", "2 km"), texts(reported,
                R.id.profile_name_tv, R.id.description_tv, R.id.last_active_tv, R.id.distance_away_tv));
        List<Integer> widths = new ArrayList<>();
        ViewGroup photos = reported.findViewById(R.id.profile_pic_viewpager);
        for (int i = 0; i < photos.getChildCount(); i++)
            widths.add(((BitmapDrawable) ((ImageView) photos.getChildAt(i).findViewById(R.id.pager_image)).getDrawable()).getBitmap().getWidth());
        // Sorted so the check does not depend on the pager's child order; widths 3 and 5 show that
        // both uploaded photos appear.
        Collections.sort(widths);
        assertEquals(Arrays.asList(3, 5), widths);

        reported.findViewById(R.id.option_image2).performClick();
        // The report menu opens in its own, newest window; its first item is clicked.
        List<View> windows = WindowInspector.getGlobalWindowViews();
        list(windows.get(windows.size() - 1)).performItemClick(null, 0, 0);
        await("report saved", () -> reported.isFinishing());
        assertEquals(1, ParseQuery.getQuery("Reports").whereEqualTo("byUser", me).whereEqualTo("toUser", ann).count());
        assertEquals(2, answer(reported));
        await("nope saved", () -> liked(me, ann, false));

        // Changes only the local signed-in user; bob at 3.5 km, about 2.17 miles, then shows as 2
        // miles.
        me.setLocationUnit(2);
        Profile_watch liking = watch();
        assertEquals(Arrays.asList("bob ,30", "2 miles"), texts(liking, R.id.profile_name_tv, R.id.distance_away_tv));
        liking.findViewById(R.id.profile_like).performClick();
        assertEquals(1, answer(liking));
        await("like saved", () -> liked(me, bob, true));
        Profile_watch superliking = watch();
        superliking.findViewById(R.id.profile_superlike).performClick();
        assertEquals(3, answer(superliking));
        await("superlike saved", () -> liked(me, cat, true));
    }

    @Test
    public void afterALikeInAProfileTheNextCardShowsAndUndoWorks() throws Exception {
        user("ann", 2, 30, 2.5);
        MatchboxUser bob = user("bob", 2, 30, 3.5);
        MatchboxUser me = user("me", 1, 30, 0);
        finder(true);
        Profile_watch liking = watch();
        // Pausing before the like lets the resume in reload run the finder's reload with bob as
        // the one card left.
        controller.pause();
        liking.findViewById(R.id.profile_like).performClick();
        answer(liking);
        reload("bob , 30");
        press(R.id.dislike_btn1);
        await("nope saved", () -> liked(me, bob, false));
        press(R.id.undo_btn1);
        assertEquals(Collections.singletonList("bob , 30"), cards(R.id.card_stack_view_undo));
    }

    @Test
    public void profileWatchOpensWithoutBirthdayLocationExtraOrUser() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        bob.remove("birthday");
        bob.remove("location");
        bob.save();
        user("me", 2, 30, 0);
        ParseGlobleData.profileViewUser = bob;
        // With no extras, Profile_watch takes its user from ParseGlobleData.profileViewUser; with
        // no location the distance stays empty.
        Profile_watch watch = Robolectric.buildActivity(Profile_watch.class).setup().get();
        assertTrue(texts(watch, R.id.profile_name_tv).get(0).startsWith("bob"));
        assertEquals("", texts(watch, R.id.distance_away_tv).get(0));
        ParseGlobleData.profileViewUser = null;
        // Only checks that opening from Chatting with no user set does not throw.
        Robolectric.buildActivity(Profile_watch.class, new Intent().putExtra("fromActivity", "Chatting")).setup();
    }

    @Test
    public void theUndoCardAnswersForItsOwnUserAfterTheCardsReload() throws Exception {
        MatchboxUser ann = user("ann", 2, 30, 2.5), bob = user("bob", 2, 30, 3.5);
        user("cat", 2, 30, 4.5);
        MatchboxUser me = user("me", 1, 30, 0);
        finder(true);
        press(R.id.dislike_btn1);
        await("nope saved", () -> liked(me, ann, false));
        // Ann's card stays in the undo stack across the reload, so the next superlike must answer
        // for ann, not for bob on top of the new cards.
        press(R.id.undo_btn1);
        controller.pause();
        reload("bob , 30", "cat , 30");
        press(R.id.superlike_btn1);
        await("superlike saved", () -> liked(me, ann, true));
        press(R.id.dislike_btn1);
        await("nope saved", () -> liked(me, bob, false));
        press(R.id.undo_btn1);
        // The same again for bob: after the second reload the like goes to bob, not to cat.
        controller.pause();
        reload("cat , 30");
        press(R.id.like_btn1);
        await("like saved", () -> liked(me, bob, true));
    }

    @Test
    public void aSuperlikeWithNoneLeftBringsBackThatCard() throws Exception {
        user("ann", 2, 30, 2.5);
        user("bob", 2, 30, 3.5);
        MatchboxUser me = user("me", 1, 30, 0);
        // With the superlike window still running none is left, so after liking ann the superlike
        // is refused and bob comes back in the undo stack.
        me.setSuperExpiryDate(hoursFromNow(6));
        me.save();
        finder(true);
        press(R.id.like_btn1);
        press(R.id.superlike_btn1);
        assertEquals(Collections.singletonList("bob , 30"), cards(R.id.card_stack_view_undo));
    }

    @Test
    public void twoQuickSwipesSaveTheirOwnAnswers() throws Exception {
        MatchboxUser ann = user("ann", 2, 30, 2.5), bob = user("bob", 2, 30, 3.5);
        MatchboxUser me = user("me", 1, 30, 0);
        finder(true);
        // Clicked back to back without idling, so both saves run at once; each must still record
        // its own user's answer.
        finder.findViewById(R.id.dislike_btn1).performClick();
        finder.findViewById(R.id.like_btn1).performClick();
        await("both saved", () -> liked(me, ann, false) && liked(me, bob, true));
    }
}
