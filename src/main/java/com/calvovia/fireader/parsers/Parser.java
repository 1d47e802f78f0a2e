/*
 * Declares the operations that turn a server response string into an article, page, profile or
 * image thumbnail URL, or into yes/no flags, plus getters and setters for a domain and a user id.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.Page;
import com.calvovia.fireader.classes.Profile;

public interface Parser {
	public String getDomain();
	public String getUserId();

	public Article parseArticle(String data) throws Exception;
	public String parseImageThumbnailUrl(String data) throws Exception;
	public boolean parseHasUnsupportedElements(String data) throws Exception;
	public boolean parseNeedsAuthorization(String data) throws Exception;
	public Page parsePage(String data) throws Exception;
	public Profile parseProfile(String data) throws Exception;

	public void setDomain(String domain);
	public void setUserId(String userId);
}
