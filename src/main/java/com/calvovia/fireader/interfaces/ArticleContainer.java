/*
 * Declares access to an article, whether it needs authorization, and a load request with a fromWeb
 * flag.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.Article;

public interface ArticleContainer {

    public Article getArticle();

    public boolean isArticleNeedsAuthorization();

    public void loadArticle(boolean fromWeb);
}
