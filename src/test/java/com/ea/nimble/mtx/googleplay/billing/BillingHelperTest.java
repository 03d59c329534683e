/*
 * Tests BillingHelper under Robolectric, where there is no Play Store. Purchases are signed with
 * one shared RSA pair, and the helper is given its public half, so a purchase signed by any other
 * pair counts as forged. Answers from the billing client are imitated in two steps: reflection
 * raises the helper's private request counter, and then the test calls the helper's response
 * callbacks directly. Each test records, in arrival order, the results it is handed in answers and
 * the lists in answered.
 */
package com.ea.nimble.mtx.googleplay.billing;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Static, so the pair is made once per class and shared by every helper and signed purchase in
     * a run. Calling rsaKeys() again gives an unrelated pair.
     */
    private static final KeyPair KEYS = rsaKeys();
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    /**
     * JUnit builds a new instance for each test, so both lists start empty every time.
     */
    private final List<BillingResult> answers = new ArrayList<>();
    private final List<List<?>> answered = new ArrayList<>();
    private final BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication(), PUBLIC_KEY);

    @Test
    public void signatureIsCheckedForReal() throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"token\"}";
        String signature = sign(KEYS, json);
        assertTrue(Security.verifyPurchase(PUBLIC_KEY, json, signature));
        // Changing one product id after signing breaks the signature. A key from another pair, an
        // unparsable key and an empty signature each give false rather than throwing.
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, json.replace("gems_100", "gems_999"), signature));
        assertFalse(Security.verifyPurchase(Base64.getEncoder().encodeToString(rsaKeys().getPublic().getEncoded()), json, signature));
        assertFalse(Security.verifyPurchase("not a key", json, signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, json, ""));
    }

    @Test
    public void withoutThePlayStoreBillingIsUnavailable() {
        helper.startSetup(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) { answers.add(result); }
            @Override public void onBillingServiceDisconnected() {}
        }, (result, purchases) -> answers.add(result));
        // Setup has already answered when startSetup returns, so answers.get(0) exists.
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, answers.get(0).getResponseCode());
        assertFalse(helper.isBillingAvailable());

        // Once billing is known to be unavailable, neither query leads to any answer, so only the
        // setup result is held.
        helper.queryPurchasesAsync((result, purchases) -> answers.add(result));
        helper.querySkuDetailsAsync(Collections.emptyList(), (result, details) -> answers.add(result));
        assertEquals(1, answers.size());

        Activity activity = Robolectric.setupActivity(Activity.class);
        helper.launchPurchaseFlow(activity, skuDetails("gems_100", "inapp"));
        helper.consumeAsync("token", (result, token) -> answers.add(result));
        helper.acknowledgeAsync("token", answers::add);
        // The launch, consume and acknowledge calls give exactly two answers between them, and
        // neither one is OK.
        assertEquals(3, answers.size());
        for (BillingResult answer : answers.subList(1, 3)) {
            assertNotEquals(BillingResponseCode.OK, answer.getResponseCode());
        }
        helper.dispose();
    }

    @Test
    public void purchasesOfBothTypesComeBackInOneAnswerWithoutBadSignatures() throws Exception {
        helper.queryPurchasesAsync((result, purchases) -> { answers.add(result); answered.add(new ArrayList<>(purchases)); });
        askedTheClientTwice("m_purchaseHistoryRequests");
        Purchase gems = purchase("gems_100", KEYS);
        Purchase forged = purchase("gems_999", rsaKeys());
        Purchase vip = purchase("vip_monthly", KEYS);
        // The first of the two responses is only collected; nothing is answered until the second
        // one arrives.
        helper.onQueryPurchasesResponse(ok(), Arrays.asList(gems, forged));
        assertTrue(answered.isEmpty());
        helper.onQueryPurchasesResponse(ok(), Collections.singletonList(vip));
        // Both responses are joined in arrival order, and forged is dropped because another key
        // pair signed it.
        assertEquals(Arrays.asList(gems, vip), answered.get(0));

        helper.queryPurchasesAsync((result, purchases) -> answers.add(result));
        askedTheClientTwice("m_purchaseHistoryRequests");
        // One error response is handed on at once without waiting for the second, so
        // answers.get(1) already holds ERROR.
        helper.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), Collections.emptyList());
        assertEquals(BillingResponseCode.ERROR, answers.get(1).getResponseCode());

        // Emptied so that the assertion below sees only what this call keeps.
        helper.m_PurchasesList.clear();
        assertEquals(BillingResponseCode.OK, helper.processQueryPurchasesResponse(new Purchase.PurchasesResult(ok(), Arrays.asList(forged, vip))).getResponseCode());
        assertEquals(Collections.singletonList(vip), helper.m_PurchasesList);
    }

    @Test
    public void skuDetailsOfBothTypesComeBackInOneAnswer() throws Exception {
        helper.querySkuDetailsAsync(Arrays.asList("gems_100", "vip_monthly"), (result, details) -> { answers.add(result); answered.add(new ArrayList<>(details)); });
        // The client answers at once here, without the Play Store: each error is handed on.
        assertNotEquals(BillingResponseCode.OK, answers.get(0).getResponseCode());

        // The error answer above also added a list to answered. Clearing it lets the isEmpty check
        // below reflect only the imitated responses.
        answered.clear();
        askedTheClientTwice("m_catalogQueryRequests");
        SkuDetails gems = skuDetails("gems_100", "inapp");
        SkuDetails vip = skuDetails("vip_monthly", "subs");
        // As with purchases, the first response is held until the second arrives, and then both
        // lists come back in arrival order.
        helper.onSkuDetailsResponse(ok(), Collections.singletonList(gems));
        assertTrue(answered.isEmpty());
        helper.onSkuDetailsResponse(ok(), Collections.singletonList(vip));
        assertEquals(Arrays.asList(gems, vip), answered.get(0));
    }

    @Test
    public void purchaseUpdatesGoToTheCaller() throws Exception {
        helper.startSetup(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {}
            @Override public void onBillingServiceDisconnected() {}
        }, (result, purchases) -> answered.add(purchases));
        List<Purchase> update = Collections.singletonList(purchase("gems_100", KEYS));
        // Called as the client would after a purchase. The startSetup listener receives this very
        // list object, not a copy.
        helper.onPurchasesUpdated(ok(), update);
        assertSame(update, answered.get(0));
    }

    /** The client, when it is connected, answers the helper's two requests (in-app and subscriptions) later. */
    private void askedTheClientTwice(String counter) throws Exception {
        // Reaches the private counter by its exact name; if the field is renamed, getDeclaredField
        // throws and the test fails. Adding 2 (for example, 0 becomes 2) stands for the two
        // pending requests.
        Field requests = BillingHelper.class.getDeclaredField(counter);
        requests.setAccessible(true);
        requests.setInt(helper, requests.getInt(helper) + 2);
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    private static Purchase purchase(String sku, KeyPair signer) throws Exception {
        // If the signing pair is anything but KEYS, the helper treats this purchase as forged.
        String json = "{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0}";
        return new Purchase(json, sign(signer, json));
    }

    private static SkuDetails skuDetails(String sku, String type) {
        try {
            return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$0.99\"}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64-encoded. The first test shows
        // Security.verifyPurchase accepting this form with PUBLIC_KEY.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static KeyPair rsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Failures become AssertionError because the static field initializer cannot throw
            // checked exceptions.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
