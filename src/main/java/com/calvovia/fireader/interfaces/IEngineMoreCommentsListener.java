/*
 * Adds to comment error handling a callback delivering the comment list when more comments are
 * ready.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleCommentList;

public interface IEngineMoreCommentsListener extends IEngineCommentListener {

    public void moreCommentsReady(ArticleCommentList commentList);
}
