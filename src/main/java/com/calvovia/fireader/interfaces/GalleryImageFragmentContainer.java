/*
 * Supplies a gallery image view with the article title, an images prefix and image size.
 */
package com.calvovia.fireader.interfaces;

public interface GalleryImageFragmentContainer {

    public String getArticleTitle();

    public String getImagesPrefix();

    public int getImagesWidth();

    public int getImagesHeight();
}
