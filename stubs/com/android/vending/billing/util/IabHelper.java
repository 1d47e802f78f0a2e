/*
 * Stand-in for the Google Play in-app billing helper (IAB v3): there is no store here. Setup
 * succeeds; the inventory lists every asked SKU with a fixed price and no purchase; a purchase
 * flow always ends unpaid. The only way a purchase is ever owned is a test's own call to
 * setPurchasedForTest. The public key is kept as given: never checked, never needed.
 * Every answer is posted to the main thread, as the real helper's answers arrive later too.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String PRICE = "$0.99";

    private static final Set<String> sPurchasedSkus = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPublicKey;
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mPublicKey = base64PublicKey;
    }

    /**
     * Test-only: records sku as owned, so later inventories hold a Purchase for it. Nothing in
     * the app calls this; a purchase flow never records one.
     */
    public static void setPurchasedForTest(String sku) {
        sPurchasedSkus.add(sku);
    }

    /**
     * Test-only: forgets every purchase recorded by setPurchasedForTest.
     */
    public static void clearPurchasesForTest() {
        sPurchasedSkus.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : sPurchasedSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.addSkuDetails(sku, new SkuDetails(PRICE));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        inventory);
            }
        });
    }

    /**
     * Nothing can be paid: the flow stays pending under requestCode until handleActivityResult
     * gets that code or the posted answer runs; either answers unpaid, once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mPurchaseRequestCode = requestCode;
        mPurchaseListener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                answerUnpaid();
            }
        });
    }

    /**
     * Returns false when no purchase flow waits for requestCode.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        answerUnpaid();
        return true;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
        mPurchaseListener = null;
    }

    private void answerUnpaid() {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable: there is no store to pay with."), null);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
}
