/*
 * Looks up article media by name, returning an ArticleImage or an ArticleVideo for the given name.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;

public interface ImageAndVideoContainer {

    public ArticleImage getImageByName(String name);

    public ArticleVideo getVideoByName(String name);
}
