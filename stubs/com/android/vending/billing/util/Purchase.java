/*
 * Stand-in for the Google Play in-app billing helper (see IabHelper): an owned SKU.
 */
package com.android.vending.billing.util;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
