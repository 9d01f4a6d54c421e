/*
 * Sells Google Play in-app products through the bound billing service. init binds it, and the
 * connection callbacks set or clear the service field that every store call reads through store().
 * Price queries, completing a purchase and order checks run in StoreTask, while pay fetches the
 * buy intent on the calling thread and opens the purchase screen. The screen's answer arrives in
 * onActivityResult, which consumes the purchase before reporting it to the listener saved by the
 * last pay. init must come first, since it sets the activity every call uses.
 */
package com.mitetor.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULUProduct;
import com.mitetor.Bean.ULURole;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUGetProductListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.mitetor.uluinterface.ULUcheckOrderListenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Play purchases through the in-app billing service: prices, the purchase screen (request
 * code 10001, answered in onActivityResult) and consuming what was bought. Store calls that may
 * wait run off the main thread; listeners are called on it.
 */
public class GooglePayManager {

    private static final int API_VERSION = 3;
    /**
     * Public so the host can match it; onActivityResult itself never reads the request code.
     */
    public static final int REQUEST_CODE = 10001;
    private static final String ITEM_TYPE = "inapp";
    private static final int RESPONSE_OK = 0;

    private static GooglePayManager instance = null;

    private Activity activity;
    private ServiceConnection connection;
    /**
     * Null until onServiceConnected arrives after bindService, and null again after a disconnect
     * or destroy. Calls made in between fail in store() with "not connected".
     */
    private IInAppBillingService service;
    /**
     * Set by each pay and read by onActivityResult, so only the latest pay hears a screen's
     * answer.
     */
    private ULUPayListenter payListener;

    private GooglePayManager() {
    }

    public static synchronized GooglePayManager getInstance() {
        if (instance == null) {
            instance = new GooglePayManager();
        }
        return instance;
    }

