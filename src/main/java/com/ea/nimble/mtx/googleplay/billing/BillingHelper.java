/*
 * Wraps one Google Play BillingClient so callers can connect, fetch product details, list owned
 * purchases, start a purchase and then consume or acknowledge it. The helper is the client's
 * listener for every reply and relays results to the caller's listener stored in a field. Product
 * and purchase queries each send one INAPP and one SUBS request, count the outstanding replies,
 * merge the results into a shared list and report once, when the count reaches zero or an error
 * arrives. startSetup must run first, and dispose leaves the client null, so it must be the last
 * call.
 */
package com.ea.nimble.mtx.googleplay.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;

import java.util.LinkedList;
import java.util.List;

public class BillingHelper implements LogSource, PurchasesUpdatedListener, SkuDetailsResponseListener,PurchasesResponseListener
{
    /**
     * Each new request replaces the stored listener, so only the latest caller hears the merged
     * reply.
     */
    PurchasesResponseListener m_purchaseResponseListener;
    PurchasesUpdatedListener m_purchasesUpdatedListener;
    SkuDetailsResponseListener m_skuDetailsClientListener;

    private BillingClient m_billingClient;

    /**
     * Handed unchanged to Security.verifyPurchase for every purchase a query returns.
     */
    private String m_base64PublicKey;

    /**
     * Outstanding replies: 2 after both requests go out, 1 after the first reply, 0 after the
     * second, which is when the caller is told.
     */
    private int m_catalogQueryRequests = 0;
    private int m_purchaseHistoryRequests = 0;

    /**
     * Cleared when each query starts, and this same list object is what the caller receives, so a
     * later query empties the caller's list too.
     */
    List<SkuDetails> m_CatalogItemsList = new LinkedList<SkuDetails>();
    List<Purchase> m_PurchasesList = new LinkedList<Purchase>();

    public BillingHelper(Context context, String base64PublicKey)
    {
        m_billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        m_base64PublicKey = base64PublicKey;
    }

    public boolean isBillingAvailable()
    {
        return m_billingClient.isReady();
    }

    /**
     * The update listener is saved before the ready check, so even a call that throws replaces it;
     * the connection result arrives later on billingClientStateListener.
     */
    public void startSetup(@NonNull BillingClientStateListener billingClientStateListener, @NonNull PurchasesUpdatedListener purchasesUpdatedListener)
    {
        m_purchasesUpdatedListener = purchasesUpdatedListener;

        Log.Helper.LOGFUNC(this);

        if (m_billingClient.isReady())
        {
            throw new IllegalStateException("Billing Client is already setup");
        }

        Log.Helper.LOGV(this, "Starting Billing Setup");

        m_billingClient.startConnection(billingClientStateListener);
    }

