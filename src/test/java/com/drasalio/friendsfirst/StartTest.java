/*
 * Checks that the splash screen, with nobody signed in, starts nothing at first and opens
 * SigningActivity once three seconds pass.
 */
package com.drasalio.friendsfirst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {

    @Test
    public void splashOpensSigningWhenSignedOut() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Moves the main looper's clock forward, running the splash's delayed post.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SigningActivity.class.getName(), next.getComponent().getClassName());
    }
}
