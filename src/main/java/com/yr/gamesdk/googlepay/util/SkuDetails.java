/*
 * Parses one product's JSON in the constructor. Missing keys become empty strings or zero through
 * the opt* reads, while text that is not a JSON object throws JSONException. Only the sku, the
 * price in micros and the currency code have getters.
 */
package com.yr.gamesdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as answered by Play billing's getSkuDetails.
 */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        // The price in millionths of the currency unit, so 0.99 arrives as 990000.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        // Type, price text, title and description are read here and nowhere else.
        return "SkuDetails(sku:" + mSku + ", type:" + mType + ", price:" + mPrice
                + ", title:" + mTitle + ", description:" + mDescription + "):" + mJson;
    }
}
