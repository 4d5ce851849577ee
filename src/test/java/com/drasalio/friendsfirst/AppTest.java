package com.drasalio.friendsfirst;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Base of the tests: the app against the local Parse Server, users made for each test around a place of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Latitude lies in [-60, 60) and longitude in [-150, 150). This keeps offsets of a few km well
     * clear of the poles and the date line, and each test's users far from those of other runs.
     */
    protected final double lat = Math.random() * 120 - 60, lng = Math.random() * 300 - 150;

    protected StoreStandIn store;

    @Before
    public void findStore() {
        store = ((TestFriendsFirstApp) RuntimeEnvironment.getApplication()).store;
    }

    @After
    public void resetParse() throws Exception {
        ParseUser.logOut();
        // destroy is private. Calling it clears Parse's static setup so that the next test's app
        // starts anew.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Runs the main looper until the condition holds (Parse answers on other threads). */
    public static void await(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Runs the callbacks Parse has posted to the main thread; the sleep then gives its
            // worker threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last pass runs the callbacks posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A signed-up user with a completed profile, a photo and a verified phone, km north of this test's place; signed in after. */
    protected MatchboxUser user(String name, int gender, int age, double km) throws Exception {
        MatchboxUser user = new MatchboxUser();
        // A random suffix keeps usernames unique on a server shared by all runs.
        user.setUsername(name + "-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -age);
        // An extra day back makes the user exactly age years old at any time of day.
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        ParseFile photo = new ParseFile("photo.png", new byte[]{1, 2, 3, 4});
        photo.save();
        List<ParseFile> photos = new ArrayList<>();
        photos.add(photo);
        user.setName(name);
        user.setGender(gender);
        user.setBirthday(birthday.getTime());
        // One degree of latitude is about 111.2 km, so km = 2.5 adds about 0.0225 degrees.
        user.setLocation(new ParseGeoPoint(lat + km / 111.2, lng));
        user.setPhotos(photos);
        user.setSignupCompleted(true);
        user.put("phone", "+1 555 0199");
        user.setInterestedIn(3);
        user.setMinAge(18);
        user.setMaxAge(55);
        user.setlocationLimit(50);
        user.setLocationUnit(1);
        // signUp made this user the current one, so the user made last is the one signed in.
        user.save();
        return user;
    }

    /** Makes the user the signed-in one, as a restored session. */
    protected static MatchboxUser signIn(ParseUser user) throws Exception {
        return (MatchboxUser) ParseUser.become(user.getSessionToken());
    }

    /** Ends the user's session on the server, as signing out on another phone does: what it sends next is refused. */
    protected static void signOutElsewhere(ParseUser user) throws Exception {
        // The server ends the session, but the local ParseUser still holds the token it revoked.
        HttpURLConnection http = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + "logout").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("X-Parse-Application-Id", RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
        http.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        // Reading the response sends the request; an error status throws.
        http.getInputStream().close();
    }

    /** The activity that the given one started last, built and shown as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // setup runs create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
