/*
 * Receives a favorites request result, either the list of articles or an EngineFavoritesException,
 * which comes without any list.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.exceptions.EngineFavoritesException;

import java.util.List;

public interface IEngineFavoritesListener extends IEngineListener {

    public void favoritesReady(List<Article> articles);

    public void favoritesException(EngineFavoritesException ex);
}
