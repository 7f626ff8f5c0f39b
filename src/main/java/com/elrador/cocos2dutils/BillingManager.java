/*
 * Wraps the Play Billing client in one shared instance that connects, loads product details,
 * launches purchases and restores owned purchases. Outcomes go out through static IM calls,
 * carrying either a library response code or this class's own codes 100 to 104. initialize stores
 * the auto-restore flag and calls connect, and the first connection result marks the manager
 * initialized; queryProducts, restorePurchases and purchase check readiness first. Purchases are
 * processed only for product ids registered by queryProducts, and only when their signature
 * verifies against the key given to setPublicKey. When inapp and subs must both be queried, two
 * async responses share one output list and one AtomicInteger, and the second response reports the
 * merged result.
 */
package com.elrador.cocos2dutils;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import d.b_2;
import d.h;
import d.k_2;
import d.l_2;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BillingManager {
    private static BillingManager instance = null;

    /**
     * The private constructor leaves getInstance as the only way to get an instance, created on
     * first call and reused after.
     */
    private BillingManager() {}

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }

        return instance;
    }

    /**
     * Packs the purchase fields a caller needs to record or check it into a JSON string; orderId
     * is left out when the purchase has none, and a JSONException yields an empty string.
     */
    private String purchaseToJson(Purchase p) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("originalJson", p.getOriginalJson());
            jsonObject.put("purchaseTime", p.getPurchaseTime());
            jsonObject.put("signature", p.getSignature());
            jsonObject.put("purchaseToken", p.getPurchaseToken());

            if (p.getOrderId() != null) {
                jsonObject.put("orderId", p.getOrderId());
            }

            return jsonObject.toString();
        } catch (JSONException ignored) {}
        return "";
    }

    /**
     * Returns size random bytes as Base64 without line breaks, e.g. 128 bytes become 172
     * characters; used only as a signature that is expected not to verify.
     */
    private String randomBase64(int size) {
        byte[] bytes = new byte[size];
        Random rand = new Random();
        rand.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * nextFloat is in [0, 1), so multiplied by 26 it truncates to 0..25, which added to 'a' keeps
     * each character within 'a'..'z'.
     */
    private String randomLetters(int size) {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; ++i) {
            sb.append((char) ('a' + (int) (rand.nextFloat() * ('z' - 'a' + 1))));
        }
        return sb.toString();
    }

    /**
     * Starts an async details query and hands its answer to onSkuDetailsResponse; out and code are
     * both null for a single query, or both set when two queries share one result.
     */
    private void querySkuDetails(List<QueryProductDetailsParams.Product> insl, @Nullable List<ProductDetails> out, @Nullable AtomicInteger code) {
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(insl).build(), new h() {
            @Override
            public void a(BillingResult billingResult, List<ProductDetails> list) {
                onSkuDetailsResponse(billingResult, list, out, code);
            }
        });
    }

    /**
     * Same pattern as querySkuDetails for owned purchases of one type, "inapp" or "subs", answered
     * through onPurchasesResponse.
     */
    private synchronized void queryPurchases(String type, @Nullable List<Purchase> out, @Nullable AtomicInteger code) {
        billingClient.queryPurchasesAsync(l_2.a().b(type).a(), new d.j_2() {
            @Override
            public void a(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                onPurchasesResponse(billingResult, list, out, code);
            }
        });
    }

    /**
     * Set by the first connection result and never cleared, so IM.onI fires once even when connect
     * runs again.
     */
    private boolean initialized = false;
    /**
     * Follows the latest connection state; a disconnect clears it, which makes checkReady fail
     * until a later connect succeeds.
     */
    private boolean billingReady = false;
    /**
     * When set, purchase updates whose products have no cached details wait in pendingPurchases
     * instead of being handled at once.
     */
    private boolean autoRestore;

    /**
     * Null until setPublicKey decodes a valid key; while null, purchase and restorePurchases
     * report 101 and verifyPurchase fails for every purchase.
     */
    private PublicKey publicKey = null;

    /**
     * Replaced by a new client on each connect call.
     */
    private BillingClient billingClient;

    /**
     * Details by product id from every successful details response; purchase requires an entry,
     * and the update listener uses it to decide whether a purchase can be handled now.
     */
    private Map<String, ProductDetails> skuDetails = new HashMap<>();
    /**
     * Type by product id as registered through queryProducts: 2 is queried as a subscription and
     * any other value as inapp; type 0 purchases are consumed, while 1 and 2 are acknowledged. Ids
     * missing here are skipped.
     */
    private Map<String, Integer> productTypes = new HashMap<>();

    // When the responses for product details and purchases are not simultaneous
    private HashMap<String, Purchase> pendingPurchases = new HashMap<>();

    /**
     * Product id of the flow in progress, so the purchase-update listener can name it when
     * reporting a cancel or failure; cleared after each update and when launch fails.
     */
    private String pendingSku = null;

    /**
     * Synchronized so the two responses of a joined query run one at a time while they share the
     * output list and code.
     */
    private synchronized void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList, @Nullable List<ProductDetails> skuDetailsOut, @Nullable AtomicInteger skuDetailsCode) {
        // Response code 0 is BillingResponseCode.OK; returned details are cached even when
        // reporting waits for the other half of a joined query.
        if (billingResult.getResponseCode() == 0) {
            for (ProductDetails details : skuDetailsList) {
                skuDetails.put(details.getProductId(), details);
            }

            if (skuDetailsOut != null) {
                skuDetailsOut.addAll(skuDetailsList);
                // With a shared code, the first response sees 9999999 and reports nothing. The
                // second reports the merged list if the first returned 0, or else the first one's
                // code: e.g. first 2, then this one 0, reports onPRF(2).
                if (skuDetailsCode.intValue() == 0) {
                    IM.onPRS(skuDetailsToJson(skuDetailsOut));
                } else if (skuDetailsCode.intValue() != 9999999) {
                    IM.onPRF(skuDetailsCode.intValue());
                }
            } else {
                IM.onPRS(skuDetailsToJson(skuDetailsList));
            }

            // New details can make waiting purchases handleable: any purchase with at least one
            // now-known product is handled and removed, and the rest keep waiting.
            if (autoRestore) {
                // Locks the same map the purchase-update listener fills, since that listener does
                // not hold this object's monitor.
                synchronized (pendingPurchases) {
                    Iterator<Map.Entry<String, Purchase>> iterator = pendingPurchases.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Purchase purchase = iterator.next().getValue();
                        boolean validPurchase = false;
                        for (String productId : purchase.getProducts()) {
                            if (skuDetails.containsKey(productId)) {
                                validPurchase = true;
                                break;
                            }
                        }

                        if (validPurchase) {
                            handlePurchase(purchase);
                            iterator.remove();
                        }
                    }
                }
            }
        } else if (skuDetailsOut != null) {
            // A failed half of a joined query reports its own code only when the other half has
            // already answered.
            if (skuDetailsCode.intValue() != 9999999) {
                IM.onPRF(billingResult.getResponseCode());
            }
        } else {
            IM.onPRF(billingResult.getResponseCode());
            // -1 and 2 are SERVICE_DISCONNECTED and SERVICE_UNAVAILABLE, so a new client is built
            // and connected.
            if (billingResult.getResponseCode() == -1 || billingResult.getResponseCode() == 2) {
                connect();
            }
        }

        // The first of two joined responses stores its own code for the second to read; the second
        // reconnects if either half saw -1 or 2.
        if (skuDetailsOut != null) {
            if (skuDetailsCode.intValue() == 9999999) {
                skuDetailsCode.set(billingResult.getResponseCode());
            } else if (billingResult.getResponseCode() == -1 ||
                    billingResult.getResponseCode() == 2 ||
                    skuDetailsCode.intValue() == -1 ||
                    skuDetailsCode.intValue() == 2) {
                connect();
            }
        }
    }

    /**
     * Handles a live purchase update. For each registered product, a purchase in state 1
     * (PURCHASED) whose signature verifies has types 1 and 2 acknowledged if needed or type 0
     * consumed, then is reported through onPS; a bad signature reports onPF with 103. Other states
     * report nothing.
     */
    private void handlePurchase(Purchase purchase) {
        for (String productId : purchase.getProducts()) {
            if (!productTypes.containsKey(productId)) {
                continue;
            }

            if (purchase.getPurchaseState() == 1) {
                if (SignatureVerifier.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), publicKey)) {
                    if (productTypes.get(productId) == 1 || productTypes.get(productId) == 2) {
                        if (!purchase.isAcknowledged()) {
                            d.a_2 acknowledgePurchaseParams =
                                    d.a_2.b()
                                            .b(purchase.getPurchaseToken())
                                            .a();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new b_2() {
                                @Override
                                public void a(@NonNull BillingResult billingResult) {
                                    // Response 2 gets one retry whose result is not checked; -1
                                    // means the client disconnected, so connect builds a new one.
                                    if (billingResult.getResponseCode() == 2) {
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new b_2() {
                                            @Override
                                            public void a(@NonNull BillingResult billingResult) {

                                            }
                                        });
                                    } else if (billingResult.getResponseCode() == -1) {
                                        connect();
                                    }
                                }
                            });
                        }
                    } else if (productTypes.get(productId) == 0) {
                        final d.e_2 consumeParams =
                                d.e_2.b()
                                        .b(purchase.getPurchaseToken())
                                        .a();

                        // The consume request runs asynchronously, and onPS below is called right
                        // after it is started, without waiting for its result.
                        billingClient.consumeAsync(consumeParams, new d.f_2() {
                            @Override
                            public void a(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() == 2) {
                                    billingClient.consumeAsync(consumeParams, new d.f_2() {
                                        @Override
                                        public void a(BillingResult billingResult, String s) {
                                        }
                                    });
                                } else if (billingResult.getResponseCode() == -1) {
                                    connect();
                                }
                            }
                        });
                    }

                    IM.onPS(purchaseToJson(purchase), productId);
                } else {
                    IM.onPF(productId, 103);
                }
            }
        }
    }

    /**
     * Reports each owned purchase whose signature verifies through IM.onPR, once per registered
     * product. Types 1 and 2 are acknowledged when needed; purchase state is not checked here and
     * nothing is consumed.
     */
    private synchronized void onPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList, @Nullable List<Purchase> purchasesOut, @Nullable AtomicInteger purchasesCode) {
        if (billingResult.getResponseCode() == 0) {
            if (purchasesOut != null) {
                purchasesOut.addAll(purchasesList);
                // In a joined restore, the first response only collects into purchasesOut. The
                // second processes the merged list when the first returned 0, and nothing when the
                // first failed.
                purchasesList = purchasesCode.intValue() == 0 ? purchasesOut : null;
            }

            if (purchasesList != null) {
                for (Purchase purchase : purchasesList) {
                    for (String productId : purchase.getProducts()) {
                        if (!productTypes.containsKey(productId)) {
                            continue;
                        }

                        // Purchases failing verification are skipped without a report here,
                        // whereas handlePurchase reports 103.
                        if (SignatureVerifier.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), publicKey)) {
                            if ((productTypes.get(productId) == 1 || productTypes.get(productId) == 2)) {
                                if (!purchase.isAcknowledged()) {
                                    d.a_2 acknowledgePurchaseParams =
                                            d.a_2.b()
                                                    .b(purchase.getPurchaseToken())
                                                    .a();

                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new b_2() {
                                        @Override
                                        public void a(@NonNull BillingResult billingResult) {
                                            if (billingResult.getResponseCode() == 2) {
                                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new b_2() {
                                                    @Override
                                                    public void a(@NonNull BillingResult billingResult) {

                                                    }
                                                });
                                            } else if (billingResult.getResponseCode() == -1) {
                                                connect();
                                            }
                                        }
                                    });
                                }
                            }

                            IM.onPR(purchaseToJson(purchase), productId);
                        }
                    }
                }
            }
        }

        if (purchasesOut != null) {
            // The first joined response stores its code. The second reports onRC once, with its
            // own failure code or else the first one's: e.g. first 0, then 0, reports onRC(0), and
            // first 2, then 0, reports onRC(2) and reconnects.
            if (purchasesCode.intValue() == 9999999) {
                purchasesCode.set(billingResult.getResponseCode());
            } else {
                if (billingResult.getResponseCode() != 0) {
                    IM.onRC(billingResult.getResponseCode());
                } else {
                    IM.onRC(purchasesCode.intValue());
                }

                if (billingResult.getResponseCode() == -1 ||
                        billingResult.getResponseCode() == 2 ||
                        purchasesCode.intValue() == -1 ||
                        purchasesCode.intValue() == 2) {
                    connect();
                }
            }
        } else {
            // A single query reports its own code and reconnects on -1 or 2.
            IM.onRC(billingResult.getResponseCode());
            if (billingResult.getResponseCode() == -1 ||
                    billingResult.getResponseCode() == 2) {
                connect();
            }
        }
    }

    /**
     * initialized and billingReady come from the connection callback, and billingClient.isReady
     * checks the live client; all must hold.
     */
    private boolean checkReady() {
        return initialized && billingReady && billingClient != null && billingClient.isReady();
    }

    /**
     * Runs on the UI thread after purchase has checked that sku has cached details, so details is
     * not null here.
     */
    private void launchPurchaseFlow(String sku) {
        // Set before launching so the purchase-update listener can report this sku.
        pendingSku = sku;

        ProductDetails details = skuDetails.get(sku);

        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);

        // A subscription flow needs an offer token; the token of the first offer is used.
        if (details.getProductType().equals("subs")) {
            productDetailsParamsBuilder.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
        }

        productDetailsParamsList.add(productDetailsParamsBuilder.build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        // On a nonzero launch code, pendingSku is cleared and the failure is reported here, with a
        // reconnect on -1 or 2.
        if (responseCode != 0) {
            pendingSku = null;
            IM.onPF(sku, responseCode);
            if (responseCode == -1 ||
                    responseCode == 2) {
                connect();
            }
        }
    }

    /**
     * Maps the unit letter of an ISO 8601 billing period: 'W' gives 1, 'M' gives 2, 'Y' gives 3,
     * and any other letter, such as 'D', gives 0.
     */
    private int toPeriodUnit(char unit) {
        switch (unit) {
            case 'W':
                return 1;

            case 'M':
                return 2;

            case 'Y':
                return 3;
        }

        return 0;
    }

    /**
     * Serializes details into a JSON array of ids, texts and prices; any exception leaves the
     * result as an empty string.
     */
    private String skuDetailsToJson(List<ProductDetails> details) {
        String output = "";
        try {
            JSONArray jsonArray = new JSONArray();

            for (ProductDetails skuDetail : details) {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("id", skuDetail.getProductId());
                jsonObject.put("title", skuDetail.getTitle());
                jsonObject.put("description", skuDetail.getDescription());

                // One-time products read their single offer; any other type is treated as a
                // subscription and read from its first offer.
                if (skuDetail.getProductType().equals("inapp")) {
                    jsonObject.put("price", skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    jsonObject.put("priceAmountMicros", skuDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    jsonObject.put("priceCurrencyCode", skuDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                } else {
                    boolean didUseIntroductory = true;

                    // Each free phase fills the introductory fields and clears didUseIntroductory;
                    // each paid phase fills the regular price fields, so a later paid phase
                    // overwrites an earlier one.
                    for (ProductDetails.PricingPhase phase : skuDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList()) {
                        if (phase.getPriceAmountMicros() == 0) {
                            jsonObject.put("introductoryPrice", phase.getFormattedPrice());
                            jsonObject.put("introductoryPriceAmountMicros", phase.getPriceAmountMicros());
                            jsonObject.put("introductoryPriceCurrencyCode", phase.getPriceCurrencyCode());

                            String period = phase.getBillingPeriod();
                            // For a period such as "P1M", the third character 'M' gives unit 2 and
                            // the second character gives count 1.
                            jsonObject.put("introductoryPeriodUnit", toPeriodUnit(period.charAt(2)));
                            jsonObject.put("introductoryPeriodUnitNumber", Integer.parseInt(period.substring(1, 2)));

                            didUseIntroductory = false;
                        } else {
                            jsonObject.put("price", phase.getFormattedPrice());
                            jsonObject.put("priceAmountMicros", phase.getPriceAmountMicros());
                            jsonObject.put("priceCurrencyCode", phase.getPriceCurrencyCode());

                            String period = phase.getBillingPeriod();
                            jsonObject.put("periodUnit", toPeriodUnit(period.charAt(2)));
                            jsonObject.put("periodUnitNumber", Integer.parseInt(period.substring(1, 2)));
                        }
                    }

                    jsonObject.put("didUseIntroductory", didUseIntroductory);
                }

                jsonArray.put(jsonObject);
            }

            output = jsonArray.toString();
        } catch (Exception ignored) {}

        return output;
    }

    /**
     * Registers the types before querying, merged with earlier calls, so a repeated id takes its
     * newest type.
     */
    public void queryProducts(HashMap<String, Integer> skus) {
        if (checkReady()) {
            productTypes.putAll(skus);

            ArrayList<QueryProductDetailsParams.Product> skusInapp = new ArrayList<>();
            ArrayList<QueryProductDetailsParams.Product> skusSubs = new ArrayList<>();

            for (Map.Entry<String, Integer> key : skus.entrySet()) {
                if (key.getValue() == 2) {
                    skusSubs.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(key.getKey())
                            .setProductType("subs")
                            .build());
                } else {
                    skusInapp.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(key.getKey())
                            .setProductType("inapp")
                            .build());
                }
            }

            // When both kinds are requested, the two queries share out and code, so
            // onSkuDetailsResponse reports once for both.
            if (!skusInapp.isEmpty() && !skusSubs.isEmpty()) {
                ArrayList<ProductDetails> out = new ArrayList<>();
                // 9999999 means the other query has not answered yet
                AtomicInteger code = new AtomicInteger(9999999);
                querySkuDetails(skusInapp, out, code);
                querySkuDetails(skusSubs, out, code);
            } else if (!skusInapp.isEmpty()) {
                querySkuDetails(skusInapp, null, null);
            } else if (!skusSubs.isEmpty()) {
                querySkuDetails(skusSubs, null, null);
            }
        } else {
            // 100 is this class's not-ready code, also used by restorePurchases and purchase.
            IM.onPRF(100);
        }
    }

    /**
     * Queries owned purchases for each kind present in productTypes; with no registered products,
     * nothing is queried and no IM call is made.
     */
    public void restorePurchases() {
        if (checkReady()) {
            if (publicKey != null) {
                // A random signature must never verify; if it does, verification has been tampered with
                if (!SignatureVerifier.verifyPurchase(randomLetters(16), randomBase64(128), publicKey)) {
                    boolean hasInapp = false;
                    boolean hasSubs = false;
                    for (Map.Entry<String, Integer> key : productTypes.entrySet()) {
                        if (key.getValue() == 2) {
                            hasSubs = true;
                        } else {
                            hasInapp = true;
                        }
                    }

                    if (hasInapp && hasSubs) {
                        ArrayList<Purchase> out = new ArrayList<>();
                        // 9999999 means the other query has not answered yet
                        AtomicInteger code = new AtomicInteger(9999999);
                        queryPurchases("inapp", out, code);
                        queryPurchases("subs", out, code);
                    } else if (hasInapp) {
                        queryPurchases("inapp", null, null);
                    } else if (hasSubs) {
                        queryPurchases("subs", null, null);
                    }
                } else {
                    IM.onRC(104);
                }
            } else {
                // 101 reports that no public key has been decoded.
                IM.onRC(101);
            }
        } else {
            IM.onRC(100);
        }
    }

    /**
     * A key that fails X.509 RSA decoding leaves publicKey null, so later purchases and restores
     * report 101.
     */
    public void setPublicKey(String key) {
        try {
            publicKey = SignatureVerifier.decodePublicKey(key);
        } catch (IOException ignored) {
            publicKey = null;
        }
    }

    /**
     * Builds a fresh client whose listener receives purchase updates, then starts its connection;
     * other methods call it again after disconnect-type response codes.
     */
    public void connect() {
        billingClient = BillingClient.newBuilder(Cocos2dxActivity.getContext()).setListener(new k_2() {
            @Override
            public void a(BillingResult billingResult, List<Purchase> purchases) {
                // Code 0 with purchases handles or parks each one; 1 (USER_CANCELED) reports a
                // cancel through onPC; any other code reports failure. Each report names
                // pendingSku.
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    synchronized (pendingPurchases) {
                        for (Purchase p : purchases) {
                            boolean validPurchase = false;
                            for (String productId : p.getProducts()) {
                                if (skuDetails.containsKey(productId)) {
                                    validPurchase = true;
                                    break;
                                }
                            }

                            // A purchase with no cached details is parked per product id while
                            // autoRestore is on; otherwise it goes straight to handlePurchase,
                            // which skips unregistered products.
                            if (!validPurchase && autoRestore) {
                                for (String productId : p.getProducts()) {
                                    // Select only the latest purchase
                                    if (!pendingPurchases.containsKey(productId) || pendingPurchases.get(productId).getPurchaseTime() < p.getPurchaseTime()) {
                                        pendingPurchases.put(productId, p);
                                    }
                                }
                            } else {
                                handlePurchase(p);
                            }
                        }
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    IM.onPC(pendingSku);
                } else {
                    IM.onPF(pendingSku, billingResult.getResponseCode());
                }

                pendingSku = null;
            }
        }).enablePendingPurchases().build();

        billingClient.startConnection(new d.d_2() {
            @Override
            public void a(@NonNull BillingResult billingResult) {
                // initialized flips only once, so IM.onI reports the first connection's outcome
                // and later reconnects update billingReady alone.
                billingReady = billingResult.getResponseCode() == 0;

                if (!initialized) {
                    initialized = true;
                    IM.onI(billingReady);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only readiness is cleared here; reconnecting happens when a later call sees -1
                // or 2.
                billingReady = false;
            }
        });
    }

    /**
     * autoRestore is stored before connect, so the purchase-update listener sees it from the
     * start.
     */
    public void initialize(boolean autoRestore) {
        this.autoRestore = autoRestore;

        connect();
    }

    /**
     * Same test as checkReady, exposed to callers.
     */
    public boolean isReady() {
        return billingClient != null && initialized && billingReady && billingClient.isReady();
    }

    /**
     * Checks readiness (100), the key (101), the verifier self-test (104) and cached details (102)
     * in that order, reporting the first failure through onPF.
     */
    public void purchase(String sku) {
        if (checkReady()) {
            if (publicKey != null) {
                // A random signature must never verify; if it does, verification has been tampered with
                if (!SignatureVerifier.verifyPurchase(randomLetters(16), randomBase64(128), publicKey)) {
                    if (skuDetails.containsKey(sku)) {
                        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                        // The flow is launched through runOnUiThread, so launchPurchaseFlow and
                        // its pendingSku update run on the UI thread.
                        activity.runOnUiThread(() -> launchPurchaseFlow(sku));
                    } else {
                        IM.onPF(sku, 102);
                    }
                } else {
                    IM.onPF(sku, 104);
                }
            } else {
                IM.onPF(sku, 101);
            }
        } else {
            IM.onPF(sku, 100);
        }
    }
}
