/*
 * Pairs an article image, and optionally a video, with the view that shows it. The view is held
 * weakly so the link does not keep it alive, and getView() returns null once the view is
 * collected.
 */
package com.calvovia.fireader.classes;

import android.view.View;

import java.lang.ref.WeakReference;

public class ImageLink {
	
	public ArticleImage image = null;
	public ArticleVideo video = null;
	public WeakReference<View> view;
	
	public ImageLink(ArticleImage image, View view) {
		this(image, null, view);
	}
	
	public ImageLink(ArticleImage image, ArticleVideo video, View view) {
		this.image = image;
		this.video = video;
		this.view = new WeakReference<View>(view);
	}
	
	public boolean hasImage(){
		return image != null;
	}
	
	public boolean hasVideo(){
		return video != null;
	}
	
	public View getView(){
		return view.get();
	}
		
}
