// Stand-in for the Play store app's billing service: sells the given products (details listed by product id, the order the app reads); only recordPurchase makes one paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> prices;
    private final Map<String, String> purchases = new LinkedHashMap<>();

    public StoreStandIn(Context context, Map<String, String> prices) {
        this.context = context;
        this.prices = prices;
    }

    public void recordPurchase(String productId) {
        try {
            purchases.put(productId, new JSONObject().put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("autoRenewing", true)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : new TreeSet<>(skusBundle.getStringArrayList("ITEM_ID_LIST"))) {
                // Each detail holds only productId and price, while the Play store's details also
                // carry fields such as title, description and type.
                if (prices.containsKey(id))
                    details.add(new JSONObject().put("productId", id).put("price", prices.get(id)).toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!prices.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }
        Intent buy = new Intent(context, BuyActivity.class).putExtra("INAPP_PURCHASE_DATA", purchases.get(sku));
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < purchases.size(); i++) signatures.add("");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        // Every signature is an empty string here, whereas the Play store signs each purchase data
        // string with the app's key.
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