    public void dispose()
    {
        Log.Helper.LOGFUNC(this);

        Log.Helper.LOGV(this, "Disposing Billing Client Service");

        // The null check makes a second dispose harmless; no new client is built afterwards.
        if (m_billingClient != null)
        {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }

    public void querySkuDetailsAsync(@NonNull List<String> skusList, @NonNull SkuDetailsResponseListener skuDetailsResponseListener)
    {
        Log.Helper.LOGFUNC(this);
        // Cleared before the empty check, so an empty list still discards old results, and in that
        // case no listener is ever called.
        m_CatalogItemsList.clear();

        if (skusList.size() == 0)
        {
            Log.Helper.LOGW(this, "Empty SKU List passed to querySkuDetails");
            return;
        }

        m_skuDetailsClientListener = skuDetailsResponseListener;

        // The same SKU list is sent once as INAPP and once as SUBS, and both replies return to
        // onSkuDetailsResponse.
        m_catalogQueryRequests++;
        m_billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skusList).build(), this);
        m_catalogQueryRequests++;
        m_billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skusList).build(), this);
    }

    // Queries IAP and Subscription Purchases.
    public void queryPurchasesAsync(@NonNull PurchasesResponseListener purchasesResponseListener)
    {
        Log.Helper.LOGFUNC(this);
        m_PurchasesList.clear();

        m_purchaseResponseListener = purchasesResponseListener;
        // When the client is not ready, the listener is stored but never called.
        if (isBillingAvailable())
        {
            m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
            m_purchaseHistoryRequests++;
            m_billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
            m_purchaseHistoryRequests++;
        }
        else
        {
            Log.Helper.LOGE(this, "Billing not available");
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        Log.Helper.LOGFUNC(this);
        // With two requests out, the first OK reply leaves 1 and only adds its purchases; the
        // second leaves 0 and reports.
        m_purchaseHistoryRequests--;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for (Purchase purchase : list)
            {
                // Purchases that fail the check are logged and dropped, so the caller only sees
                // verified ones.
                if (isSignatureValid(purchase))
                {
                    m_PurchasesList.add(purchase);
                }
                else
                {
                    Log.Helper.LOGW(this, "Purchase signature verification **FAILED**. Not adding item.");
                    Log.Helper.LOGD(this, "   Purchase data: " + purchase.getOriginalJson());
                    Log.Helper.LOGD(this, "   Signature: " + purchase.getSignature());
                }
            }

        }

        // An error reports at once with whatever was gathered. The listener is then cleared, so a
        // late reply from the other request takes the counter to -1 and stays silent.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                m_purchaseHistoryRequests == 0)
        {
            m_purchaseHistoryRequests = 0;
            if (m_purchaseResponseListener != null)
            {
                m_purchaseResponseListener.onQueryPurchasesResponse(billingResult, m_PurchasesList);
                m_purchaseResponseListener = null;
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
        Log.Helper.LOGFUNC(this);
        // Counts like onQueryPurchasesResponse but keeps the listener after reporting. After an
        // error resets the counter to 0, a late OK reply takes it to -1 and is not reported, while
        // a late error reply is reported again.
        m_catalogQueryRequests--;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for(SkuDetails skuDetails : list)
            {
                Log.Helper.LOGV(this, "onSkuDetailsResponse: " + skuDetails);
                m_CatalogItemsList.add(skuDetails);
            }

            if (m_catalogQueryRequests == 0)
            {
                m_skuDetailsClientListener.onSkuDetailsResponse(billingResult, m_CatalogItemsList);
            }
        }
        else
        {
            m_catalogQueryRequests = 0;
            m_skuDetailsClientListener.onSkuDetailsResponse(billingResult, m_CatalogItemsList);
        }
    }

    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull SkuDetails selectedProductDetails)
    {
        Log.Helper.LOGFUNC(this);
        // The purchase outcome arrives later through onPurchasesUpdated, not from this call.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(selectedProductDetails).build();
        m_billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
    {
        Log.Helper.LOGFUNC(this);

        // Relayed unchanged, including a null list; the listener is set only by startSetup.
        m_purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);

    }

    public void consumeAsync(@NonNull String purchaseToken, @NonNull ConsumeResponseListener consumeResponseListener)
    {
        Log.Helper.LOGFUNC(this);
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        // The result goes straight to the caller's listener without passing through this helper.
        m_billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    public void acknowledgeAsync(@NonNull String purchaseToken, @NonNull AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener)
    {
        Log.Helper.LOGFUNC(this);
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Synchronous counterpart of onQueryPurchasesResponse for a result already in hand. It appends
     * verified purchases without clearing the list or touching counters or listeners, and returns
     * the result's BillingResult whatever happened.
     */
    public BillingResult processQueryPurchasesResponse(Purchase.PurchasesResult purchasesResult)
    {
        Log.Helper.LOGFUNC(this);
        if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchasesResult.getPurchasesList() != null && !purchasesResult.getPurchasesList().isEmpty())
        {
            for (Purchase purchase : purchasesResult.getPurchasesList())
            {
                if (isSignatureValid(purchase))
                {
                    m_PurchasesList.add(purchase);
                }
                else
                {
                    Log.Helper.LOGW(this, "Purchase signature verification **FAILED**. Not adding item.");
                    Log.Helper.LOGD(this, "   Purchase data: " + purchase.getOriginalJson());
                    Log.Helper.LOGD(this, "   Signature: " + purchase.getSignature());
                }
            }
        }

        return purchasesResult.getBillingResult();
    }


    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * Without a public key every purchase is accepted.
     */
    private boolean isSignatureValid(@NonNull Purchase purchase)
    {
        if (m_base64PublicKey != null)
        {
            return Security.verifyPurchase(m_base64PublicKey, purchase.getOriginalJson(), purchase.getSignature());
        }
        return true;
    }

    @Override
    public String getLogSourceTitle()
    {
        return "MTX Google BillingHelper";
    }
}
