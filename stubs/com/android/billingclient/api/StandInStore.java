/* Stand-in for the store's billing library, which no registry serves here (see README). */
package com.android.billingclient.api;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store behind BillingClient, in memory. It starts empty and answers unpaid: a purchase flow
 * is canceled. Only a test's own call adds a product, an owned purchase or the next flow's outcome.
 */
public final class StandInStore {
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<PurchaseHistoryRecord>> history = new HashMap<>();
    private static final Set<String> acknowledged = new HashSet<>();
    private static BillingResult flowResult;
    private static List<Purchase> flowPurchases;

    static {
        reset();
    }

    private StandInStore() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        history.clear();
        acknowledged.clear();
        // Flows start canceled, where the library's flow would open the store's purchase screen
        // for the user.
        setNextFlowOutcome(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    public static synchronized void putSkuDetails(SkuDetails skuDetails) {
        catalogue.put(skuDetails.getSku(), skuDetails);
    }

    public static synchronized void putPurchase(String skuType, Purchase purchase) {
        owned.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
        // History keeps every purchase of a SKU, while the library's history query gives only the
        // most recent one per product.
        history.computeIfAbsent(skuType, type -> new ArrayList<>()).add(new PurchaseHistoryRecord(purchase));
    }

    /** The outcome that the next purchase flow reports; after it, flows are canceled again. */
    public static synchronized void setNextFlowOutcome(int responseCode, Purchase... purchases) {
        flowResult = new BillingResult(responseCode, "");
        flowPurchases = purchases.length == 0 ? null : new ArrayList<>(Arrays.asList(purchases));
    }

    public static synchronized List<Purchase> owned(String skuType) {
        return new ArrayList<>(owned.getOrDefault(skuType, new ArrayList<>()));
    }

    public static synchronized boolean isAcknowledged(String purchaseToken) {
        return acknowledged.contains(purchaseToken);
    }

    static synchronized List<PurchaseHistoryRecord> history(String skuType) {
        return new ArrayList<>(history.getOrDefault(skuType, new ArrayList<>()));
    }

    static synchronized List<SkuDetails> details(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(skuType)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        if (find(purchaseToken) == null) {
            return false;
        }
        acknowledged.add(purchaseToken);
        return true;
    }

    static synchronized boolean consume(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        for (List<Purchase> purchases : owned.values()) {
            // The history record stays after consuming, as the library's history also lists
            // consumed purchases.
            purchases.remove(purchase);
        }
        return purchase != null;
    }

    /** Reports the next flow's outcome to listener on handler; what it bought is owned from then on. */
    static synchronized void runFlow(String skuType, PurchasesUpdatedListener listener, Handler handler) {
        BillingResult result = flowResult;
        List<Purchase> purchases = flowPurchases;
        setNextFlowOutcome(BillingClient.BillingResponseCode.USER_CANCELED);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                putPurchase(skuType, purchase);
            }
        }
        handler.post(() -> listener.onPurchasesUpdated(result, purchases));
    }

    private static Purchase find(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
