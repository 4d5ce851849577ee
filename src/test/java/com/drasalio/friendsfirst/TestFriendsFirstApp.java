package com.drasalio.friendsfirst;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app as the host installs it (Robolectric picks Test + the Application's name): the phone grants the
 * manifest's normal permissions before the app starts, and has the store app's billing service.
 */
public class TestFriendsFirstApp extends FriendsFirstApp {

    StoreStandIn store;

    @Override
    public void onCreate() {
        // Granted before super.onCreate, so the app's start already sees these permissions.
        shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // LinkedHashMap keeps the products in the order given.
        Map<String, String> prices = new LinkedHashMap<>();
        prices.put("onemonth", "$9.99");
        prices.put("threemonths", "$24.99");
        prices.put("sixmonths", "$39.99");
        prices.put("oneyear", "$59.99");
        store = new StoreStandIn(this, prices);
        // Registered before super.onCreate; the intent must equal the app's own, package included,
        // for the bind to reach store.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Store"), store);
        super.onCreate();
    }
}
