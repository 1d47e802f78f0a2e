/*
 * Receives a video preview result: the ArticleVideo with an ArticleImage for its preview, or the
 * same video with an EngineVideoException.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.exceptions.EngineVideoException;

public interface IEngineVideoPreviewListener extends IEngineListener {

    public void videoPreviewReady(ArticleVideo video, ArticleImage image);

    public void videoPreviewException(ArticleVideo video, EngineVideoException ex);
}
