package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleImage;

/**
 * Image save and share calls take the article title beside the image.
 */
public interface SaveShareController {

    public void saveImage(ArticleImage image, String articleTitle);

    public void shareText(String text, String title);

    public void shareImage(ArticleImage image, String articleTitle);
}
