package com.calvovia.fireader.interfaces;

/**
 * Callback receiving the header's vertical offset as a float during parallax scrolling.
 */
public interface OnArticleHeaderParalaxScrollListener {
    public void onArticleHeaderParalaxScroll(float verticalOffset);
}
