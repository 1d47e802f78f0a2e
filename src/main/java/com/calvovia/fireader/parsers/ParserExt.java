/*
 * Adds comment-thread, message, sign-in and new-comment responses to Parser. The comment methods
 * take a ParserHtmlComments so that HTML fragments inside a response become comments.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.ArticleCommentList;

public interface ParserExt extends Parser {
	public ArticleCommentList parseAnswers(long commentId, String data, ParserHtmlComments commentsParser) throws Exception;
	public void parseArticleComments(String data, ParserHtmlComments commentsParser, ArticleCommentList commentList) throws Exception;
	public ArticleCommentList parseComments(String data, ParserHtmlComments commentsParser) throws Exception;
	public String parseMessage(String data) throws Exception;
	public int parseNewCommentInsertId(String data) throws Exception;
	public int parseSignInAnswer(String data) throws Exception;
}
