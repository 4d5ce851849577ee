/*
 * One screen serves both signing up and signing in, chosen by the launching intent's "sign" extra.
 * The button either creates a new MatchboxUser through Parse signup or logs an existing user in.
 * Both callbacks end in signedIn. On error the Parse message is shown and the user stays on this
 * screen. On success PagerActivity starts in a fresh task, and isNewUser tells it which path was
 * taken.
 */
package com.drasalio.friendsfirst;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignupActivity extends AppCompatActivity {

    EditText username_et, password_et;
    TextView signup_btn;
    private boolean isSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Only the exact extra "up" selects sign-up; a missing extra or any other value gives
        // sign-in.
        isSignUp = "up".equals(getIntent().getStringExtra("sign"));
        username_et = (EditText) findViewById(R.id.username_et);
        password_et = (EditText) findViewById(R.id.password_et);
        signup_btn = (TextView) findViewById(R.id.signup_btn);
        signup_btn.setText(isSignUp ? "Sign up" : "Sign in");

        signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is kept as typed, so leading or
                // trailing spaces stay part of the password.
                String username = username_et.getText().toString().trim();
                String password = password_et.getText().toString();
                if (isSignUp) {
                    MatchboxUser user = new MatchboxUser();
                    user.setUsername(username);
                    user.setPassword(password);
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            signedIn(e, true);
                        }
                    });
                } else {
                    ParseUser.logInInBackground(username, password, new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            signedIn(e, false);
                        }
                    });
                }
            }
        });
    }

    private void signedIn(ParseException e, boolean isNewUser) {
        if (e != null) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PagerActivity.class);
        intent.putExtra("isNewUser", isNewUser);
        // Clearing the task removes this form and anything beneath it, so pressing back in
        // PagerActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
