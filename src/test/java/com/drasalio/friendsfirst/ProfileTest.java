/*
 * Robolectric tests of the profile side of the app, driven by clicking the real screens and then
 * reading the user back from the Parse server. The tests cover a new user's first profile edit in
 * EditProfile, adding a second photo from the Profile tab, saving and reloading match preferences
 * in MatchPrefActivity, and where the Profile tab's buttons lead. pager() stores the controller
 * that profileTab() and the first test's pause/resume rely on, so it must run before them. The
 * helpers user, next, await, lat and lng come from AppTest.
 */
package com.drasalio.friendsfirst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.drasalio.friendsfirst.Fragments.ProfileFragment;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.UUID;

public class ProfileTest extends AppTest {

    /**
     * Robolectric's application, used to build the pager intent and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until pager() runs, and replaced on each call.
     */
    private ActivityController<PagerActivity> pager;

    /**
     * A current user must already exist, or the put below throws; the isNewUser extra selects the
     * new-user path tested in the first test.
     */
    private PagerActivity pager(boolean newUser) {
        MatchboxUser.getCurrentUser().put("phone", "+15550100"); // verified, so Account Kit stays shut
        pager = Robolectric.buildActivity(PagerActivity.class, new Intent(app, PagerActivity.class).putExtra("isNewUser", newUser)).setup();
        return pager.get();
    }

    private View profileTab() {
        // Takes the first attached ProfileFragment; if none is attached, the AssertionError names
        // the missing tab.
        for (android.support.v4.app.Fragment f : pager.get().getSupportFragmentManager().getFragments())
            if (f instanceof ProfileFragment) return f.getView();
        throw new AssertionError("no Profile tab");
    }

    /**
     * The screen must already have asked for a photo, since the next started activity is read as a
     * chooser wrapping ACTION_GET_CONTENT. It writes a real PNG to a temp file and answers the
     * chooser with that file's Uri. It returns the PNG bytes so callers can compare them byte for
     * byte with the file stored on the server.
     */
    private byte[] pickPhoto(Activity screen) throws Exception {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 bitmap keeps the upload small; PNG is lossless, so the quality value of 100 has
        // no effect.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png.toByteArray());
        // The result goes back against the same chooser intent taken above, so the screen sees it
        // as the reply to its own request.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return png.toByteArray();
    }

    private static byte[] read(ParseFile file) throws Exception {
        // Downloads the stored file from its URL; try-with-resources closes the stream even if
        // reading fails.
        try (InputStream in = new URL(file.getUrl()).openStream()) {
            return in.readAllBytes();
        }
    }

    private static MatchboxUser onServer(ParseUser user) throws Exception {
        // A fresh query by objectId, so the assertions see what the server holds rather than the
        // local object; the cast needs the query to return MatchboxUser instances.
        return (MatchboxUser) ParseUser.getQuery().get(user.getObjectId());
    }

    @Test
    public void newUserSavesProfileAndProfileTabShowsIt() throws Exception {
        // A random username keeps repeated runs from clashing with accounts already on the server.
        MatchboxUser me = new MatchboxUser();
        me.setUsername("ann-" + UUID.randomUUID());
        me.setPassword("secret");
        me.signUp();
        // The permission and the last-known GPS fix let the saved location be checked against
        // lat/lng below.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // pager(true) must lead straight to EditProfile and pass newUser on to it.
        EditProfile edit = next(pager(true), EditProfile.class);
        assertTrue(edit.getIntent().getBooleanExtra("newUser", false));
        ((EditText) edit.findViewById(R.id.name_et)).setText("Ann");
        ((EditText) edit.findViewById(R.id.about_et)).setText("Hiking");
        edit.findViewById(R.id.gender_women).performClick();
        edit.findViewById(R.id.birthday_tv).performClick();
        // Today minus 30 years and one day means the 30th birthday was yesterday, so the expected
        // age of 30 holds whether or not the age code counts the birthday itself.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        // The click on birthday_tv is what opened this date picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.add_photo_btn).performClick();
        byte[] photo = pickPhoto(edit);
        // The photo is attached asynchronously, so saving before it appears would save no photo.
        await("photo added", () -> me.getPhotos() != null);
        edit.findViewById(R.id.save_profile_btn).performClick();
        // The screen finishes once the save is done.
        await("profile saved", edit::isFinishing);

        MatchboxUser saved = onServer(me);
        assertEquals("Ann", saved.getName());
        assertEquals("Hiking", saved.getAbout());
        // 2 comes from the gender_women click.
        assertEquals(2, saved.getGender());
        assertEquals(30, saved.getAge());
        assertArrayEquals(photo, read(saved.getPhotos().get(0)));
        assertEquals(lat, saved.getLocation().getLatitude(), 1e-6);
        assertEquals(lng, saved.getLocation().getLongitude(), 1e-6);
        assertTrue(saved.getSignupCompleted());
        // Defaults written on a new user's first save: 3 is both men and women, ages 18 to 55, and
        // 50 in unit 1 (Km). The preferences test expects these same defaults on screen as
        // "18-55+" and "50 Km".
        assertEquals(3, saved.getInterestedIn());
        assertEquals(18, saved.getMinAge());
        assertEquals(55, saved.getMaxAge());
        assertEquals(50, saved.getlocationLimit());
        assertEquals(1, saved.getLocationUnit());

        // Pausing and resuming makes the Profile tab show the freshly saved data before it is
        // read.
        pager.pause().resume();
        View tab = profileTab();
        // Name and age joined by a comma, with the age taken from the birthday picked above.
        assertEquals("Ann, 30", ((TextView) tab.findViewById(R.id.user_name)).getText().toString());
        // The picture loads asynchronously, so the test waits for it.
        await("photo shown", () -> ((ImageView) tab.findViewById(R.id.main_pic_profile)).getDrawable() != null);
    }

