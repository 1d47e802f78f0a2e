/*
 * Holds one article's header fields, its text, images, videos and comments, and flags for state
 * and advertising. A lightweight instance, such as one rebuilt from favorites, can take in a fully
 * loaded copy through assignLoadedArticle, and clear drops that loaded content again. Images and
 * videos are looked up linearly by name, ignoring case, and the first match is returned.
 */
package com.calvovia.fireader.classes;

import com.calvovia.fireader.interfaces.ImageAndVideoContainer;

import java.util.ArrayList;
import java.util.List;

public class Article implements ImageAndVideoContainer {

    public long id;
    public String title;
    public String num;
    public String author;
    public long authorId;
    public String date;
    public String shortText;
    public String shortText2;
    public String fullText;
    public String source;
    public List<ArticleImage> images = new ArrayList<ArticleImage>();
    public List<ArticleVideo> videos = new ArrayList<ArticleVideo>();
    /**
     * DESCENDING order keeps the oldest top-level comment at the end of the list, so older pages
     * are appended after it.
     */
    public ArticleCommentList comments = new ArticleCommentList(ArticleCommentList.OrderType.DESCENDING);
    public boolean isLoaded = false;
    public boolean isAdvertisementInternal = false;
    public boolean isAdvertisementExternal = false;
    public boolean isVisited = false;
    public boolean isFavorite = false;
    public boolean isTest = false;

    public ArticleImage preview;
    public String name;

    /**
     * Merges a loaded copy into this instance. id and authorId are filled only while they are 0.
     * author, date, shortText and source are filled only while null or blank. title, num,
     * shortText2 and fullText are always overwritten, even with null. The advertisement and test
     * flags can only turn on here, and isLoaded is left unchanged.
     */
    public void assignLoadedArticle(Article loaded) {
        if (this.id == 0)
            this.id = loaded.id;

        this.title = loaded.title;
        this.num = loaded.num;

        if (this.author == null || this.author.trim().length() == 0)
            this.author = loaded.author;

        if (this.authorId == 0)
            this.authorId = loaded.authorId;

        if (this.date == null || this.date.trim().length() == 0)
            this.date = loaded.date;

        if (this.shortText == null || this.shortText.trim().length() == 0)
            this.shortText = loaded.shortText;

        this.shortText2 = loaded.shortText2;

        this.fullText = loaded.fullText;

        if (this.source == null || this.source.trim().length() == 0)
            this.source = loaded.source;

        if (loaded.isAdvertisementInternal)
            this.isAdvertisementInternal = true;
        
        if (loaded.isAdvertisementExternal)
            this.isAdvertisementExternal = true;
        
        if (loaded.isTest)
        	this.isTest = true;

        // An image that is already known by name only takes the loaded full-size link, and only
        // when that link is non-null. Images not yet known are appended.
        for (ArticleImage img : loaded.images) {
            ArticleImage finded = getImageByName(img.name);
            if (finded != null) {
                if (img.fullImage != null)
                    finded.fullImage = img.fullImage;
            } else {
                this.images.add(img);
            }
        }

        for (ArticleVideo vid : loaded.videos) {
            if (!containsVideo(vid.name))
                this.videos.add(vid);
        }

        // Without a preview, the preview becomes the already merged image with the loaded
        // preview's name, or null if there is none. A preview object that is not itself in the
        // image list replaces all same-named images and is put first. For example, preview "a"
        // with images [a(full), b] becomes [preview, b], with preview.fullImage taken from the old
        // a.
        if (this.preview == null && loaded.preview != null) {
            this.preview = getImageByName(loaded.preview.name);
        } else if (this.preview != null && this.images.indexOf(this.preview) < 0) {
            //удаляем все картинки с таким же именем, берём первую в качестве большой
            ArticleImage finded = getImageByName(this.preview.name);
            while (finded != null) {
                if (this.preview.fullImage == null)
                    this.preview.fullImage = finded.fullImage;
                this.images.remove(finded);
                finded = getImageByName(this.preview.name);
            }

            this.images.add(0, this.preview);
        }

        // Comments are replaced wholesale rather than merged, and the paging counters come from
        // the loaded copy.
        this.comments.clear();
        for (ArticleComment comm : loaded.comments)
            this.comments.add(comm);

        this.comments.hasMore = loaded.comments.hasMore;
        this.comments.moreCount = loaded.comments.moreCount;
        this.comments.moreTotal = loaded.comments.moreTotal;
    }

    /**
     * Keeps the header fields and the preview, so the article can still be listed after its loaded
     * content is dropped.
     */
    public void clear() {
        this.shortText2 = null;
        this.fullText = null;
        this.images.clear();
        this.videos.clear();
        this.comments.clear();

        this.isLoaded = false;
    }

    public boolean containsImage(String name) {
        return getImageByName(name) != null;
    }

    public boolean containsVideo(String name) {
        return getVideoByName(name) != null;
    }

    @Override
    public ArticleImage getImageByName(String name) {
        for (ArticleImage img : this.images) {
            if (img.name.equalsIgnoreCase(name)) {
                return img;
            }
        }

        return null;
    }

    @Override
    public ArticleVideo getVideoByName(String name) {
        for (ArticleVideo vid : this.videos) {
            if (vid.name.equalsIgnoreCase(name)) {
                return vid;
            }
        }

        return null;
    }
}
