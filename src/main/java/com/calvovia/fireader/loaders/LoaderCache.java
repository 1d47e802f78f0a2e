/*
 * Storage contract for keeping articles, profiles and listing pages locally; each save pairs with
 * an exists check, and a page is keyed by section, rubric and page number.
 */
package com.calvovia.fireader.loaders;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.Profile;

public interface LoaderCache {
    boolean articleExists(Article article);
    boolean profileExists(long userId);
    boolean pageExists(String section, String rubric, int page);
    void saveArticle(Article article) throws LoaderException;
    void saveProfile(Profile profile) throws LoaderException;
    void savePage(String section, String rubric, int page, String html) throws LoaderException;
}
