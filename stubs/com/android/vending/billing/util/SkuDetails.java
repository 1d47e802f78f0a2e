/*
 * Stand-in for the Google Play in-app billing helper (see IabHelper): the price of a SKU, as the
 * store would format it.
 */
package com.android.vending.billing.util;

public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
