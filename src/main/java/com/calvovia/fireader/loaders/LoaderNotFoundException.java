/*
 * LoaderException subtype that lets callers tell a missing resource, such as a 404, apart from
 * other load failures.
 */
package com.calvovia.fireader.loaders;

public class LoaderNotFoundException extends LoaderException {

    public LoaderNotFoundException() {
    }

    public LoaderNotFoundException(String message) {
        super(message);
    }
}
