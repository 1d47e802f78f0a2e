/*
 * Adds to comment error handling a callback with the comment list and the comment that was
 * deleted.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;

public interface IEngineCommentDeleteListener extends IEngineCommentListener {

    public void commentDeleted(ArticleCommentList commentList, ArticleComment deletedComment);
}
