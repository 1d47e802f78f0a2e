package com.calvovia.fireader.interfaces;

/**
 * forUser is the only information passed to the listener on sign-in.
 */
public interface OnSignInListener {

    public void onSignIn(boolean forUser);
}