    @Test
    public void addImageButtonAddsASecondPhoto() throws Exception {
        MatchboxUser me = user("bea", 2, 28, 0);
        pager(false);
        // add_image_profile must open EditProfile with type "AddImageIntent", which goes straight
        // to the photo chooser.
        profileTab().findViewById(R.id.add_image_profile).performClick();
        EditProfile edit = next(pager.get(), EditProfile.class);
        assertEquals("AddImageIntent", edit.getIntent().getStringExtra("type"));
        byte[] photo = pickPhoto(edit);
        // Polls the server until the photo count reaches 2, so the user created by user() must
        // start with one photo.
        await("second photo saved", () -> {
            try {
                return onServer(me).getPhotos().size() == 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The new photo is appended after the existing one, at index 1.
        assertArrayEquals(photo, read(onServer(me).getPhotos().get(1)));
    }

    private MatchPrefActivity prefs() {
        // Each call opens a new screen, so it shows whatever preferences were last saved.
        return Robolectric.buildActivity(MatchPrefActivity.class).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean on(Activity screen, int id) {
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    private void save(MatchPrefActivity screen) {
        // Clearing the flag first means the assertion below proves that this save set it, not an
        // earlier one.
        ParseGlobleData.update = false;
        screen.findViewById(R.id.save_match_pref).performClick();
        await("preferences saved", screen::isFinishing);
        assertTrue(ParseGlobleData.update);
    }

    @Test
    public void preferencesAreSavedAndShownAgainInMilesAndKm() throws Exception {
        MatchboxUser me = user("cat", 2, 30, 0);
        MatchPrefActivity screen = prefs();
        // A user without saved preferences sees both sexes ticked, ages "18-55+" and "50 Km".
        assertTrue(on(screen, R.id.men_switch) && on(screen, R.id.women_switch));
        assertEquals("18-55+", text(screen, R.id.age_text));
        assertEquals("50 Km", text(screen, R.id.distance_text));

        // Unticking women leaves men only, saved as 1; 2 is women only and 3 is both.
        screen.findViewById(R.id.women_linear).performClick();
        ((RangeBar) screen.findViewById(R.id.age_rangebar)).setRangePinsByValue(25, 40);
        ((RangeBar) screen.findViewById(R.id.distance_range)).setSeekPinByValue(30);
        // Miles are saved as unit 2 and kilometres as unit 1.
        screen.findViewById(R.id.miles_text).performClick();
        save(screen);
        MatchboxUser saved = onServer(me);
        assertEquals(1, saved.getInterestedIn());
        assertEquals(25, saved.getMinAge());
        assertEquals(40, saved.getMaxAge());
        assertEquals(30, saved.getlocationLimit());
        assertEquals(2, saved.getLocationUnit());

        screen = prefs();
        assertTrue(on(screen, R.id.men_switch));
        assertFalse(on(screen, R.id.women_switch));
        assertEquals("25-40", text(screen, R.id.age_text));
        assertEquals("30 Mi", text(screen, R.id.distance_text));
        // Women is already off, so switching men off would leave nothing ticked; the screen ticks
        // women instead, which saves 2, as the next test shows.
        screen.findViewById(R.id.men_linear).performClick();
        screen.findViewById(R.id.kilometeres_text).performClick();
        save(screen);
        saved = onServer(me);
        assertEquals(2, saved.getInterestedIn());
        assertEquals(1, saved.getLocationUnit());
        // The 30 is kept, and only the unit label changes to Km.
        assertEquals("30 Km", text(prefs(), R.id.distance_text));
    }

    @Test
    public void uncheckingBothMenAndWomenLeavesOneTicked() throws Exception {
        user("dot", 2, 30, 0);
        MatchPrefActivity screen = prefs();
        // The first click leaves women only; the second would clear both, so men is ticked back
        // on.
        screen.findViewById(R.id.men_switch).performClick();
        screen.findViewById(R.id.women_switch).performClick();
        assertTrue(on(screen, R.id.men_switch));
        assertFalse(on(screen, R.id.women_switch));
    }

    @Test
    public void profileTabButtonsOpenTheirScreens() throws Exception {
        user("eva", 2, 30, 0);
        PagerActivity activity = pager(false);
        View tab = profileTab();
        tab.findViewById(R.id.edit_profile).performClick();
        // Unlike the add-image button, edit_profile sends no "type" extra.
        assertFalse(next(activity, EditProfile.class).getIntent().hasExtra("type"));
        tab.findViewById(R.id.match_preferences_layout).performClick();
        next(activity, MatchPrefActivity.class);
        tab.findViewById(R.id.appsetting_layout).performClick();
        next(activity, AppSettingsActivity.class);
        tab.findViewById(R.id.share_matchbox_layout).performClick();
        // Sharing is wrapped in a chooser around an ACTION_SEND intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
