// Plain stand-in for the Play Store's in-app billing service (not the real Play Store), used because
// billing can't be had here. It never takes money: its buy screen always cancels; a paid purchase
// exists only when a test hands one in with addPurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    // sku -> details JSON
    private final Map<String, String> mProducts = new LinkedHashMap<>();
    private final List<Owned> mPurchases = new ArrayList<>();

    private static class Owned {
        final String sku;
        final String token;
        final String json;
        final String signature;

        Owned(String sku, String token, String json, String signature) {
            this.sku = sku;
            this.token = token;
            this.json = json;
            this.signature = signature;
        }
    }

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    /** Registers an "inapp" product that getSkuDetails answers and getBuyIntent accepts. */
    public synchronized void addProduct(String sku, long priceMicros, String currencyCode, String title) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", "inapp");
            o.put("price", String.format(Locale.US, "%s %.2f", currencyCode, priceMicros / 1000000.0));
            o.put("price_amount_micros", priceMicros);
            o.put("price_currency_code", currencyCode);
            o.put("title", title);
            o.put("description", title);
            mProducts.put(sku, o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hands in a paid purchase (JSON with productId and purchaseToken, signed by the test's own key).
     * It replaces an owned purchase of the same sku.
     */
    public synchronized void addPurchase(String purchaseJson, String signature) {
        String sku;
        String token;
        try {
            JSONObject o = new JSONObject(purchaseJson);
            sku = o.getString("productId");
            token = o.getString("purchaseToken");
        } catch (JSONException e) {
            throw new IllegalArgumentException("purchase JSON needs productId and purchaseToken", e);
        }
        removeOwned(sku, null);
        mPurchases.add(new Owned(sku, token, purchaseJson, signature));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp at API 3 or above counts as supported; subs gets RESULT_BILLING_UNAVAILABLE
        // here, while Play also supports subscriptions.
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                             Bundle skusBundle) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type)) {
            b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return b;
        }
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            b.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return b;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            String json = mProducts.get(id);
            if (json != null) {
                details.add(json);
            }
        }
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                            String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type)) {
            b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return b;
        }
        if (!mProducts.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return b;
        }
        for (Owned p : mPurchases) {
            if (p.sku.equals(sku)) {
                b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return b;
            }
        }
        // developerPayload is ignored and never appears in purchase data, unlike Play, which
        // returns it in the purchase JSON.
        Intent screen = new Intent(mContext, BuyScreenStandIn.class);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE);
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putParcelable("BUY_INTENT", pi);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type)) {
            b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return b;
        }
        // continuationToken is ignored, and all owned purchases come in one reply without
        // INAPP_CONTINUATION_TOKEN, where Play may split them into pages.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> sigs = new ArrayList<>();
        for (Owned p : mPurchases) {
            skus.add(p.sku);
            data.add(p.json);
            sigs.add(p.signature);
        }
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        if (purchaseToken == null || !removeOwned(null, purchaseToken)) {
            return RESULT_ITEM_NOT_OWNED;
        }
        return RESULT_OK;
    }

    // Removes the owned purchase matching sku or token; true if one was removed.
    private boolean removeOwned(String sku, String token) {
        Iterator<Owned> it = mPurchases.iterator();
        while (it.hasNext()) {
            Owned p = it.next();
            if ((sku != null && p.sku.equals(sku)) || (token != null && p.token.equals(token))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }
}
