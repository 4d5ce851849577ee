/*
 * Entry screen for signed-out users. Sign-in and sign-up both open SignupActivity and differ only
 * in the "sign" extra, "in" or "up". The terms text opens the terms page through an ACTION_VIEW
 * intent. This activity is not finished when any of these starts, so Back returns here.
 */
package com.drasalio.friendsfirst;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class SigningActivity extends AppCompatActivity {

    TextView sign_in,sign_up,TOS_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing);

        sign_in=(TextView) findViewById(R.id.sign_in_btn);
        sign_up=(TextView) findViewById(R.id.sign_up_btn);
        TOS_tv=(TextView) findViewById(R.id.TOS_tv);

        sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(SigningActivity.this,SignupActivity.class);
                intent.putExtra("sign","in");
                startActivity(intent);
            }
        });

        sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(SigningActivity.this,SignupActivity.class);
                intent.putExtra("sign","up");
                startActivity(intent);

            }
        });

        TOS_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW on a web URI lets the system choose a browser; if no app can handle
                // it, startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/matchbox.html"));
                startActivity(browserIntent);
            }
        });

        
    }


}
