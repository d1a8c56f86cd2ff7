/*
 * Keeps in-memory lookups of product details keyed by SKU and of purchases keyed by purchase id.
 * They are filled through the package-private put methods and read through the public getters and
 * has-checks. Both maps are plain HashMaps with no locking, and a put with an existing key
 * replaces the earlier entry.
 */
package com.yr.gamesdk.googlepay.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseCache {
    Map<String, SkuDetails> skuDetails = new HashMap<>();
    Map<String, Purchase> purchases = new HashMap<>();

    PurchaseCache()
    {

    }


    public SkuDetails getSkuDetails(String productId) {
        return skuDetails.get(productId);
    }

    public Purchase getPurchase(String purchaseId) {
        return purchases.get(purchaseId);
    }

    public boolean hasPurchase(String purchaseId) {
        return purchases.containsKey(purchaseId);
    }

    public boolean hasSkuDetails(String productId) {
        return skuDetails.containsKey(productId);
    }

    public void removePurchase(String purchaseId) {
        if (purchases.containsKey(purchaseId)) {
            purchases.remove(purchaseId);
        }
    }

    /**
     * Returns a new list, so callers can change it without altering the cache.
     */
    List<String> getPurchaseIds() {
        return new ArrayList<>(purchases.keySet());
    }

    /**
     * Scans every cached purchase; the order of the returned ids follows HashMap iteration, so it
     * is unspecified.
     */
    List<String> getPurchaseIdsByType(String productType) {
        List<String> ids = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            if (purchase.getProductType().equals(productType)) {
                ids.add(purchase.getPurchaseId());
            }
        }
        return ids;
    }

    List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    void putSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void putPurchase(Purchase details) {
        purchases.put(details.getPurchaseId(), details);
    }
}
