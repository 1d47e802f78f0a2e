/*
 * Names a video, with an optional preview image.
 */
package com.calvovia.fireader.classes;

public class ArticleVideo {

	public String name;
	public ArticleImage preview;
}
