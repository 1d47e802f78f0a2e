/*
 * Stores the domain and user id shared by parsers extending this class, and returns each one
 * unchanged through its matching getter.
 */
package com.calvovia.fireader.parsers;

public abstract class BaseParser implements Parser {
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
    public void setDomain(final String domain) {
        mDomain = domain;
    }

    @Override
    public void setUserId(final String userId) {
        mUserId = userId;
    }
}
