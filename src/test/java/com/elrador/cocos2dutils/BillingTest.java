/*
 * Tests of the billing bridge IM against the fake BillingClient. connect gives the fake a public
 * key and three products, then initializes. Purchases are built as signed JSON, so signature
 * checks pass or fail on demand. Each test drives IM, drains the looper, and checks the native
 * callbacks and the tokens the fake recorded as consumed or acknowledged. Error codes 100 to 103
 * are tied to the state each call was made in.
 */
package com.elrador.cocos2dutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.elrador.game.NativeGame;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends GameTestBase {
    /**
     * One 1024-bit RSA pair per class load, shared by every test: the private key signs purchases
     * and the public key is handed to IM.
     */
    private static final KeyPair KEYS = keys();

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(String productId, String token, long time, boolean validSignature) throws Exception {
        String json = new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseToken", token).put("purchaseTime", time).put("purchaseState", 0)
                .put("acknowledged", false).toString();
        // SHA1withRSA over the JSON bytes. For an invalid purchase a trailing space is signed
        // instead, so the signature does not match the JSON the Purchase carries.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update((validSignature ? json : json + " ").getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /**
     * Arguments alternate product id and Integer type. An odd count throws
     * ArrayIndexOutOfBoundsException, and a type that is not an Integer throws ClassCastException.
     */
    private static HashMap<String, Integer> skus(Object... idsAndTypes) {
        HashMap<String, Integer> skus = new HashMap<>();
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            skus.put((String) idsAndTypes[i], (Integer) idsAndTypes[i + 1]);
        }
        return skus;
    }

    private void connect(boolean autoRestore) {
        // The key is passed as Base64 of the public key's X.509 encoding.
        IM.cpp_sPK(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        // Prices are in micros, so 990000 is 0.99 USD. The subscription has a free one-week phase
        // followed by a monthly 4.99 phase.
        BillingClient.addProduct(new ProductDetails("gems", "inapp", "Gems", "100 gems",
                new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990000, "USD"), null));
        BillingClient.addProduct(new ProductDetails("premium", "inapp", "Premium", "No ads",
                new ProductDetails.OneTimePurchaseOfferDetails("$2.99", 2990000, "USD"), null));
        BillingClient.addProduct(new ProductDetails("vip", "subs", "VIP", "Monthly", null, List.of(
                new ProductDetails.SubscriptionOfferDetails("offer-1", List.of(
                        new ProductDetails.PricingPhase("Free", 0, "USD", "P1W"),
                        new ProductDetails.PricingPhase("$4.99", 4990000, "USD", "P1M"))))));
        IM.cpp_i(autoRestore);
        idle();
    }

    private static JSONArray productsJson() throws Exception {
        return new JSONArray((String) only("onPRS")[0]);
    }

    @Test
    public void connectsWithAndWithoutAutoRestore() throws Exception {
        assertFalse(IM.cpp_iR());
        connect(false);
        assertArrayEquals(new Object[] {true}, only("onI"));
        assertTrue(IM.cpp_iR());
        startGame();
        connect(true);
        assertArrayEquals(new Object[] {true}, only("onI"));
        startGame();
        // The fake answers the next request with code 3, so setup reports onI(false) and the
        // bridge stays not ready.
        BillingClient.setNextResponseCode(3);
        connect(false);
        assertArrayEquals(new Object[] {false}, only("onI"));
        assertFalse(IM.cpp_iR());
    }

    @Test
    public void queriesOneTimeProducts() throws Exception {
        IM.cpp_qP(skus("gems", 0));
        // Querying before connecting fails at once with 100, with no idle needed. The unknown id
        // queried later is left out of the single-product result.
        assertArrayEquals(new Object[] {100}, only("onPRF"));
        connect(false);
        IM.cpp_qP(skus("gems", 0, "unknown", 1));
        idle();
        JSONObject gems = productsJson().getJSONObject(0);
        assertEquals(1, productsJson().length());
        assertEquals("gems", gems.getString("id"));
        assertEquals("Gems", gems.getString("title"));
        assertEquals("100 gems", gems.getString("description"));
        assertEquals("$0.99", gems.getString("price"));
        assertEquals(990000, gems.getLong("priceAmountMicros"));
        assertEquals("USD", gems.getString("priceCurrencyCode"));
    }

    @Test
    public void queriesSubscriptionsWithAFreeIntroductoryPhase() throws Exception {
        connect(false);
        IM.cpp_qP(skus("vip", 2));
        idle();
        JSONObject vip = productsJson().getJSONObject(0);
        assertEquals("$4.99", vip.getString("price"));
        // The P1M phase gives periodUnit 2 with number 1, and the free P1W phase gives
        // introductory unit 1 with number 1.
        assertEquals(2, vip.getInt("periodUnit"));
        assertEquals(1, vip.getInt("periodUnitNumber"));
        assertEquals("Free", vip.getString("introductoryPrice"));
        assertEquals(0, vip.getLong("introductoryPriceAmountMicros"));
        assertEquals(1, vip.getInt("introductoryPeriodUnit"));
        assertEquals(1, vip.getInt("introductoryPeriodUnitNumber"));
        assertFalse(vip.getBoolean("didUseIntroductory"));
    }

    @Test
    public void queriesBothKindsInOneReport() throws Exception {
        connect(false);
        IM.cpp_qP(skus("gems", 0, "vip", 2));
        idle();
        assertEquals(2, productsJson().length());
        NativeGame.clear();
        // A failing second query reports only onPRF with the fake's code, and sends no product
        // list.
        BillingClient.setNextResponseCode(2);
        IM.cpp_qP(skus("gems", 0, "vip", 2));
        idle();
        assertArrayEquals(new Object[] {2}, only("onPRF"));
        assertTrue(NativeGame.argsOf("onPRS").isEmpty());
    }

    @Test
    public void reconnectsAfterADisconnect() {
        connect(false);
        BillingClient.setNextResponseCode(-1);
        IM.cpp_qP(skus("gems", 0));
        idle();
        // After a -1 failure the next query still returns products. only then confirms that the
        // reconnection sent no second onI.
        assertArrayEquals(new Object[] {-1}, only("onPRF"));
        IM.cpp_qP(skus("gems", 0));
        idle();
        only("onPRS");
        only("onI");
    }

    @Test
    public void purchaseIsVerifiedThenConsumedOrAcknowledged() throws Exception {
        connect(false);
        IM.cpp_qP(skus("gems", 0, "premium", 1));
        idle();
        Purchase gems = purchase("gems", "token-gems", 1000, true);
        BillingClient.setFlowResult("gems", gems);
        BillingClient.setFlowResult("premium", purchase("premium", "token-premium", 2000, true));
        // Both purchases start before idling, and their results arrive in call order.
        IM.cpp_p("gems");
        IM.cpp_p("premium");
        idle();
        List<Object[]> succeeded = NativeGame.argsOf("onPS");
        JSONObject json = new JSONObject((String) succeeded.get(0)[0]);
        assertEquals("gems", succeeded.get(0)[1]);
        assertEquals(gems.getOriginalJson(), json.getString("originalJson"));
        assertEquals(gems.getSignature(), json.getString("signature"));
        assertEquals("token-gems", json.getString("purchaseToken"));
        assertEquals(1000, json.getLong("purchaseTime"));
        assertEquals("GPA.token-gems", json.getString("orderId"));
        assertEquals("premium", succeeded.get(1)[1]);
        // The consumable's token is consumed and the non-consumable's is acknowledged. Restoring
        // afterwards reports premium and leaves a single acknowledged token.
        assertEquals(List.of("token-gems"), BillingClient.getConsumedTokens());
        assertEquals(List.of("token-premium"), BillingClient.getAcknowledgedTokens());

        IM.cpp_rP();
        idle();
        assertEquals("premium", only("onPR")[1]);
        assertEquals(List.of("token-premium"), BillingClient.getAcknowledgedTokens());
    }

    @Test
    public void purchaseFailuresCarryTheirCodes() throws Exception {
        // Failures come in this order: 100 before connecting, 101 after an unparsable key, 102
        // after reconnecting but before gems was queried, and 103 for the forged signature. The
        // fifth purchase adds no failure, only the single onPC, and nothing is consumed.
        IM.cpp_p("gems");
        connect(false);
        IM.cpp_sPK("not a key");
        IM.cpp_p("gems");
        connect(false);
        IM.cpp_p("gems");
        IM.cpp_qP(skus("gems", 0));
        idle();
        BillingClient.setFlowResult("gems", purchase("gems", "forged", 1000, false));
        IM.cpp_p("gems");
        idle();
        IM.cpp_p("gems");
        idle();
        List<Object[]> failed = NativeGame.argsOf("onPF");
        assertArrayEquals(new Object[] {"gems", 100}, failed.get(0));
        assertArrayEquals(new Object[] {"gems", 101}, failed.get(1));
        assertArrayEquals(new Object[] {"gems", 102}, failed.get(2));
        assertArrayEquals(new Object[] {"gems", 103}, failed.get(3));
        assertEquals(4, failed.size());
        assertArrayEquals(new Object[] {"gems"}, only("onPC"));
        assertTrue(NativeGame.argsOf("onPS").isEmpty());
        assertTrue(BillingClient.getConsumedTokens().isEmpty());
    }

    @Test
    public void restoreReportsVerifiedPurchasesOfBothKindsThenCompletes() throws Exception {
        connect(false);
        IM.cpp_qP(skus("premium", 1, "vip", 2));
        idle();
        // The forged purchase is dropped. The two valid ones, one of each kind, are restored inapp
        // first, both are acknowledged, and completion reports 0.
        BillingClient.addOwnedPurchase("inapp", purchase("premium", "token-premium", 1000, true));
        BillingClient.addOwnedPurchase("inapp", purchase("premium", "forged", 1000, false));
        BillingClient.addOwnedPurchase("subs", purchase("vip", "token-vip", 2000, true));
        IM.cpp_rP();
        idle();
        List<Object[]> restored = NativeGame.argsOf("onPR");
        assertEquals(2, restored.size());
        assertEquals("premium", restored.get(0)[1]);
        assertEquals("vip", restored.get(1)[1]);
        assertEquals("token-vip", new JSONObject((String) restored.get(1)[0]).getString("purchaseToken"));
        assertEquals(List.of("token-premium", "token-vip"), BillingClient.getAcknowledgedTokens());
        assertArrayEquals(new Object[] {0}, only("onRC"));
    }

    @Test
    public void restoreErrorsCarryTheirCodes() {
        // Completion codes are 100 before connecting, 101 after an unparsable key, and 6 when the
        // fake answers with that code.
        IM.cpp_rP();
        connect(false);
        IM.cpp_sPK("not a key");
        IM.cpp_rP();
        connect(false);
        IM.cpp_qP(skus("gems", 0));
        idle();
        BillingClient.setNextResponseCode(6);
        IM.cpp_rP();
        idle();
        List<Object[]> completed = NativeGame.argsOf("onRC");
        assertArrayEquals(new Object[] {100}, completed.get(0));
        assertArrayEquals(new Object[] {101}, completed.get(1));
        assertArrayEquals(new Object[] {6}, completed.get(2));
    }

    @Test
    public void autoRestoreParksAPurchaseUntilItsDetailsArrive() throws Exception {
        connect(true);
        IM.cpp_qP(skus("gems", 0));
        idle();
        // The flow returns a purchase for bonus, whose details were never queried. With auto
        // restore it is held back, and querying bonus later releases it as onPS and consumes its
        // token.
        BillingClient.setFlowResult("gems", purchase("bonus", "token-bonus", 1000, true));
        IM.cpp_p("gems");
        idle();
        assertTrue(NativeGame.argsOf("onPS").isEmpty());
        BillingClient.addProduct(new ProductDetails("bonus", "inapp", "Bonus", "Gift",
                new ProductDetails.OneTimePurchaseOfferDetails("$0.00", 0, "USD"), null));
        IM.cpp_qP(skus("bonus", 0));
        idle();
        assertEquals("bonus", only("onPS")[1]);
        assertEquals(List.of("token-bonus"), BillingClient.getConsumedTokens());
    }
}
