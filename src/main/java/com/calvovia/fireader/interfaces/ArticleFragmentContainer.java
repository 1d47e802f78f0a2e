/*
 * Callbacks an article view calls on its host: loading start, browser and comment actions, an
 * author profile by id, image size, and parallax scroll offsets.
 */
package com.calvovia.fireader.interfaces;

public interface ArticleFragmentContainer extends OnArticleHeaderParalaxScrollListener {
    public void articleLoadingStarted();

    public void openInBrowser();

    public void openInInnerBrowser();

    public void showComments();

    public void showProfile(long authorId);

    public int getImagesWidth();

    public int getImagesHeight();
}
