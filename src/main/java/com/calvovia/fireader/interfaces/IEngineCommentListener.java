/*
 * Base for the comment callbacks: reports an EngineCommentException together with the comment list
 * it concerns.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.exceptions.EngineCommentException;

public interface IEngineCommentListener extends IEngineListener {

    public void commentException(ArticleCommentList commentList, EngineCommentException ex);
}
