package com.calvovia.fireader.interfaces;

/**
 * skip is the only information passed to the listener on sign-in: true when sign-in was skipped.
 */
public interface OnSignInListener {

    public void onSignIn(boolean skip);
}
