/*
 * Parses one purchase's JSON once, in the constructor, into final fields. The raw JSON and the
 * signature are kept exactly as given and are returned by getOriginalJson and getSignature. Each
 * field is read with an opt* call, so a missing key gives an empty string or zero instead of an
 * error. The item type comes from the caller, not from the JSON.
 */
package com.yr.gamesdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as reported by Play billing (the purchase JSON plus its signature).
 * The purchase id is the product id (sku).
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Text that is not a JSON object throws JSONException here, and the constructor fails
        // before any parsed field is set.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    /**
     * Returns the same value as getItemType.
     */
    public String getProductType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Returns the sku, not the orderId, so two purchases of the same product give the same id.
     */
    public String getPurchaseId() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        // orderId, packageName, purchaseTime and purchaseState have no getters and show up only
        // here.
        return "Purchase(type:" + mItemType + ", sku:" + mSku + ", orderId:" + mOrderId
                + ", package:" + mPackageName + ", time:" + mPurchaseTime
                + ", state:" + mPurchaseState + "):" + mOriginalJson;
    }
}
