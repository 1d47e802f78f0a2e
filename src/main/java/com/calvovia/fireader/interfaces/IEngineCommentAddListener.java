/*
 * Adds to comment error handling a callback with the list, the added comment and whether it is an
 * answer.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;

public interface IEngineCommentAddListener extends IEngineCommentListener {

    public void newCommentAdded(ArticleCommentList commentList, ArticleComment newComment, boolean isAnswer);
}
