/*
 * Matches asynchronous video-preview results to the image views that asked for them. loadPreview
 * records an ImageLink and asks the FishkiEngine to fetch the preview. previewLoaded later hands
 * back every pending link for that video, with its image filled in.
 */
package com.calvovia.fireader.classes;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class VideoPreviewLoader {

  private final FishkiEngine mEngine;
  private final String mEngineTag;
  private final List<ImageLink> mList = new ArrayList<>();

  public VideoPreviewLoader(FishkiEngine engine, String engineTag) {

    mEngine = engine;
    mEngineTag = engineTag;
  }

  public void clear() {

    synchronized (mList) {
      mList.clear();
    }
  }

  public void loadPreview(final ImageLink imageLink) {

    // A view can have only one pending request: earlier links for the same view (compared by
    // identity) are dropped, and i-- keeps the scan on the element that shifted into place.
    synchronized (mList) {
      for (int i = 0; i < mList.size(); i++) {
        if (mList.get(i).view == imageLink.view) {
          mList.remove(i);
          i--;
        }
      }
      mList.add(imageLink);
    }
    // The engine call is made after the lock is released.
    mEngine.loadVideoPreview(mEngineTag, imageLink.video);
  }

  public List<ImageLink> previewLoaded(ArticleVideo srcVideo, ArticleImage image) {

    final List<ImageLink> list = new ArrayList<>();
    // Every link whose video is the same object as srcVideo is removed and returned, so one result
    // can serve several views.
    synchronized (mList) {
      for (int i = 0; i < mList.size(); i++) {
        final ImageLink imageLink = mList.get(i);
        if (imageLink.video == srcVideo) {
          imageLink.image = image;
          list.add(mList.remove(i));
          i--;
        }
      }
    }
    return list;
  }
}
