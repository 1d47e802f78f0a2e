/*
 * Turns an HTML fragment of comments into entries appended to a given comment list.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.ArticleCommentList;

public interface ParserHtmlComments {
	public void parseArticleComments(String html, ArticleCommentList commentList);
	public void parseComments(String html, ArticleCommentList commentList);
}
