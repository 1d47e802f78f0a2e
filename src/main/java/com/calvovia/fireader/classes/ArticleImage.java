/*
 * Names an image, with animation and size flags and an optional linked full-size image whose
 * animation flag isFullAnimated reports.
 */
package com.calvovia.fireader.classes;

import java.io.Serializable;

public class ArticleImage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public boolean isAnimated = false;
	public boolean isSmall = false;
	public ArticleImage fullImage;
	
	public boolean isFullAnimated() {
		return this.fullImage != null && this.fullImage.isAnimated;
	}
}
