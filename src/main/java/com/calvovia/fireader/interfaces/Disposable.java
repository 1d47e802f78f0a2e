/*
 * Declares one dispose method, taking no arguments and returning nothing.
 */
package com.calvovia.fireader.interfaces;

public interface Disposable {

    public void dispose();
}
