// Stand-in for the Play store app's purchase screen: ends at once, paid only for a purchase the store stand-in recorded, else cancelled by the user.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String purchase = getIntent().getStringExtra("INAPP_PURCHASE_DATA");
        Intent result = new Intent();
        if (purchase == null) {
            setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
        } else {
            setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
        }
        finish();
    }
}
