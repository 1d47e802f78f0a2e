/*
 * Keeps drawables by name through weak references, so they can be collected. getDrawable may then
 * return null while wasInCache stays true for any name once put.
 */
package com.calvovia.fireader.classes;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DrawableCache {

	private HashMap<String, WeakReference<Drawable>> cache = new HashMap<String, WeakReference<Drawable>>();

	public Drawable getDrawable(String name) {
		WeakReference<Drawable> d = this.cache.get(name);

				return d != null ? d.get() : null;
	}

	public void putDrawable(String name, Drawable d) {
		cache.put(name, new WeakReference<Drawable>(d));
	}
	
	public boolean wasInCache(String name) {
		return cache.containsKey(name);
	}
}
