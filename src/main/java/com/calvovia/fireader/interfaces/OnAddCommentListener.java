package com.calvovia.fireader.interfaces;

/**
 * Single no-argument callback signalling a request to add a new comment.
 */
public interface OnAddCommentListener {

    public void onAddNewComment();
}
