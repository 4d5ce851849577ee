/*
 * Shows the splash layout and, after a three-second countdown, routes by session: with no
 * logged-in Parse user it opens SigningActivity, otherwise PagerActivity. Both targets start with
 * NEW_TASK and CLEAR_TASK, which empties the current task, so the splash is not left behind even
 * on the branch that skips finish(). The same routing also sits in the end listener of the dive_in
 * animation.
 */
package com.drasalio.friendsfirst;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.ParseUser;

public class SplashScreen extends AppCompatActivity {

    ImageView flame;
    RelativeLayout content;
    Animation dive_in;
    /**
     * Kept as a field so onDestroy can cancel the countdown.
     */
    CountDownTimer timer;

    String TAG="SplashScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);


        flame = (ImageView) findViewById(R.id.flame_splash);
        content = (RelativeLayout) findViewById(R.id.splash_screen);

        dive_in = AnimationUtils.loadAnimation(this, R.anim.dive_in);
        dive_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The session is read when routing happens, not in onCreate.
                final MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();

                if (currentUser == null) {
                    Intent intent = new Intent(SplashScreen.this, SigningActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    Intent intent = new Intent(SplashScreen.this, PagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // 3000 ms in total with a 1000 ms tick interval; onTick does nothing, so only onFinish has
        // an effect.
        timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                final MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();

                        if (currentUser == null) {
                            Intent intent = new Intent(SplashScreen.this, SigningActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();

                        } else {
                            Intent intent = new Intent(SplashScreen.this, PagerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                    }
        };

        timer.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from starting another activity after the splash has been
        // destroyed, for example when the user leaves during the countdown.
        timer.cancel();
    }


}
