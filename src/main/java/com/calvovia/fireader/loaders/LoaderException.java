/*
 * Checked error that loaders raise for any failed fetch, optionally carrying a message.
 */
package com.calvovia.fireader.loaders;

public class LoaderException extends Exception {

    public LoaderException() {
    }

    public LoaderException(String message) {
        super(message);
    }
}
