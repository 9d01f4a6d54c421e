/*
 * Stand-in for Google Play's billing service (billing service). Products and prices come from
 * products.json beside this file. The purchase screen is answered unpaid, as a buyer who cancels,
 * so it holds no purchases; only a test may make it paid, by overriding paid(). A paid purchase
 * gets an order id and is held until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    /** The action of the purchase screen's intent. */
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final JSONObject products;
    /** Paid purchases not yet consumed, by purchase token. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
        try (InputStream in = PlayBillingStandIn.class.getResourceAsStream("products.json")) {
            products = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException("products.json", e);
        }
    }

    /** Whether the buyer pays on the purchase screen. */
    protected boolean paid() {
        return false;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject product = products.optJSONObject(sku);
                if (product != null) {
                    // Each entry has only productId, type, price and price_currency_code, whereas
                    // Google Play's details also carry title, description and price_amount_micros.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", product.getString("price"))
                            .put("price_currency_code", product.getString("currency")).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.has(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("packageName", packageName)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle reply = response(OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /** What the purchase screen started with this intent gives back to the app. */
    public synchronized Instrumentation.ActivityResult answer(Intent screen) {
        if (!paid()) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        String token = UUID.randomUUID().toString();
        String purchase;
        try {
            purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", screen.getStringExtra("packageName"))
                    .put("productId", screen.getStringExtra("sku"))
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", screen.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, purchase);
        // The signature is left empty, whereas Google Play sends a Base64 RSA signature of the
        // purchase data.
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", ""));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = response(OK);
        // Only the data list is filled and type and continuationToken are ignored, whereas Google
        // Play also returns the SKU and signature lists and pages its answer with a continuation
        // token.
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}
