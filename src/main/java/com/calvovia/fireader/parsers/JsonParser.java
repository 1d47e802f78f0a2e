/*
 * Converts JSON response strings into Article, Profile and ArticleCommentList objects. Article and
 * profile responses are built by the private fill methods. Those methods read required keys with
 * get calls, which throw JSONException when a key is absent, and read optional keys behind has
 * checks, recursing through comments, answers and nested full-size images. Comment-list responses
 * instead carry HTML fragments keyed by numeric ids. Those fragments are sorted and handed one by
 * one to a ParserHtmlComments, which appends comments to the list returned here, and paging
 * counters are then set from the same JSON.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.Page;
import com.calvovia.fireader.classes.Profile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser extends BaseParser implements ParserExt {

	/**
	 * Fills article in place. Only id and name are required; every other field is read only when
	 * its key is present, so absent keys keep the Article's current values. Images and videos are
	 * appended to the article's lists before the preview is merged, and the merge step below
	 * relies on that.
	 */
	private void fillArticleByJson(Article article, JSONObject articleJson, int version) throws JSONException {
		article.id = articleJson.getLong("id");
		article.name = articleJson.getString("name");
		if (articleJson.has("title")) article.title = articleJson.getString("title");
		if (articleJson.has("num")) article.num = articleJson.getString("num");
		if (articleJson.has("date")) article.date = articleJson.getString("date");
		if (articleJson.has("shortText")) article.shortText = articleJson.getString("shortText");
		if (articleJson.has("shortText2")) article.shortText2 = articleJson.getString("shortText2");
		if (articleJson.has("fullText")) article.fullText = articleJson.getString("fullText");
		if (articleJson.has("source")) article.source = articleJson.getString("source");
		if (articleJson.has("isTest")) article.isTest = articleJson.getBoolean("isTest");
		if (articleJson.has("author")) article.author = articleJson.getString("author");
		if (articleJson.has("authorId")) article.authorId = articleJson.getLong("authorId");
		if (articleJson.has("images")) {
			JSONArray imagesJson = articleJson.getJSONArray("images");
			fillImagesByJson(article.images, imagesJson);
		}
		if (articleJson.has("videos")) {
			JSONArray videosJson = articleJson.getJSONArray("videos");
			fillVideosByJson(article.videos, videosJson);
		}
		if (articleJson.has("comments")) {
			JSONObject commentsJson = articleJson.getJSONObject("comments");
			fillCommentsByJson(article.comments, commentsJson, version);
		}
		if (articleJson.has("preview")) {
			JSONObject previewJson = articleJson.getJSONObject("preview");
			ArticleImage preview = new ArticleImage();
			fillImageByJson(preview, previewJson);
			// the preview replaces images with the same name and goes first
			ArticleImage existing = article.getImageByName(preview.name);
			// Repeats the lookup until no image with the preview's name remains, so every
			// duplicate is removed; e.g. images [p, q] with a preview named p end as [preview, q].
			while (existing != null) {
				// A preview without its own full-size image takes one from a removed match: the
				// first match whose fullImage is non-null.
				if (preview.fullImage == null) preview.fullImage = existing.fullImage;
				article.images.remove(existing);
				existing = article.getImageByName(preview.name);
			}
			article.images.add(0, preview);
			article.preview = preview;
		}
	}

	/**
	 * Fields id, text and rating are required; answers recurse through fillCommentsByJson, so
	 * nesting depth follows the JSON.
	 */
	private void fillCommentByJson(ArticleComment comment, JSONObject commentJson, int version) throws JSONException {
		comment.id = commentJson.getLong("id");
		comment.text = commentJson.getString("text");
		comment.rating = commentJson.getInt("rating");
		// The date is a millisecond count since the epoch, as java.util.Date expects.
		if (commentJson.has("date")) comment.date = new Date(commentJson.getLong("date"));
		if (commentJson.has("author")) comment.author = commentJson.getString("author");
		if (commentJson.has("authorId")) comment.authorId = commentJson.getLong("authorId");
		if (commentJson.has("canDelete")) comment.canDelete = commentJson.getBoolean("canDelete");
		if (commentJson.has("images")) {
			JSONArray imagesJson = commentJson.getJSONArray("images");
			fillImagesByJson(comment.images, imagesJson);
		}
		if (commentJson.has("videos")) {
			JSONArray videosJson = commentJson.getJSONArray("videos");
			fillVideosByJson(comment.videos, videosJson);
		}
		if (commentJson.has("answers")) {
			JSONObject answersJson = commentJson.getJSONObject("answers");
			fillCommentsByJson(comment.answers, answersJson, version);
		}
	}

	private void fillCommentsByJson(ArticleCommentList comments, JSONObject commentsJson, int version) throws JSONException {
		// order is an index into the OrderType declaration order; a value outside
		// 0..values().length-1 throws ArrayIndexOutOfBoundsException rather than JSONException.
		comments.order = ArticleCommentList.OrderType.values()[commentsJson.getInt("order")];
		// hasMore, moreCount and moreTotal are required, but the comments array may be absent,
		// which leaves paging data with no comments added.
		comments.hasMore = commentsJson.getBoolean("hasMore");
		comments.moreCount = commentsJson.getInt("moreCount");
		comments.moreTotal = commentsJson.getInt("moreTotal");
		if (commentsJson.has("comments")) {
			JSONArray comJson = commentsJson.getJSONArray("comments");
			for (int i = 0; comJson.length() > i; i++) {
				JSONObject obj = comJson.getJSONObject(i);
				ArticleComment comment = new ArticleComment();
				fillCommentByJson(comment, obj, version);
				comments.add(comment);
			}
		}
	}

	/**
	 * Recurses when fullImage is present, so a full image may carry another fullImage; name,
	 * isAnimated and isSmall are required at every level.
	 */
	private static void fillImageByJson(ArticleImage image, JSONObject imageJson) throws JSONException {
		image.name = imageJson.getString("name");
		image.isAnimated = imageJson.getBoolean("isAnimated");
		image.isSmall = imageJson.getBoolean("isSmall");
		if (imageJson.has("fullImage")) {
			JSONObject fullJson = imageJson.getJSONObject("fullImage");
			ArticleImage full = new ArticleImage();
			fillImageByJson(full, fullJson);
			image.fullImage = full;
		}
	}

	/**
	 * Appends in array order to the given list without clearing it.
	 */
	private static void fillImagesByJson(List<ArticleImage> images, JSONArray imagesJson) throws JSONException {
		for (int i = 0; imagesJson.length() > i; i++) {
			JSONObject obj = imagesJson.getJSONObject(i);
			ArticleImage image = new ArticleImage();
			fillImageByJson(image, obj);
			images.add(image);
		}
	}

	private void fillProfileByJson(Profile profile, JSONObject profileJson, int version) throws JSONException {
		profile.id = profileJson.getLong("id");
		profile.name = profileJson.getString("name");
		if (profileJson.has("rating")) profile.rating = profileJson.getString("rating");
		// ratingType is required; 1 maps to BIG and any other integer to DEFAULT.
		profile.ratingType = (profileJson.getInt("ratingType") == 1) ? Profile.RatingType.BIG : Profile.RatingType.DEFAULT;
		if (profileJson.has("city")) profile.city = profileJson.getString("city");
		if (profileJson.has("regDate")) profile.regDate = profileJson.getString("regDate");
	}

	private static void fillVideoByJson(ArticleVideo video, JSONObject videoJson) throws JSONException {
		video.name = videoJson.getString("name");
		if (videoJson.has("preview")) {
			JSONObject previewJson = videoJson.getJSONObject("preview");
			ArticleImage preview = new ArticleImage();
			fillImageByJson(preview, previewJson);
			video.preview = preview;
		}
	}

	private static void fillVideosByJson(List<ArticleVideo> videos, JSONArray videosJson) throws JSONException {
		for (int i = 0; videosJson.length() > i; i++) {
			JSONObject obj = videosJson.getJSONObject(i);
			ArticleVideo video = new ArticleVideo();
			fillVideoByJson(video, obj);
			videos.add(video);
		}
	}

	/**
	 * Builds an ascending list of the answers to one comment. answers_keys[commentId] lists
	 * fragment keys, and answers[commentId] maps each key to an HTML fragment; every fragment is
	 * parsed into the same list.
	 */
	@Override
	public ArticleCommentList parseAnswers(long commentId, String data, ParserHtmlComments commentsParser)
			throws JSONException {
		String id = Long.toString(commentId);
		ArticleCommentList comments = new ArticleCommentList(ArticleCommentList.OrderType.ASCENDING);
		JSONObject json = new JSONObject(data);
		if (json.has("answers_keys") && json.has("answers")) {
			JSONObject answers = json.getJSONObject("answers");
			// If the comment id is absent from answers_keys or answers, the get calls throw
			// JSONException.
			JSONArray keysJson = json.getJSONObject("answers_keys").getJSONArray(id);
			List<Long> keys = new ArrayList<Long>();
			for (int i = 0; i < keysJson.length(); i++) {
				keys.add(keysJson.getLong(i));
			}
			// Keys are sorted as numbers, so 3 precedes 12 even though "12" would sort first as
			// text.
			java.util.Collections.sort(keys);
			JSONObject obj = answers.getJSONObject(id);
			for (Long k : keys) {
				String key = Long.toString(k);
				String html = obj.getString(key);
				commentsParser.parseComments(html, comments);
			}
		}
		// A missing or non-integer total leaves moreTotal at 0.
		int moreTotal = 0;
		if (json.has("total")) {
			JSONObject totalJson = json.getJSONObject("total");
			try {
				if (totalJson.has(id)) moreTotal = totalJson.getInt(id);
			} catch (Exception ex) {}
		}
		int moreCount = 0;
		try {
			// moreCount is capped by moreTotal: limit 20 with total 7 gives 7, and with no total
			// it gives 0.
			if (json.has("limit")) moreCount = Math.min(json.getInt("limit"), moreTotal);
		} catch (Exception ex) {}
		// Because moreCount never exceeds moreTotal, this is true exactly when moreTotal > 0.
		comments.hasMore = (moreCount > 0 || moreTotal > 0);
		comments.moreCount = moreCount;
		comments.moreTotal = moreTotal;
		return comments;
	}

	@Override
	public Article parseArticle(String data) throws Exception {
		JSONObject articleJson = new JSONObject(data);
		Article article = new Article();
		// version is required, so a response without it fails with JSONException before any field
		// is filled.
		int version = articleJson.getInt("version");
		fillArticleByJson(article, articleJson, version);
		return article;
	}

	@Override
	public void parseArticleComments(String data, ParserHtmlComments commentsParser, ArticleCommentList commentList) throws JSONException {
		JSONObject json = new JSONObject(data);
		// Only the HTML under data is used; it is appended to the caller's commentList, and a
		// response without data leaves the list unchanged.
		if (json.has("data")) {
			String html = json.getString("data");
			commentsParser.parseArticleComments(html, commentList);
		}
	}

	/**
	 * Runs three passes in a fixed order: top-level fragments into a descending list, then answer
	 * fragments into parents found in that list, then paging counters from more. The later passes
	 * look up comments added by the first pass, so reordering the passes would drop answers and
	 * paging.
	 */
	@Override
	public ArticleCommentList parseComments(String data, ParserHtmlComments commentsParser) throws JSONException {
		ArticleCommentList comments = new ArticleCommentList(ArticleCommentList.OrderType.DESCENDING);
		JSONObject json = new JSONObject(data);
		if (json.has("list_keys") && json.has("list")) {
			JSONArray keysJson = json.getJSONArray("list_keys");
			List<Long> keys = new ArrayList<Long>();
			for (int i = 0; i < keysJson.length(); i++) {
				keys.add(keysJson.getLong(i));
			}
			// Larger keys are parsed first through LongBackSort: [3, 12, 7] is parsed as 12, 7, 3.
			java.util.Collections.sort(keys, new LongBackSort());
			JSONObject list = json.getJSONObject("list");
			for (Long k : keys) {
				String key = Long.toString(k);
				String html = list.getString(key);
				commentsParser.parseComments(html, comments);
			}
		}
		if (json.has("answers_keys") && json.has("answers")) {
			JSONObject answers = json.getJSONObject("answers");
			JSONObject answersKeys = json.getJSONObject("answers_keys");
			JSONArray names = answersKeys.names();
			for (int i = 0; i < names.length(); i++) {
				Long parentId = names.getLong(i);
				// Answer groups whose parent was not produced by the first pass are skipped rather
				// than failing.
				ArticleComment comment = comments.getCommentById(parentId, false);
				if (comment != null) {
					JSONArray keysJson = answersKeys.getJSONArray(Long.toString(parentId));
					List<Long> keys = new ArrayList<Long>();
					for (int j = 0; j < keysJson.length(); j++) {
						keys.add(keysJson.getLong(j));
					}
					// Unlike top-level comments, answers are parsed in ascending key order.
					java.util.Collections.sort(keys);
					JSONObject obj = answers.getJSONObject(Long.toString(parentId));
					for (Long k : keys) {
						String key = Long.toString(k);
						String html = obj.getString(key);
						commentsParser.parseComments(html, comment.answers);
					}
				}
			}
		}
		if (json.has("more")) {
			JSONObject more = json.getJSONObject("more");
			JSONArray names = more.names();
			for (int i = 0; i < names.length(); i++) {
				String commentIdStr = names.getString(i);
				JSONObject moreJson = more.getJSONObject(commentIdStr);
				// Missing or non-integer limit and delta default to 0.
				int limit = 0;
				try {
					if (moreJson.has("limit")) limit = moreJson.getInt("limit");
				} catch (Exception ex) {}
				int delta = 0;
				try {
					if (moreJson.has("delta")) delta = moreJson.getInt("delta");
				} catch (Exception ex) {}
				// The key comments, in any letter case, carries paging for the top-level list.
				// Every other key must be a numeric comment id; a non-numeric one throws
				// NumberFormatException from Long.parseLong.
				if (commentIdStr.toLowerCase().equals("comments")) {
					// Top-level hasMore depends only on delta, while answers below also count a
					// positive limit: limit 10 with delta 0 gives false here but true for answers.
					comments.hasMore = (delta > 0);
					comments.moreCount = limit;
					comments.moreTotal = delta;
				} else {
					long commentId = Long.parseLong(commentIdStr);
					ArticleComment parent = comments.getCommentById(commentId, false);
					// Paging for a parent absent from the list is dropped.
					if (parent != null) {
						parent.answers.hasMore = (limit > 0 || delta > 0);
						parent.answers.moreCount = limit;
						parent.answers.moreTotal = delta;
					}
				}
			}
		}
		return comments;
	}

	@Override
	public boolean parseHasUnsupportedElements(String data) throws Exception {
		return false;
	}

	@Override
	public String parseImageThumbnailUrl(String data) throws JSONException {
		// thumbnail_url is required; its absence throws JSONException.
		JSONObject obj = new JSONObject(data);
		return obj.getString("thumbnail_url");
	}

	@Override
	public String parseMessage(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		// Returns null rather than throwing when no message key is present.
		return json.has("message") ? json.getString("message") : null;
	}

	@Override
	public boolean parseNeedsAuthorization(String data) throws Exception {
		return false;
	}

	@Override
	public int parseNewCommentInsertId(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		// insert_id must be present and convertible to int.
		return json.getInt("insert_id");
	}

	@Override
	public Page parsePage(String data) throws Exception {
		throw new Exception("Not implemented.");
	}

	@Override
	public Profile parseProfile(String data) throws Exception {
		JSONObject profileJson = new JSONObject(data);
		Profile profile = new Profile();
		int version = profileJson.getInt("version");
		fillProfileByJson(profile, profileJson, version);
		return profile;
	}

	@Override
	public int parseSignInAnswer(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		// A missing or non-integer type throws JSONException.
		return json.getInt("type");
	}

	// sorts in descending order
	private class LongBackSort implements Comparator<Long> {

		@Override
		public int compare(Long o1, Long o2) {
			return -(o1.compareTo(o2));
		}

	}

}
