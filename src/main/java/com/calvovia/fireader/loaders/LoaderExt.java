/*
 * Extends Loader with comment, search, raw-byte and sign-in operations. Except for search, these
 * return response bodies as byte arrays, and the caller interprets them.
 */
package com.calvovia.fireader.loaders;

public interface LoaderExt extends Loader {
    byte[] deleteComment(long id) throws LoaderException;
    byte[] addNewComment(long articleId, long replyTo, String comment) throws LoaderException;
    byte[] loadBytes(String url) throws LoaderException;
    byte[] loadArticleComments(long id) throws LoaderException;
    byte[] loadMoreComments(long articleId, long replyTo, long fromCommentId) throws LoaderException;
    String loadSearchPage(String query, int page) throws LoaderException;
    byte[] signIn(String domain, String login, String password) throws LoaderException;
}
