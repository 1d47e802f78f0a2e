/*
 * Stand-in for Google Play services' ads SDK (see AdView): the listener the app subclasses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
