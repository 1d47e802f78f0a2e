/*
 * Holds the domain and user id shared by Loader implementations through plain getters and setters.
 * FileLoader builds page names from the domain, so setDomain must be called before any page call
 * there.
 */
package com.calvovia.fireader.loaders;

public abstract class BaseLoader implements Loader {
    private String mDomain;
    private String mUserId;

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void setDomain(String domain) {
        mDomain = domain;
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
    }
}
