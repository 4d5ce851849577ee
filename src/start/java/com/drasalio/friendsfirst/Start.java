/*
 * Runs as a plain Java program: main hands the single test to JUnit, prints each failure's trace
 * and exits with 0 on success or 1 otherwise. The test follows the app's own navigation, taking as
 * the next screen whichever activity the previous one started. It writes each screen as a 480 by
 * 800 PNG under target/screens.
 */
package com.drasalio.friendsfirst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Starts the app in its host, Robolectric: opens the launcher, lets the clock run, prints and saves each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The phone's part (permissions, the store app) is TestFriendsFirstApp's, which Robolectric starts.
        Intent next = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> screen = SplashScreen.class;
        // At most ten screens are visited, and the walk stops early once a screen starts no
        // activity.
        for (int i = 1; screen != null && i <= 10; i++) {
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // Advancing the paused main looper by four seconds runs the messages due in that
            // window, so a screen can start its successor before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            // For example, the first screen is saved as 01-SplashScreen.png.
            File png = save(activity, String.format("%02d-%s.png", i, screen.getSimpleName()));
            System.out.println("Screen " + i + ": " + screen.getSimpleName() + " -> " + png);
            next = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns, so only the first activity a
            // screen started is followed. That same intent, extras included, is what builds the
            // next screen.
            screen = next == null ? null : Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    private static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Forcing an exact 480 by 800 measure and layout makes the drawn view match the bitmap's
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
