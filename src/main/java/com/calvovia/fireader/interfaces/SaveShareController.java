package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleImage;

/**
 * Image save calls take a file name prefix beside the image, share calls the article title.
 */
public interface SaveShareController {

    public void saveImage(ArticleImage image, String prefix);

    public void shareText(String text, String title);

    public void shareImage(ArticleImage image, String articleTitle);
}
