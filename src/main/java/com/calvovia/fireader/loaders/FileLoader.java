/*
 * Stores and reads articles, profiles and pages through a CacheManager, using key names built
 * here. Articles and profiles are turned into JSON by the static fill and put helpers, which
 * recurse through previews, full images, videos and nested comment answers; they are stored with
 * the web flag false. Pages are stored as raw strings with the web flag true. Loads return the
 * stored bytes as a String without parsing them. Every load and save failure is logged and
 * rethrown as a LoaderException that carries only the cause's message.
 */
package com.calvovia.fireader.loaders;

import android.util.Log;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.Profile;
import com.calvovia.fireader.interfaces.CacheManager;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLoader extends BaseLoader implements LoaderCache {

    /**
     * Written under the "version" key at the top of each saved article JSON; this class writes it
     * but never reads it back, since loads return raw text.
     */
    private static final int ARTICLE_VERSION = 3;
    /**
     * Written under "version" in each saved profile JSON, with the same write-only use as
     * ARTICLE_VERSION.
     */
    private static final int PROFILE_VERSION = 1;

    /**
     * Backing store for every load, save and exists call; it is set in the constructor and never
     * reassigned.
     */
    private CacheManager mCacheManager;

    public FileLoader(CacheManager cacheManager) {
        mCacheManager = cacheManager;
    }

    /**
     * id, name, authorId and isTest are put unconditionally, while the nullable text fields are
     * skipped when null, so their keys are absent from the result. The preview becomes a nested
     * object. images, videos and comments are always written, and size() is called on each, so all
     * three must be non-null.
     */
    private static void fillJsonByArticle(JSONObject json, Article article) throws JSONException {
        json.put("id", article.id);
        json.put("name", article.name);
        if (article.title != null) {
            json.put("title", article.title);
        }
        if (article.num != null) {
            json.put("num", article.num);
        }
        if (article.author != null) {
            json.put("author", article.author);
        }
        json.put("authorId", article.authorId);
        if (article.date != null) {
            json.put("date", article.date);
        }
        if (article.shortText != null) {
            json.put("shortText", article.shortText);
        }
        if (article.shortText2 != null) {
            json.put("shortText2", article.shortText2);
        }
        if (article.fullText != null) {
            json.put("fullText", article.fullText);
        }
        if (article.source != null) {
            json.put("source", article.source);
        }
        json.put("isTest", article.isTest);

        if (article.preview != null) {
            JSONObject imageJson = new JSONObject();
            fillJsonByImage(imageJson, article.preview);
            json.put("preview", imageJson);
        }
        // Empty lists still produce empty arrays. Comments become an object with its own paging
        // fields, not a bare array.
        putImagesToJson(json, "images", article.images);
        putVideosToJson(json, "videos", article.videos);
        putCommentsToJson(json, "comments", article.comments);
    }

    /**
     * The date is stored as the long returned by getTime() and is omitted when null. Answers
     * recurse through putCommentsToJson, so a reply tree of any depth nests under "answers" at
     * each level.
     */
    private static void fillJsonByComment(JSONObject json, ArticleComment comment) throws JSONException {
        json.put("id", comment.id);
        json.put("author", comment.author);
        json.put("text", comment.text);
        json.put("rating", comment.rating);
        if (comment.date != null) {
            json.put("date", comment.date.getTime());
        }
        json.put("authorId", comment.authorId);
        json.put("canDelete", comment.canDelete);

        putImagesToJson(json, "images", comment.images);
        putVideosToJson(json, "videos", comment.videos);
        putCommentsToJson(json, "answers", comment.answers);
    }

    /**
     * After the name and two flags, the method recurses into fullImage when it is present. For
     * example, a preview whose fullImage has no fullImage of its own yields exactly two nested
     * levels.
     */
    private static void fillJsonByImage(JSONObject json, ArticleImage image) throws JSONException {
        json.put("name", image.name);
        json.put("isAnimated", image.isAnimated);
        json.put("isSmall", image.isSmall);

        if (image.fullImage != null) {
            JSONObject imageJson = new JSONObject();
            fillJsonByImage(imageJson, image.fullImage);
            json.put("fullImage", imageJson);
        }
    }

    /**
     * ratingType is reduced to 1 for BIG and to 0 for null or any other value, so other enum
     * constants are not told apart in stored data.
     */
    private static void fillJsonByProfile(JSONObject json, Profile profile) throws JSONException {
        json.put("id", profile.id);
        json.put("name", profile.name);
        if (profile.rating != null) {
            json.put("rating", profile.rating);
        }
        json.put("ratingType", (profile.ratingType == Profile.RatingType.BIG ? 1 : 0));
        if (profile.city != null) {
            json.put("city", profile.city);
        }
        if (profile.regDate != null) {
            json.put("regDate", profile.regDate);
        }
    }

    /**
     * Only the name and the optional preview image are written.
     */
    private static void fillJsonByVideo(JSONObject json, ArticleVideo video) throws JSONException {
        json.put("name", video.name);

        if (video.preview != null) {
            JSONObject imageJson = new JSONObject();
            fillJsonByImage(imageJson, video.preview);
            json.put("preview", imageJson);
        }
    }

    /**
     * Builds domain/section/rubric/N.html and skips any empty part. Example: domain "d", section
     * "", rubric "r", page 2 gives "d/r/2.html"; with both parts empty it gives "d/2.html". A null
     * domain, section or rubric throws NullPointerException.
     */
    private String generatePageName(String section, String rubric, int pageNumber) {
        StringBuilder sb = new StringBuilder(getDomain());
        if (!section.isEmpty()) {
            sb.append(File.separatorChar).append(section);
        }
        if (!rubric.isEmpty()) {
            sb.append(File.separatorChar).append(rubric);
        }
        return String.format("%s/%d.html", sb.toString(), pageNumber);
    }

    /**
     * Profiles share the non-web store with articles, so for author 42 the key is "profile:42",
     * which differs from any article name not of that form.
     */
    private String generateProfileName(long authorId) {
        return String.format("profile:%d", authorId);
    }

    /**
     * Stores order as the enum's ordinal, so reordering that enum's constants changes the meaning
     * of already saved data. The paging fields and a "comments" array sit beside it in one object.
     */
    private static void putCommentsToJson(JSONObject json, String jsonName, ArticleCommentList comments) throws JSONException {
        JSONObject jsonComments = new JSONObject();
        jsonComments.put("order", comments.order.ordinal());
        jsonComments.put("hasMore", comments.hasMore);
        jsonComments.put("moreCount", comments.moreCount);
        jsonComments.put("moreTotal", comments.moreTotal);

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; comments.size() > i; i++) {
            ArticleComment comment = comments.get(i);
            JSONObject jsonComment = new JSONObject();
            fillJsonByComment(jsonComment, comment);
            jsonArray.put(jsonComment);
        }
        jsonComments.put("comments", jsonArray);

        json.put(jsonName, jsonComments);
    }

    /**
     * Copies the images in index order into an array under jsonName.
     */
    private static void putImagesToJson(JSONObject json, String jsonName, List<ArticleImage> images) throws JSONException {
        JSONArray jsonImages = new JSONArray();
        for (int i = 0; images.size() > i; i++) {
            ArticleImage image = images.get(i);
            JSONObject jsonImage = new JSONObject();
            fillJsonByImage(jsonImage, image);
            jsonImages.put(jsonImage);
        }
        json.put(jsonName, jsonImages);
    }

    /**
     * Copies the videos in index order into an array under jsonName, each with its optional
     * preview.
     */
    private static void putVideosToJson(JSONObject json, String jsonName, List<ArticleVideo> videos) throws JSONException {
        JSONArray jsonVideos = new JSONArray();
        for (int i = 0; videos.size() > i; i++) {
            ArticleVideo video = videos.get(i);
            JSONObject jsonVideo = new JSONObject();
            fillJsonByVideo(jsonVideo, video);
            jsonVideos.put(jsonVideo);
        }
        json.put(jsonName, jsonVideos);
    }

    @Override
    public boolean articleExists(Article article) {
        return mCacheManager.has(article.name, false);
    }

    @Override
    public String loadArticle(String articleName) throws LoaderException {
        try {
            byte[] data = mCacheManager.get(articleName, false);
            return new String(data);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading article %s from file", articleName), e);
            throw new LoaderException(e.getMessage());
        }
    }

    @Override
    public String loadPage(String section, String rubric, int pageNumber) throws LoaderException {
        try {
            String pageName = generatePageName(section, rubric, pageNumber);
            byte[] data = mCacheManager.get(pageName, true);
            return new String(data);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading page %d (section %s, rubric %s) from file", pageNumber, section, rubric), e);
            throw new LoaderException(e.getMessage());
        }
    }

    @Override
    public String loadProfile(long authorId) throws LoaderException {
        try {
            String profileName = generateProfileName(authorId);
            byte[] data = mCacheManager.get(profileName, false);
            return new String(data);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading profile %s from file", authorId), e);
            throw new LoaderException(e.getMessage());
        }
    }

    @Override
    public boolean needCache() {
        return false;
    }

    @Override
    public boolean pageExists(String section, String rubric, int pageNumber) {
        String pageName = generatePageName(section, rubric, pageNumber);
        return mCacheManager.has(pageName, true);
    }

    @Override
    public boolean profileExists(long authorId) {
        String profileName = generateProfileName(authorId);
        return mCacheManager.has(profileName, false);
    }

    @Override
    public void saveArticle(Article article) throws LoaderException {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("version", ARTICLE_VERSION);
            fillJsonByArticle(json, article);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while preparing json for saving article %s to file", article.name), e);
            throw new LoaderException(e.getMessage());
        }

        try {
            // Keyed by article.name, matching articleExists. The bytes use the default charset
            // that loadArticle decodes with.
            mCacheManager.put(article.name, json.toString().getBytes(), false);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while saving article %s to file", article.name), e);
            throw new LoaderException(e.getMessage());
        }
    }

    @Override
    public void savePage(String section, String rubric, int pageNumber, String pageData) throws LoaderException {
        try {
            String pageName = generatePageName(section, rubric, pageNumber);
            mCacheManager.put(pageName, pageData.getBytes(), true);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while saving page %d (section %s, rubric %s) to file", pageNumber, section, rubric), e);
            throw new LoaderException(e.getMessage());
        }
    }

    @Override
    public void saveProfile(Profile profile) throws LoaderException {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("version", PROFILE_VERSION);
            fillJsonByProfile(json, profile);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while preparing json for saving profile %d to file", profile.id), e);
            throw new LoaderException(e.getMessage());
        }

        try {
            String profileName = generateProfileName(profile.id);
            mCacheManager.put(profileName, json.toString().getBytes(), false);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while saving profile %d to file", profile.id), e);
            throw new LoaderException(e.getMessage());
        }
    }
}
