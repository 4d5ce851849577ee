/*
 * Robolectric tests of the Plus subscription flows, run against the Parse server and the store
 * object that AppTest provides. Purchases go through buy(): it clicks a plan in the offer dialog,
 * routes the BuyActivity's result back to the host under the intent-sender request code and waits
 * for the offer to close. Whether a purchase succeeds follows what was recorded with
 * store.recordPurchase, and assertExpiry checks the expiry saved on the server. Other tests cover
 * the GetPlus switches, the searched location and phone verification through AccountKitActivity,
 * always reading saved values from a fresh server copy.
 */
package com.drasalio.friendsfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlusTest extends AppTest {

    @Before
    public void signOutOfAccountKit() {
        // Logs out of AccountKit so no phone login carries over from another test.
        AccountKit.logOut();
    }

    private static PagerActivity pager() {
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
        // Runs the work posted during startup before the test clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    private static MatchboxUser onServer(ParseUser user) {
        try {
            // A fresh copy from the server, so assertions see what was saved rather than the local
            // object.
            return (MatchboxUser) ParseUser.getQuery().get(user.getObjectId());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /** The Plus dialog shown under the tag, once its view is up. */
    private static View dialog(FragmentActivity activity, String tag) {
        // The one-element array lets the lambda hand out the fragment it found.
        Fragment[] shown = new Fragment[1];
        // Waits for resumed, not just found, so the view is up and its texts are set.
        await("the Plus offer", () -> (shown[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && shown[0].isResumed());
        return shown[0].getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static final List<String> PRICES = Arrays.asList("$9.99", "$24.99", "$39.99", "$59.99");

    private static List<String> prices(View offer) {
        return Arrays.asList(text(offer, R.id.onemonth_price), text(offer, R.id.threemonths_price),
                text(offer, R.id.sixmonths_price), text(offer, R.id.oneyear_price));
    }

    /** Clicks a plan in the Plus offer shown over the host and feeds the store's answer back, as Android would. */
    private static void buy(FragmentActivity host, int plan) {
        View plans = dialog(host, "plus");
        // Taken before the click so the wait at the end can check that this same fragment was
        // removed.
        Fragment offer = host.getSupportFragmentManager().findFragmentByTag("plus");
        plans.findViewById(plan).performClick();
        // The purchase starts through an IntentSender, and its result must come back under this
        // request code.
        int request = shadowOf(host).getLastIntentSenderRequest().requestCode;
        BuyActivity buy = next(host, BuyActivity.class);
        shadowOf(host).internalCallDispatchActivityResult(null, request, shadowOf(buy).getResultCode(),
                shadowOf(buy).getResultIntent());
        await("offer closed", () -> !offer.isAdded());
    }

    private static void assertExpiry(MatchboxUser me, int months) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, months);
        // The expected date is now plus the months. One minute of tolerance covers the gap between
        // the app's save and this check, so a 3-month plan saved 10 seconds ago still matches.
        await(months + " months of Plus saved", () -> onServer(me).getPlusExpiryDate() != null
                && Math.abs(onServer(me).getPlusExpiryDate().getTime() - expected.getTimeInMillis()) < 60000);
    }

    @Test
    public void plusOfferShowsPricesAndABoughtPlanMakesAPlusUser() throws Exception {
        MatchboxUser me = user("ann", 2, 30, 0);
        PagerActivity pager = pager();
        pager.findViewById(R.id.get_matchbox_plus_layout).performClick();
        assertEquals(PRICES, prices(dialog(pager, "plus")));

        // No purchase was recorded in the store, so this buy leaves the user without Plus, locally
        // and on the server.
        buy(pager, R.id.month_buy);
        assertFalse(me.isPlusUser());
        assertNull(onServer(me).getPlusExpiryDate());

        store.recordPurchase("threemonths");
        pager.findViewById(R.id.get_matchbox_plus_layout).performClick();
        buy(pager, R.id.threemonths_buy);
        assertExpiry(me, 3);
        // With Plus active, the same button opens GetPlus instead of the offer.
        pager.findViewById(R.id.get_matchbox_plus_layout).performClick();
        next(pager, GetPlus.class);
    }

    @Test
    public void expiredPlusShowsTheOfferAgain() throws Exception {
        MatchboxUser me = user("bea", 2, 30, 0);
        // Expired a minute ago, so the offer shows again together with the expiry toast.
        me.setPlusExpiryDate(new Date(System.currentTimeMillis() - 60000));
        me.save();
        PagerActivity pager = pager();
        store.recordPurchase("oneyear");
        pager.findViewById(R.id.get_matchbox_plus_layout).performClick();
        dialog(pager, "plus");
        assertEquals("Subscription Expired", ShadowToast.getTextOfLatestToast().trim());
        buy(pager, R.id.year_buy);
        assertExpiry(me, 12);
        assertTrue(me.isPlusUser());
    }

    @Test
    public void listedPurchaseIsRestoredAtStart() throws Exception {
        MatchboxUser me = user("cat", 2, 30, 0);
        store.recordPurchase("sixmonths");
        // A purchase already listed in the store is restored at start, with no click.
        pager();
        assertExpiry(me, 6);
    }

    @Test
    public void finderAndSettingsOffersShowThePricesAndBuyThroughTheStore() throws Exception {
        user("dan", 1, 30, 1);
        MatchboxUser me = user("eva", 2, 30, 0);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR, 6);
        me.setLikesExpiryDate(later.getTime());
        me.setTodayslikes(80);
        me.save();
        PagerActivity pager = pager();
        await("a card", () -> ((ViewGroup) pager.findViewById(R.id.card_stack_view)).getChildCount() > 0);
        // 80 likes used inside a six-hour window, so the like opens the out-of-likes dialog, whose
        // bottom part leads to the offer.
        pager.findViewById(R.id.like_btn1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_linear).performClick();
        assertEquals(PRICES, prices(dialog(pager, "plus")));
        store.recordPurchase("sixmonths");
        buy(pager, R.id.sixmonths_buy);
        assertExpiry(me, 6);

        GetPlus settings = Robolectric.buildActivity(GetPlus.class).setup().get();
        // In settings the age switch opens the same offer here.
        settings.findViewById(R.id.gp_age_switch).performClick();
        assertEquals(PRICES, prices(dialog(settings, "plus")));
        store.recordPurchase("oneyear");
        buy(settings, R.id.year_buy);
        assertExpiry(me, 12);
    }

    private static boolean checked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    @Test
    public void plusSettingsAreSavedOnDoneAndOnBack() throws Exception {
        MatchboxUser me = user("fay", 2, 30, 0);
        me.sethideAge(true);
        me.setshowMostActive(true);
        me.save();
        GetPlus settings = Robolectric.buildActivity(GetPlus.class).setup().get();
        // The switches start from the saved values.
        assertTrue(checked(settings, R.id.gp_age_switch));
        assertFalse(checked(settings, R.id.gp_distance_switch));
        assertFalse(checked(settings, R.id.liked_people));
        assertTrue(checked(settings, R.id.recent_active));
        settings.findViewById(R.id.liked_people).performClick();
        settings.findViewById(R.id.recent_active).performClick();
        settings.findViewById(R.id.done_btn).performClick();
        await("saved", settings::isFinishing);
        MatchboxUser saved = onServer(me);
        assertTrue(saved.getiLikedOnly());
        assertFalse(saved.getshowMostActive());
        assertTrue(saved.gethideAge());

        GetPlus again = Robolectric.buildActivity(GetPlus.class).setup().get();
        assertTrue(checked(again, R.id.liked_people));
        again.findViewById(R.id.liked_people).performClick();
        // Back saves the settings the same way done does.
        again.onBackPressed();
        await("saved", again::isFinishing);
        assertFalse(onServer(me).getiLikedOnly());

        GetPlus refused = Robolectric.buildActivity(GetPlus.class).setup().get();
        signOutElsewhere(me);
        // Cleared so the wait sees only a toast from this refused save.
        ShadowToast.reset();
        refused.findViewById(R.id.done_btn).performClick();
        await("refused", () -> ShadowToast.getTextOfLatestToast() != null);
        // After a refused save the screen stays open.
        assertFalse(refused.isFinishing());
    }

    @Test
    public void changedLocationIsSavedAsSearchedLocation() throws Exception {
        MatchboxUser me = user("gil", 1, 30, 0);
        GetPlus settings = Robolectric.buildActivity(GetPlus.class).setup().get();
        settings.findViewById(R.id.gp_change_location_btn).performClick();
        PlaceAutocompleteActivity search = next(settings, PlaceAutocompleteActivity.class);
        // The place search is filled in and confirmed by hand, and its result is handed back to
        // settings.
        search.nameField.setText("Lisbon");
        search.latitudeField.setText("38.72");
        search.longitudeField.setText("-9.14");
        search.doneButton.performClick();
        shadowOf(settings).receiveResult(search.getIntent(), shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        // The label reads as the test expects, with two spaces before the colon.
        assertEquals("Searched Location  : Lisbon", text(settings.getWindow().getDecorView(), R.id.searched_location));
        await("searched location saved", () -> onServer(me).getParseGeoPoint("searchedLocation") != null);
        ParseGeoPoint point = onServer(me).getParseGeoPoint("searchedLocation");
        assertEquals(38.72, point.getLatitude(), 1e-6);
        assertEquals(-9.14, point.getLongitude(), 1e-6);
    }

    private static AccountKitActivity verification(PagerActivity pager) {
        // Moves the main looper clock five seconds ahead; with no phone saved, the pager starts
        // verification within that time.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        return next(pager, AccountKitActivity.class);
    }

    private static void answer(PagerActivity pager, AccountKitActivity login) {
        shadowOf(pager).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Idles so the pager finishes handling the result before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneVerificationSavesThePhoneAndCancelSavesNothing() throws Exception {
        MatchboxUser me = user("hal", 1, 30, 0);
        me.remove("phone");
        me.save();
        PagerActivity pager = pager();
        AccountKitActivity login = verification(pager);
        login.onBackPressed();
        answer(pager, login);
        assertEquals("Login Cancelled", ShadowToast.getTextOfLatestToast());
        // Cancelling saves nothing, neither on the local user nor on the server.
        assertNull(me.get("phone"));
        assertNull(onServer(me).get("phone"));

        pager = pager();
        login = verification(pager);
        login.phoneField.setText("+1 555 0100");
        login.submitButton.performClick();
        answer(pager, login);
        await("phone saved", () -> "+1 555 0100".equals(onServer(me).getString("phone")));

        pager = pager();
        // Now that a phone is saved, five seconds pass with no activity started.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(shadowOf(pager).peekNextStartedActivity());
    }
}
