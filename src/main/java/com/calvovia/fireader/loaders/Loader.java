/*
 * Contract for fetching article, page and profile HTML, plus the user id, domain and cache flag
 * that these fetches depend on.
 */
package com.calvovia.fireader.loaders;

public interface Loader {
    String loadArticle(String url) throws LoaderException;
    String loadPage(String section, String rubric, int page) throws LoaderException;
    String loadProfile(long id) throws LoaderException;
    void setUserId(String value);
    String getUserId();
    boolean needCache();
    void setDomain(String domain);
    String getDomain();
}
