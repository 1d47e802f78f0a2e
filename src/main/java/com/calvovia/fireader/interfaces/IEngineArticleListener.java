/*
 * Receives article load results: the article with a flag telling whether it came from cache, or
 * the article with an EngineArticleException.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.exceptions.EngineArticleException;

public interface IEngineArticleListener extends IEngineListener {

    public void articleReady(Article article, boolean fromCache);

    public void articleException(Article article, EngineArticleException ex);
}
