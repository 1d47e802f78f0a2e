package com.calvovia.fireader.interfaces;

/**
 * Combines more-comments, add and delete callbacks so one object takes all three.
 */
public interface IEngineCommentsFullListener extends IEngineMoreCommentsListener, IEngineCommentAddListener, IEngineCommentDeleteListener {

    // no methods, it's just common interface
}
