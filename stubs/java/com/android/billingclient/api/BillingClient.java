/* Stand-in for the Play Billing library (not the store): only what the game code calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import d.a_2;
import d.b_2;
import d.d_2;
import d.e_2;
import d.f_2;
import d.h;
import d.j_2;
import d.k_2;
import d.l_2;

/**
 * It answers unpaid: it knows only the products and owned purchases that a test's own call gives
 * it, and a purchase flow ends cancelled unless a test's own call set its result. Answers come on
 * the main looper, as the library's do. A consumed purchase is no longer owned; an acknowledged one
 * reports so.
 */
public class BillingClient {
    /**
     * These stores are static, so every client built in a test shares the same products,
     * purchases, flow results and tokens until reset clears them; the library keeps no such store
     * and gets all of this from the Play Store.
     */
    private static final Map<String, ProductDetails> products = new HashMap<>();
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static final Map<String, Purchase> flowResults = new HashMap<>();
    private static final List<String> acknowledgedTokens = new ArrayList<>();
    private static final List<String> consumedTokens = new ArrayList<>();
    private static int nextResponseCode = 0;

    private final k_2 purchasesListener;
    private boolean ready = false;

    private BillingClient(k_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Forgets every product, purchase, flow result and recorded token. */
    public static void reset() {
        products.clear();
        ownedPurchases.clear();
        flowResults.clear();
        acknowledgedTokens.clear();
        consumedTokens.clear();
        nextResponseCode = 0;
    }

    public static void addProduct(ProductDetails details) {
        products.put(details.getProductId(), details);
    }

    public static void addOwnedPurchase(String productType, Purchase purchase) {
        ownedPurchases.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    /** The purchase that the next flow for this product ends with. */
    public static void setFlowResult(String productId, Purchase purchase) {
        flowResults.put(productId, purchase);
    }

    /** The next answer, whichever call it is, carries this response code. */
    public static void setNextResponseCode(int responseCode) {
        nextResponseCode = responseCode;
    }

    public static List<String> getAcknowledgedTokens() {
        return acknowledgedTokens;
    }

    public static List<String> getConsumedTokens() {
        return consumedTokens;
    }

    /** SERVICE_DISCONNECTED (-1) leaves this client disconnected. */
    private BillingResult nextResult() {
        BillingResult result = new BillingResult(nextResponseCode);
        nextResponseCode = 0;
        if (result.getResponseCode() == -1) {
            ready = false;
        }
        return result;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the library binds to the Play Store service through
        // it.
        return new Builder();
    }

    public static class Builder {
        private k_2 listener;

        public Builder setListener(k_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a purchases listener or a call to enablePendingPurchases, while the
         * library's build throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(d_2 listener) {
        BillingResult result = nextResult();
        post(() -> {
            ready = result.getResponseCode() == 0;
            listener.a(result);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The ready flag is never checked here or in the other query, launch, acknowledge and consume
     * calls, so they answer even before a connection; the library answers SERVICE_DISCONNECTED
     * (-1) instead, and here a failure comes only from setNextResponseCode.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, h listener) {
        BillingResult result = nextResult();
        List<ProductDetails> found = new ArrayList<>();
        if (result.getResponseCode() == 0) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = products.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        post(() -> listener.a(result, found));
    }

    public void queryPurchasesAsync(l_2 params, j_2 listener) {
        BillingResult result = nextResult();
        List<Purchase> found = new ArrayList<>();
        if (result.getResponseCode() == 0 && ownedPurchases.containsKey(params.getProductType())) {
            found.addAll(ownedPurchases.get(params.getProductType()));
        }
        post(() -> listener.a(result, found));
    }

    /** Launches at once; the flow then ends with the result a test set, else USER_CANCELED (1). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = nextResult();
        if (launched.getResponseCode() == 0) {
            // Only the first product in the list is read and its offer token is ignored, whereas
            // the library uses the offer token to pick the subscription offer.
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            Purchase purchase = flowResults.remove(details.getProductId());
            post(() -> {
                if (purchase == null) {
                    purchasesListener.a(new BillingResult(1), null);
                } else {
                    addOwnedPurchase(details.getProductType(), purchase);
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    purchasesListener.a(new BillingResult(0), purchases);
                }
            });
        }
        return launched;
    }

    public void acknowledgePurchase(a_2 params, b_2 listener) {
        BillingResult result = nextResult();
        acknowledgedTokens.add(params.getPurchaseToken());
        if (result.getResponseCode() == 0) {
            for (List<Purchase> owned : ownedPurchases.values()) {
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.acknowledged = true;
                    }
                }
            }
        }
        post(() -> listener.a(result));
    }

    public void consumeAsync(e_2 params, f_2 listener) {
        BillingResult result = nextResult();
        consumedTokens.add(params.getPurchaseToken());
        if (result.getResponseCode() == 0) {
            for (List<Purchase> owned : ownedPurchases.values()) {
                owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
            }
        }
        post(() -> listener.a(result, params.getPurchaseToken()));
    }
}
