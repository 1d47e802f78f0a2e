/*
 * Holds one comment with its author, rating, date, text, media and its own answers. Its media
 * lookups work like the article's, by linear case-insensitive name match returning the first hit.
 */
package com.calvovia.fireader.classes;

import com.calvovia.fireader.interfaces.ImageAndVideoContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleComment implements ImageAndVideoContainer
{

    public long id;
    public long authorId;
    public String author;
    public int rating;
    public Date date;
    public String text;
    public boolean canDelete;
    public List<ArticleImage> images = new ArrayList<ArticleImage>();
    public List<ArticleVideo> videos = new ArrayList<ArticleVideo>();
    /**
     * Answers use ASCENDING order, so the oldest answer sits at index 0. This is the opposite of
     * the article's top-level comments.
     */
    public ArticleCommentList answers = new ArticleCommentList(ArticleCommentList.OrderType.ASCENDING);

    public boolean containsImage(String name)
    {
        return getImageByName(name) != null;
    }

    public boolean containsVideo(String name)
    {
        return getVideoByName(name) != null;
    }

    @Override
    public ArticleImage getImageByName(String name)
    {
        for (ArticleImage img : this.images)
        {
            if (img.name.equalsIgnoreCase(name))
            {
                return img;
            }
        }

        return null;
    }

    @Override
    public ArticleVideo getVideoByName(String name)
    {
        for (ArticleVideo vid : this.videos)
        {
            if (vid.name.equalsIgnoreCase(name))
            {
                return vid;
            }
        }

        return null;
    }
}
