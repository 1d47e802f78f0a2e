/*
 * No-argument callback for a confirmed single tap; no event data is passed.
 */
package com.calvovia.fireader.interfaces;

public interface OnSingleTapConfirmedListener {

    public void onSingleTapConfirmed();
}
