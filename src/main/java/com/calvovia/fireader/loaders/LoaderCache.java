package com.calvovia.fireader.loaders;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.Profile;

public interface LoaderCache {
    boolean articleExists(Article article);
    boolean profileExists(long userId);
    boolean pageExists(String rubric, String section, int page);
    void saveArticle(Article article) throws LoaderException;
    void saveProfile(Profile profile) throws LoaderException;
    void savePage(String rubric, String section, int page, String html) throws LoaderException;
}