    /** Connects to the store; the listener hears of it only when the store can't be reached. */
    public void init(String appId, ULUListener listener) {
        activity = ULUManager.getInstance().getActivity();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // A false return means no billing service was found. A true return still leaves service
        // null until onServiceConnected runs.
        if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onInitFail("Google Play billing is unavailable");
        }
    }

    /** Answers one product for each sku, in the order asked, null where the store has none. */
    public void getProductList(final ArrayList<String> skus, final ULUGetProductListener listener) {
        new StoreTask<List<ULUProduct>>() {
            @Override
            List<ULUProduct> work() throws Exception {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                // check turns a non-zero reply code into an exception, which StoreTask hands to
                // onQueryFail.
                Bundle details = check(store().getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE, query));
                // Keyed by productId so the answer can be rebuilt in the order of skus. For
                // example, asking ["no_such_sku", "gem_550"] gives [null, gem_550's product], and
                // a sku asked twice gets the same product twice.
                Map<String, ULUProduct> found = new HashMap<>();
                for (String detail : details.getStringArrayList("DETAILS_LIST")) {
                    JSONObject product = new JSONObject(detail);
                    found.put(product.getString("productId"),
                            new ULUProduct(product.getString("price"), product.getString("price_currency_code")));
                }
                List<ULUProduct> products = new ArrayList<>();
                for (String sku : skus) {
                    products.add(found.get(sku));
                }
                return products;
            }

            @Override
            void done(List<ULUProduct> products) {
                listener.onQuerySuccess(products);
            }

            @Override
            void failed(String reason) {
                listener.onQueryFail(reason);
            }
        }.execute();
    }

    /** Opens the store's purchase screen for the order's product; extraData travels with it. */
    public void pay(ULUOrder order, ULURole role, ULUPayListenter payListener) {
        this.payListener = payListener;
        try {
            // Runs on the calling thread. An unconnected store, a non-zero reply or a failed
            // screen launch all land in the catch and reach the listener with code "-1".
            Bundle buy = check(store().getBuyIntent(API_VERSION, activity.getPackageName(),
                    order.getUluProductId(), ITEM_TYPE, order.getExtraData()));
            PendingIntent screen = buy.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(screen.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            payListener.onPayFail("-1", e.getMessage());
        }
    }

    /** The purchase screen's answer: a completed purchase is consumed, then reported. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copied to a final local so the background consume reports to this purchase's listener,
        // even if pay is called again before the consume ends.
        final ULUPayListenter listener = payListener;
        // Missing data counts as -1, while data without RESPONSE_CODE counts as success;
        // resultCode must still be RESULT_OK.
        int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            // Example: the player backs out, which gives RESULT_CANCELED, so the listener gets the
            // code and "cancelled".
            listener.onPayFail(String.valueOf(response), resultCode == Activity.RESULT_CANCELED ? "cancelled" : "failed");
            return;
        }
        final String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
        // The purchase is reported as paid only after consume succeeds. If consume fails, the
        // purchase stays owned and unconsumed for checkOrder to find.
        new StoreTask<String>() {
            @Override
            String work() throws Exception {
                return consume(purchase);
            }

            @Override
            void done(String orderId) {
                listener.onPaySuccess(orderId);
            }

            @Override
            void failed(String reason) {
                listener.onPayFail("-1", reason);
            }
        }.execute();
    }

    /** Consumes the purchases that were paid and not consumed, and reports their order ids. */
    public void checkOrder(final ULUcheckOrderListenter listener) {
        new StoreTask<List<String>>() {
            @Override
            List<String> work() throws Exception {
                Bundle owned = check(store().getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, null));
                List<String> orderIds = new ArrayList<>();
                // Purchases are consumed one by one, in the store's order. The first failure ends
                // the task with onCheckFail, and purchases already consumed by then are not
                // reported.
                for (String purchase : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    orderIds.add(consume(purchase));
                }
                return orderIds;
            }

            @Override
            void done(List<String> orderIds) {
                listener.onCheckSuccess(orderIds);
            }

            @Override
            void failed(String reason) {
                listener.onCheckFail(reason);
            }
        }.execute();
    }

    public void destroy() {
        // Clearing connection makes a second destroy skip unbindService. Clearing service makes
        // later store calls fail with "not connected".
        if (connection != null) {
            activity.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    /**
     * Every store call goes through here, so an unbound service becomes a RemoteException that the
     * caller's catch or StoreTask reports.
     */
    private IInAppBillingService store() throws RemoteException {
        if (service == null) {
            throw new RemoteException("Google Play billing is not connected");
        }
        return service;
    }

    /**
     * Bundle.getInt gives 0 for a missing RESPONSE_CODE, so a reply without that key passes as
     * success.
     */
    private static Bundle check(Bundle reply) throws RemoteException {
        int code = reply.getInt("RESPONSE_CODE");
        if (code != RESPONSE_OK) {
            throw new RemoteException("Google Play billing answered " + code);
        }
        return reply;
    }

    /** Consumes one purchase and gives its order id. */
    private String consume(String purchaseData) throws Exception {
        // A purchase without purchaseToken or orderId throws JSONException, and callers report it
        // like a store failure.
        JSONObject purchase = new JSONObject(purchaseData);
        int code = store().consumePurchase(API_VERSION, activity.getPackageName(), purchase.getString("purchaseToken"));
        if (code != RESPONSE_OK) {
            throw new RemoteException("consume answered " + code);
        }
        return purchase.getString("orderId");
    }

    /** Store work off the main thread, whose result or failure is handed on on the main thread. */
    private abstract static class StoreTask<T> extends AsyncTask<Void, Void, T> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private String error;

        abstract T work() throws Exception;

        abstract void done(T result);

        abstract void failed(String reason);

        @Override
        protected T doInBackground(Void... voids) {
            try {
                return work();
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so error is never null here and
                // onPostExecute still takes the failure path.
                error = String.valueOf(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(T result) {
            if (error != null) {
                failed(error);
            } else {
                done(result);
            }
        }
    }
}
