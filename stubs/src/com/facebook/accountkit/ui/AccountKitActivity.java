// Stand-in for Facebook Account Kit's login screen: a phone field and a submit button; back answers cancelled.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import java.util.UUID;

public class AccountKitActivity extends Activity {

    public enum ResponseType { CODE, TOKEN }

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public EditText phoneField;
    public Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        answer(RESULT_CANCELED, new AccountKitLoginResult(null, null, true));
        phoneField = new EditText(this);
        phoneField.setHint("Phone number");
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        submitButton = new Button(this);
        submitButton.setText("Submit");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit logs in at once with whatever text is entered, even empty. Account Kit's
                // own screen first sends an SMS code and checks it before answering.
                PhoneNumber phone = new PhoneNumber(phoneField.getText().toString());
                AccountKit.setCurrentAccount(new Account(phone));
                AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
                if (configuration.getResponseType() == ResponseType.CODE)
                    answer(RESULT_OK, new AccountKitLoginResult(null, UUID.randomUUID().toString(), false));
                else
                    answer(RESULT_OK, new AccountKitLoginResult(new AccessToken(phone.getPhoneNumber()), null, false));
                finish();
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(phoneField);
        screen.addView(submitButton);
        setContentView(screen);
    }

    private void answer(int resultCode, AccountKitLoginResult result) {
        setResult(resultCode, new Intent().putExtra("account_kit_log_in_result", result));
    }
}
