/*
 * Turns one site's article, comment and profile pages from HTML into Article, ArticleComment and
 * Profile objects, using jsoup selectors over that site's markup. parseArticle walks the article
 * body node by node. parseContentElement sends each node to text rendering
 * (parseTextNode/parseText), to image and video extraction (parseImage, parseVideo, parseMedia),
 * or back into itself. Media go into lists owned by the caller, and a one-line "%img name" or "%vd
 * name" marker is written into the text where each item appeared. Comment threads are read by
 * parseComments, which walks sibling elements and recurses into answer blocks, and by
 * parseComment, which builds each comment's text the same way. Subclasses choose how extra
 * comments are detected by overriding commentsAsPaginator.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.Profile;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public abstract class BaseHtmlParser extends BaseParser implements ParserHtmlComments {

    /**
     * Maps a smiley image file name, lowercased and stripped of its path, to the text code that
     * parseComment writes in its place; the instance initializer fills it once.
     */
    protected final Map<String, String> smiles;
    /**
     * Prefix for root-relative .htm/.html links in parseTextNode, built from
     * RuntimeVars.PACKAGE_NAME plus "://"; it is the one field here that is not final.
     */
    protected String schemaUrl;
    /**
     * Scheme that parseTextNode puts in front of every other root-relative link.
     */
    protected final String httpUrl;
    /**
     * Format string whose single %s takes a video id; the result has no scheme, like the names
     * generateImage and generateVideo produce.
     */
    protected final String youtubeThumbnailUrl;
    /**
     * Format string for link output: the first %s is the href, the second the link text.
     */
    protected final String urlInText;

    {
        // Instance initializer, run for every subclass instance before its constructor body, so
        // all fields are set before any parse method runs. Keys are lowercase because parseComment
        // lowercases the src before lookup. File names absent here, such as smile18.gif and
        // smile38.gif, fall back to :undecided:.
        youtubeThumbnailUrl = "img.youtube.com/vi/%s/0.jpg";
        urlInText = "<a href=\"%s\">%s</a>";
        httpUrl = "http://";
        smiles = new HashMap<>();
        schemaUrl = RuntimeVars.PACKAGE_NAME + "://";
        smiles.put("smile1.gif", ":happy:");
        smiles.put("smile2.gif", ":winking:");
        smiles.put("smile3.gif", ":sad:");
        smiles.put("smile4.gif", ":laughing:");
        smiles.put("smile5.gif", ":cool:");
        smiles.put("smile6.gif", ":happy:");
        smiles.put("smile7.gif", ":crying:");
        smiles.put("smile8.gif", ":angel:");
        smiles.put("smile9.gif", ":yelling:");
        smiles.put("smile10.gif", ":kissing:");
        smiles.put("smile11.gif", ":winking:");
        smiles.put("smile12.gif", ":kissing:");
        smiles.put("smile13.gif", ":kissing:");
        smiles.put("smile14.gif", ":cool:");
        smiles.put("smile15.gif", ":cool:");
        smiles.put("smile16.gif", ":cool:");
        smiles.put("smile17.gif", ":embarrassed:");
        smiles.put("smile19.gif", ":wtf:");
        smiles.put("smile20.gif", ":yelling:");
        smiles.put("smile21.gif", ":yelling:");
        smiles.put("smile22.gif", ":embarrassed:");
        smiles.put("smile23.gif", ":kissing:");
        smiles.put("smile24.gif", ":cool:");
        smiles.put("smile25.gif", ":cool:");
        smiles.put("smile26.gif", ":cool:");
        smiles.put("smile27.gif", ":cool:");
        smiles.put("smile28.gif", ":yelling:");
        smiles.put("smile29.gif", ":happy:");
        smiles.put("smile30.gif", ":crying:");
        smiles.put("smile31.gif", ":kissing:");
        smiles.put("smile32.gif", ":surprised:");
        smiles.put("smile33.gif", ":embarrassed:");
        smiles.put("smile34.gif", ":laughing:");
        smiles.put("smile35.gif", ":kissing:");
        smiles.put("smile36.gif", ":happy:");
        smiles.put("smile37.gif", ":kissing:");
        smiles.put("smile39.gif", ":kissing:");
        smiles.put("smile40.gif", ":sad:");
        smiles.put("smile41.gif", ":crying:");
        smiles.put("smile42.gif", ":foot_in_mouth:");
        smiles.put("smile43.gif", ":laughing:");
        smiles.put("smile44.gif", ":happy:");
        smiles.put("smile45.gif", ":laughing:");
        smiles.put("smile46.gif", ":embarrassed:");
        smiles.put("smile47.gif", ":laughing:");
        smiles.put("smile48.gif", ":laughing:");
        smiles.put("smile49.gif", ":happy:");
        smiles.put("smile50.gif", ":happy:");
        smiles.put("smile51.gif", ":sad:");
        smiles.put("smile52.gif", ":laughing:");
        smiles.put("smile53.gif", ":laughing:");
        smiles.put("smile54.gif", ":lips_are_sealed:");
        smiles.put("smile55.gif", ":yelling:");
        smiles.put("smile56.gif", ":cool:");
        smiles.put("smile57.gif", ":laughing:");
        smiles.put("smile58.gif", ":cool:");
        smiles.put("smile59.gif", ":foot_in_mouth:");
    }

    /**
     * Reduces a link on the host named in the pattern, or a root-relative link, to its path with
     * everything from "?mode=" on removed, so parseTextNode then treats it as root-relative.
     * Example: "/a/b.html?mode=x" gives "/a/b.html", and an absolute link on that host gives the
     * same. Links without "?mode=" are returned unchanged. The pattern is compiled on each call.
     */
    private String fixLink(String link) {
        Pattern pattern = Pattern.compile("^(https?://.*fishki.net)?/(.*?)\\?mode=", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return "/" + matcher.group(2);
        }

        return link;
    }

    /**
     * Appends an image marker to textBuilder, adds the image to images, and returns whether
     * something was taken. A .slide block is handled first: its left and right images are parsed
     * recursively, and true is returned even if neither holds an img. Otherwise the first img[src]
     * becomes the shown image, and the first a[href] whose href does not start with "javascript"
     * becomes its full-size link. jsoup's select also matches the element itself, so a bare img or
     * a works as imageElement. With no img, nothing is written and false is returned.
     */
    private boolean parseImage(StringBuilder textBuilder, Element imageElement, List<ArticleImage> images) {
        boolean result = false;
        Elements slide = imageElement.select(".slide");

        if (slide.size() > 0) {
            Element slideElement = slide.first();
            Elements slideImage = slideElement.select(".slider-left-image");
            if (slideImage.size() > 0) {
                parseImage(textBuilder, slideImage.first(), images);
            }

            slideImage = slideElement.select(".slider-right-image");
            if (slideImage.size() > 0) {
                parseImage(textBuilder, slideImage.first(), images);
            }

            result = true;
        } else {
            Elements image = imageElement.select("img[src]");
            if (image.size() > 0) {
                Element imgElement = image.first();
                Elements imageLink = imageElement.select("a[href]");
                Element linkElement = null;
                for (Element e: imageLink) {
                    if (!e.attr("href").trim().toLowerCase().startsWith("javascript")) {
                        linkElement = e;
                        break;
                    }
                }
                ArticleImage articleImage = generateImage(
                        imgElement.attr("src"),
                        (linkElement != null) ? linkElement.attr("href") : null
                );

                // A .gif-over descendant marks the full-size image as animated. The thumbnail
                // itself stays unmarked, and nothing is set when there is no separate full image.
                boolean isGif = false;
                if (imageElement.select(".gif-over").size() > 0) {
                    isGif = true;
                }

                images.add(articleImage);

                if (isGif && (articleImage.fullImage != null)) {
                    articleImage.fullImage.isAnimated = true;
                }

                // The leading newline keeps the marker on its own line even when text comes before
                // it; the marker reads "%img " plus the image name, e.g. "%img h/pic.jpg".
                textBuilder.append('\n');
                textBuilder.append(String.format("%%img %s\n", articleImage.name));

                result = true;
            }
        }

        return result;
    }

    /**
     * Tries the element as an image first and as a video only when that yields nothing, so an
     * element holding both an img and a player script is treated as an image.
     */
    private void parseMedia(StringBuilder textBuilder, Element element, List<ArticleImage> images, List<ArticleVideo> videos) {
        boolean result = parseImage(textBuilder, element, images);

        if (!result) {
            result = parseVideo(textBuilder, element, videos);
        }

        // Source caption only when some media was found
        if (result) {
            Elements gallerySource = element.select("div.gallery-source");
            if (gallerySource.size() > 0) {
                textBuilder.append(parseText(gallerySource.first()));
            }
        }
    }

    /**
     * Derives hasMore from page links: lastPage is the largest numeric link text, and currentPage
     * is the number in span.current. Example: links 1, 2, 3 with current 2 give hasMore true;
     * current 3 gives false. Non-numeric links such as arrows are skipped. If span.current is
     * missing or not a number, currentPage stays 0, so any numeric link makes hasMore true. The
     * paginator gives no counts, so moreCount and moreTotal are reset to 0.
     */
    private void parsePaginator(Element paginatorElement, ArticleCommentList comments) {
        Elements links;

        int lastPage = 0;
        int currentPage = 0;

        try {
            links = paginatorElement.select("a[href]");
            for (Element pageElement : links) {
                try {
                    int page = Integer.parseInt(pageElement.text().trim());
                    if (page > lastPage) {
                        lastPage = page;
                    }
                } catch (NumberFormatException ignore) {
                }
            }

            links = paginatorElement.select("span.current");
            if (links.size() > 0) {
                currentPage = Integer.parseInt(links.first().text().trim());
            }
        } catch (Exception ignore) {
        }

        comments.hasMore = currentPage < lastPage;
        comments.moreCount = 0;
        comments.moreTotal = 0;
    }

    /**
     * Works like parseText but descends into nested div elements, which parseTextNode alone would
     * drop, so text inside divs of any depth is kept; all other nodes go through parseTextNode.
     */
    private String parseTextFull(Element parentElement) {
        StringBuilder builder = new StringBuilder();

        for (Node childNode : parentElement.childNodes()) {
            if (childNode instanceof Element
                    && ((Element) childNode).tagName().equalsIgnoreCase("div")) {
                builder.append(parseTextFull((Element) childNode));
            } else {
                builder.append(parseTextNode(childNode));
            }
        }

        return builder.toString();
    }

    /**
     * Finds one video in three ways, in order: a file:"..." entry in the first script, then the
     * script's outermost {...} read as JSON with a "file" key, and, only when the element holds no
     * script at all, the first iframe src. Script videos get a preview derived from the file name;
     * iframe videos get a YouTube thumbnail when an id is found. On success it appends a "%vd
     * name" marker line and returns true. If a script exists but neither pattern yields a file,
     * the iframe is not tried and false is returned.
     */
    private boolean parseVideo(StringBuilder textBuilder, Element videoElement, List<ArticleVideo> videos) {
        Elements scripts = videoElement.select("script");
        if (scripts.size() > 0) {
            String videoScript = scripts.first().html();
            Pattern pattern = Pattern.compile("file:\"(.*?)\"");
            Matcher matcher = pattern.matcher(videoScript);
            if (matcher.find()) {
                ArticleVideo articleVideo = generateVideo(matcher.group(1), true);
                videos.add(articleVideo);
                textBuilder.append('\n');
                textBuilder.append(String.format("%%vd %s\n", articleVideo.name));

                return true;
            } else {
                // Greedy match from the first { to the last } in the script. The group strips the
                // braces and they are added back before parsing. A parse error or a missing "file"
                // key throws JSONException, which is printed, and the method falls through to
                // return false.
                pattern = Pattern.compile("\\{(.*)\\}");
                matcher = pattern.matcher(videoScript);
                if (matcher.find()) {
                    try {
                        JSONObject mediaInfo = new JSONObject(String.format("{%s}", matcher.group(1)));
                        ArticleVideo articleVideo = generateVideo(mediaInfo.getString("file"), true);
                        videos.add(articleVideo);
                        textBuilder.append('\n');
                        textBuilder.append(String.format("%%vd %s\n", articleVideo.name));

                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Elements iframeMedia = videoElement.select("iframe[src]");
            if (iframeMedia.size() > 0) {
                ArticleVideo articleVideo = generateVideo(iframeMedia.first().attr("src"), false);
                videos.add(articleVideo);
                textBuilder.append('\n');
                textBuilder.append(String.format("%%vd %s\n", articleVideo.name));

                return true;
            }
        }

        return false;
    }

    /**
     * Hook for subclasses. With false, extra comments are read from a .comments-more block after
     * #comments-main; with true, page links are read from .paginator instead (see
     * parseArticleComments).
     */
    protected boolean commentsAsPaginator() {
        return false;
    }

    protected ArticleImage generateImage(String imageUrl) {
        String imageUrlFixed = imageUrl;

        try {
            imageUrlFixed = URLDecoder.decode(imageUrlFixed, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }

        int protocol = imageUrlFixed.indexOf("://");
        if (protocol >= 0) {
            imageUrlFixed = imageUrlFixed.substring(protocol + 3);
        } else if ((imageUrlFixed.length() > 0) && (imageUrlFixed.charAt(0) == '/')) {
            imageUrlFixed = getDomain() + imageUrlFixed;
        }

        ArticleImage image = new ArticleImage();
        image.name = imageUrlFixed.trim();

        return image;
    }

    /**
     * Builds the thumbnail and, when a distinct full-size URL is given, its fullImage. URLs that
     * are equal after trimming and ignoring case count as one image, and fullImage stays unset; a
     * null fullImageUrl also leaves it unset.
     */
    protected ArticleImage generateImage(String imageUrl, String fullImageUrl) {
        ArticleImage image = generateImage(imageUrl);

        if (image != null && fullImageUrl != null) {
            if (imageUrl.trim().toLowerCase().equals(fullImageUrl.trim().toLowerCase())) {
                return image;
            }

            image.fullImage = generateImage(fullImageUrl);
        }

        return image;
    }

    /**
     * Normalizes the URL the same way as generateImage, then passes it through
     * Utils.getFullVideoUrl to get the video name. The preview depends on generatePreview. When
     * true, the last four characters of the normalized URL are replaced with ".jpg", e.g.
     * "h/v/clip.mp4" gives "h/v/clip.jpg", and URLs of four characters or fewer get no preview.
     * When false, a preview is made only if Utils.getYouTubeVideoId returns a non-empty id, and it
     * is built from youtubeThumbnailUrl.
     */
    protected ArticleVideo generateVideo(String videoUrl, boolean generatePreview) {
        String videoUrlFixed = videoUrl;

        try {
            videoUrlFixed = URLDecoder.decode(videoUrlFixed, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }

        int protocol = videoUrlFixed.indexOf("://");
        if (protocol >= 0) {
            videoUrlFixed = videoUrlFixed.substring(protocol + 3);
        } else if ((videoUrlFixed.length() > 0) && (videoUrlFixed.charAt(0) == '/')) {
            videoUrlFixed = getDomain() + videoUrlFixed;
        }

        ArticleVideo video = new ArticleVideo();
        video.name = Utils.getFullVideoUrl(videoUrlFixed.trim());

        if (!generatePreview) {
            // The id is taken from the normalized URL, not from the name produced by
            // getFullVideoUrl.
            String videoId = Utils.getYouTubeVideoId(videoUrlFixed);
            if ((videoId != null) && (videoId.length() > 0)) {
                ArticleImage preview = new ArticleImage();
                preview.name = String.format(youtubeThumbnailUrl, videoId).trim();

                video.preview = preview;
            }
        } else {
            if (videoUrlFixed.length() > 4) {
                ArticleImage preview = new ArticleImage();
                preview.name = videoUrlFixed.substring(0, videoUrlFixed.length() - 4) + ".jpg";
                preview.name = preview.name.trim();

                video.preview = preview;
            }
        }

        return video;
    }

    @Override
    public Article parseArticle(String html) {
        Document document = Jsoup.parse(html);
        if (document != null) {
            long articleId = 0;
            try {
                Elements articleInfo = document.select("#post[data-post-id]");
                if (articleInfo.size() > 0) {
                    String articleIdStr = articleInfo.first().attr("data-post-id").trim();

                    articleId = Long.parseLong(articleIdStr);
                }
            } catch (Exception ignore) {
            }

            Element articleContent = null;
            Elements elements = document.select("div.post_content > div.post_content_inner");
            if (elements.size() > 0) {
                articleContent = elements.first();
            }

            boolean oldLayout = false;
            // Old layout: the first div.post-content is used only when it also has class
            // post_content, and oldLayout then switches the selectors for author info and date.
            if (articleContent == null) {
                elements = document.select("div.post-content");
                if (elements.size() > 0 && elements.first().hasClass("post_content")) {
                    articleContent = elements.first();
                    oldLayout = true;
                }
            }

            if (articleContent != null) {
                String author = "";
                long authorId = 0;
                String date = "";
                Elements info = document.select(!oldLayout
                        ? "div.post_content > div.post_content_inner > div.post-author-wrap"
                        : "div.meta-top"
                );
                if (info.size() > 0) {
                    Element articleInfo = info.first();

                    author = parseAuthor(articleInfo);
                    authorId = parseAuthorId(articleInfo);
                    date = parseDate(articleInfo, oldLayout);
                }

                String articleTitle = "";
                String articleNum = "";
                String shortText = "";
                String fullText = "";
                String source = "";

                ArrayList<ArticleImage> articleImages = new ArrayList<>();
                ArrayList<ArticleVideo> articleVideos = new ArrayList<>();

                elements = document.select("h1.post_title");
                if (elements.size() > 0) {
                    Element articleTitleElement = elements.first();

                    // ownText keeps only the title's direct text, so the number held in a nested
                    // span is stored separately in articleNum rather than merged into the title.
                    articleTitle = articleTitleElement.ownText().trim();
                    elements = articleTitleElement.select("span");
                    if (elements.size() > 0) {
                        articleNum = elements.first().text().trim();
                    }
                }

                StringBuilder shortTextBuilder = new StringBuilder();
                StringBuilder fullTextBuilder = new StringBuilder();

                for (Node articleElement : articleContent.childNodes()) {
                    // Bare text between elements goes to the full text; the continue below then
                    // skips every node that is not an element, including HTML comments.
                    if (articleElement instanceof TextNode) {
                        fullTextBuilder.append(((TextNode) articleElement).text());
                    }

                    if (!(articleElement instanceof Element)) {
                        continue;
                    }

                    Element articleElementTyped = (Element) articleElement;
                    // The author block, the share block and links that open in a new tab are
                    // skipped, so they add neither text nor media.
                    if (articleElementTyped.hasClass("post-author-wrap")
                            || articleElementTyped.hasClass("big-share")
                            || (articleElementTyped.tagName().equalsIgnoreCase("a")
                            && articleElementTyped.hasAttr("target")
                            && articleElementTyped.attr("target").equalsIgnoreCase("_blank"))) {
                        continue;
                    }

                    // Everything after the #end-of-post marker is ignored, so its place among the
                    // other siblings decides where the body ends.
                    if (articleElementTyped.id().equalsIgnoreCase("end-of-post")) {
                        break;
                    }

                    if (articleElementTyped.tagName().equalsIgnoreCase("p")) {
                        // Each child of the paragraph is rendered on its own, so the paragraph
                        // itself gets no newlines around it; nested p elements still get them from
                        // parseContentElement.
                        for (Node paragraphElement : articleElementTyped.childNodes()) {
                            String paragraphElementText = parseContentElement(paragraphElement, articleImages, articleVideos);

                            // Текст параграфов идёт в краткое описание статьи
                            shortTextBuilder.append(paragraphElementText);
                        }
                    } else if (articleElementTyped.hasClass("gallery")) {
                        // Gallery children are rendered one by one, so the gallery div itself is
                        // never passed to parseContentElement.
                        for (Node galleryElement : articleElementTyped.childNodes()) {
                            String paragraphElementText = parseContentElement(galleryElement, articleImages, articleVideos);

                            fullTextBuilder.append(paragraphElementText);
                        }
                    } else {
                        String paragraphElementText = parseContentElement(articleElementTyped, articleImages, articleVideos);
                        fullTextBuilder.append(paragraphElementText);
                    }
                }
                shortText = shortTextBuilder.toString();
                fullText = fullTextBuilder.toString();

                // Источник
                elements = document.select("div.post-source");
                if (elements.size() > 0) {
                    source = parseText(elements.first()).trim();
                }

                ArticleCommentList articleCommentList = new ArticleCommentList(ArticleCommentList.OrderType.DESCENDING);
                parseArticleComments(document, articleCommentList);

                Elements voteBottomElements = document.select("div.post_content > div.post_content_inner .vote-bottom");
                Elements playBuzzElements = document.select("div.post_content > div.post_content_inner script[type=text/javascript][src*=playbuzz.com]");
                // The article is flagged as a test when the content holds a .vote-bottom block or
                // an external script whose src contains the host named in the selector.
                boolean isTest = voteBottomElements.size() > 0 || playBuzzElements.size() > 0;

                Article article = new Article();
                article.id = articleId;
                article.title = articleTitle;
                article.num = articleNum;
                article.author = author;
                article.authorId = authorId;
                article.date = date;
                article.shortText2 = shortText;
                article.fullText = fullText;
                article.source = source;
                article.images.addAll(articleImages);
                article.videos.addAll(articleVideos);
                article.comments = articleCommentList;
                article.isTest = isTest;

                // The preview is the first collected image, or else the first video's preview,
                // which is null when generateVideo made none; with no media at all, preview is
                // left untouched.
                if (article.images.size() > 0) {
                    article.preview = article.images.get(0);
                } else if (article.videos.size() > 0) {
                    article.preview = article.videos.get(0).preview;
                }

                article.isAdvertisementInternal = false;

                return article;
            }
        }

        return null;
    }

    @Override
    public void parseArticleComments(String html, ArticleCommentList articleCommentList) {
        Document document = Jsoup.parse(html);

        parseArticleComments(document, articleCommentList);
    }

    /**
     * Only the first child of #comments-main is handed over, and parseComments then walks it and
     * each sibling after it, so every top-level comment is still read. Extra comments are then
     * reported either from counts or from page links, as commentsAsPaginator decides; neither path
     * removes comments already in the list.
     */
    protected void parseArticleComments(Document document, ArticleCommentList articleCommentList) {
        Elements comments = document.select("#comments-main");
        if (comments.size() > 0) {
            comments = comments.first().children();
            if (comments.size() > 0) {
                Element commentsElement = comments.get(0);
                parseComments(commentsElement, articleCommentList);
            }
        }

        // Список дополнительных комментов
        if (!commentsAsPaginator()) {
            // The ~ selector finds a .comments-more that is a later sibling of #comments-main, not
            // one inside it; parseComments handles the ones inside.
            comments = document.select("#comments-main ~ .comments-more");
            if (comments.size() > 0) {
                Element commentsMore = comments.first();
                parseCommentsMore(commentsMore, articleCommentList);
            }
        } else {
            // Список страниц с комментариями
            comments = document.select(".paginator");
            if (comments.size() > 0) {
                Element pages = comments.first();
                parsePaginator(pages, articleCommentList);
            }
        }
    }

    /**
     * Prefers a subscribe link that has an href and falls back to span.subscribe_link; returns the
     * first match's text, or an empty string when neither exists.
     */
    protected String parseAuthor(Element articleInfo) {
        Elements authorInfo = articleInfo.select("a[data-subscribe][href]");
        if (authorInfo.size() == 0) {
            authorInfo = articleInfo.select("span.subscribe_link");
        }
        if (authorInfo.size() > 0) {
            return authorInfo.first().text();
        }

        return "";
    }

    /**
     * Reads the id as the last path segment of the first subscribe link's href. Example:
     * "/profile/42" splits into "", "profile", "42" and gives 42; a trailing slash changes
     * nothing, because split drops trailing empty strings. An href without "/" or with a
     * non-numeric last segment gives 0.
     */
    protected long parseAuthorId(Element articleInfo) {
        Elements authorInfo = articleInfo.select("a[data-subscribe][href]");
        if (authorInfo.size() > 0) {
            String authorHref = authorInfo.attr("href");
            String[] parts = authorHref.split("/");

            if (parts.length > 1) {
                try {
                    return Long.parseLong(parts[parts.length - 1].trim());
                } catch (Exception ignore) {
                }
            }
        }

        return 0;
    }

    /**
     * Builds a comment from one .comment element, or returns null when it has no direct text-wrap
     * child. The id is the number after the first "-" of the element id: "comment-123" gives 123,
     * while "c-1-2" or an id without "-" gives 0. Inside text-wrap, user-info supplies author and
     * author id, and comment-text supplies text, images and videos. Rating, date and delete rights
     * are then searched anywhere under text-wrap. Each text-wrap child starts a new comment, so
     * with several only the last one is returned.
     */
    protected ArticleComment parseComment(Element commentElement) {
        ArticleComment comment = null;

        long commentId = 0;
        try {
            String id = commentElement.id();
            int pos = id.indexOf("-");
            if (pos >= 0) {
                commentId = Long.parseLong(id.substring(pos + 1));
            }
        } catch (Exception ignore) {
        }

        for (Element commentChild : commentElement.children()) {
            if (commentChild.hasClass("text-wrap")) {
                comment = new ArticleComment();
                comment.id = commentId;
                StringBuilder commentTextBuilder = new StringBuilder();
                List<ArticleImage> commentImages = new ArrayList<>();
                List<ArticleVideo> commentVideos = new ArrayList<>();

                for (Element commentPart : commentChild.children()) {
                    // Автор комментария
                    if (commentPart.hasClass("user-info")) {
                        Elements author = commentPart.select(".name[href]");
                        if (author.size() > 0) {
                            Element authorElement = author.get(0);

                            comment.author = authorElement.text();
                            String href = authorElement.attr("href");
                            if (href.contains("/")) {
                                try {
                                    // The author id is the part after the last "/", so "/user/77"
                                    // gives 77. A non-numeric tail sets it to 0, and an href
                                    // without "/" leaves it unset here.
                                    comment.authorId = Long.parseLong(href.substring(href.lastIndexOf("/") + 1));
                                } catch (Exception ignore) {
                                    comment.authorId = 0;
                                }
                            }
                        }
                        // Текст комментария
                    } else if (commentPart.hasClass("comment-text")) {
                        for (Node contentNode : commentPart.childNodes()) {
                            // Разобрать изображение
                            if ((contentNode instanceof Element) && (
                                    ((Element) contentNode).hasClass("embed-image")
                                            || ((Element) contentNode).hasClass("embed-image-single")
                                            || ((Element) contentNode).hasClass("small-image")
                                            || ((Element) contentNode).hasClass("gif-cover")
                            )) {
                                Element imageElement = (Element) contentNode;
                                Elements image = imageElement.select("img[src]");
                                if (image.size() > 0) {
                                    Element imgElement = image.first();
                                    Elements imageLink = imageElement.select("a[href]");
                                    Element linkElement = null;
                                    for (Element e: imageLink) {
                                        if (!e.attr("href").trim().toLowerCase().startsWith("javascript")) {
                                            linkElement = e;
                                            break;
                                        }
                                    }
                                    ArticleImage articleImage = generateImage(
                                            imgElement.attr("src"),
                                            (linkElement != null) ? linkElement.attr("href") : null
                                    );

                                    boolean isGif = false;
                                    if (imageElement.select(".gif-over").size() > 0) {
                                        isGif = true;
                                    }

                                    commentImages.add(articleImage);

                                    if (isGif && (articleImage.fullImage != null)) {
                                        articleImage.fullImage.isAnimated = true;
                                    }

                                    articleImage.isSmall = ((Element) contentNode).hasClass("small-image");

                                    commentTextBuilder.append('\n');
                                    commentTextBuilder.append(String.format("%%img %s\n", articleImage.name));
                                }

                                // Разобрать смайл
                            } else if ((contentNode instanceof Element)
                                    && ((Element) contentNode).tagName().equalsIgnoreCase("img")) {
                                Element imageElement = (Element) contentNode;
                                // Only images styled exactly display:inline (case-insensitive,
                                // after trimming) count as smileys; other bare img elements in
                                // comment text are dropped. The src is lowercased and cut after
                                // its last "/", so ".../Smile3.GIF" looks up "smile3.gif" and
                                // writes " :sad: ", while unknown or empty codes write "
                                // :undecided: ". The spaces around the code keep it apart from the
                                // text next to it.
                                if (imageElement.attr("style").trim().toLowerCase().equalsIgnoreCase("display:inline")) {
                                    String smile = imageElement.attr("src").trim().toLowerCase();
                                    int pos = smile.lastIndexOf("/");
                                    if (pos >= 0) {
                                        smile = smile.substring(pos + 1);
                                    }
                                    String smileCode = smiles.get(smile);
                                    commentTextBuilder.append(String.format(" %s ", (smileCode != null) && (smileCode.length() > 0) ? smileCode : ":undecided:"));
                                }

                                // Разобрать видео
                            } else if ((contentNode instanceof Element)
                                    && (((Element) contentNode).hasClass("video")
                                    || ((Element) contentNode).hasClass("embed-video")
                                    || ((Element) contentNode).hasClass("embed-video-single"))) {
                                Element videoElement = (Element) contentNode;
                                // An iframe src comes first, then the first link's href; with
                                // neither, nothing is written. Both paths pass false, so a YouTube
                                // thumbnail is looked up instead of a preview derived from the
                                // file name.
                                Elements videoMedia = videoElement.select("iframe[src]");
                                if (videoMedia.size() > 0) {
                                    ArticleVideo articleVideo = generateVideo(videoMedia.first().attr("src"), false);
                                    commentVideos.add(articleVideo);
                                    commentTextBuilder.append('\n');
                                    commentTextBuilder.append(String.format("%%vd %s\n", articleVideo.name));
                                } else {
                                    Elements videoLinks = videoElement.select("a[href]");
                                    if (videoLinks.size() > 0) {
                                        ArticleVideo articleVideo = generateVideo(videoLinks.first().attr("href"), false);
                                        commentVideos.add(articleVideo);
                                        commentTextBuilder.append('\n');
                                        commentTextBuilder.append(String.format("%%vd %s\n", articleVideo.name));
                                    }
                                }

                                // Разобрать встроенную статью
                            } else if ((contentNode instanceof Element)
                                    && ((Element) contentNode).hasClass("self-post")) {
                                // An embedded post is rendered by parseCommentLink from its
                                // div.post-content, which ends each link with a newline.
                                Elements innerArticleContent = ((Element) contentNode).select("div.post-content");
                                if (innerArticleContent.size() > 0) {
                                    Element innerArticleContentElement = innerArticleContent.first();
                                    commentTextBuilder.append('\n');
                                    commentTextBuilder.append(parseCommentLink(innerArticleContentElement));
                                }

                                // Остальные варианты текста
                            } else {
                                // Any other node, including plain text, br and inline tags, is
                                // rendered by parseTextNode; tags it does not know produce
                                // nothing.
                                commentTextBuilder.append(parseTextNode(contentNode));
                            }
                        }
                    }
                }

                // Сохранить текст комментария
                comment.text = commentTextBuilder.toString();
                comment.images.addAll(commentImages);
                comment.videos.addAll(commentVideos);

                // Рейтинг комментария
                try {
                    Elements score = commentChild.select("span.count");
                    if (score.size() > 0) {
                        comment.rating = Integer.parseInt(score.first().text().trim());
                        if (score.first().hasClass("negative")) {
                            comment.rating = -comment.rating;
                        }
                    }
                } catch (Exception ignore) {
                    comment.rating = 0;
                }

                // Дата комментария
                try {
                    // data-rel holds seconds since the epoch and is multiplied by 1000 to give
                    // Date's milliseconds, e.g. 60 becomes 60000; a bad value leaves date null.
                    Elements date = commentChild.select("span.dt[data-rel]");
                    if (date.size() > 0) {
                        Element dateElement = date.first();
                        comment.date = new Date(Long.parseLong(dateElement.attr("data-rel").trim()) * 1000);
                    }
                } catch (Exception ignore) {
                    comment.date = null;
                }

                // Проверить возможность удаления комментария
                try {
                    // Delete rights are inferred from a link whose href contains /delete/ inside
                    // the user-info block.
                    Elements deleteLink = commentChild.select(".user-info a[href*=/delete/]");
                    comment.canDelete = deleteLink.size() > 0;
                } catch (Exception ignore) {
                    comment.canDelete = false;
                }
            }
        }

        return comment;
    }

    /**
     * Renders the children with parseTextNode and adds a newline after each a element, so links
     * one after another end up on separate lines.
     */
    protected String parseCommentLink(Element commentElement) {
        StringBuilder builder = new StringBuilder();

        for (Node childNode : commentElement.childNodes()) {
            builder.append(parseTextNode(childNode));
            if ((childNode instanceof Element)
                    && ((Element) childNode).tagName().equalsIgnoreCase("a")) {
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    @Override
    public void parseComments(String html, ArticleCommentList articleCommentList) {
        Document document = Jsoup.parse(html);
        if (document != null) {
            Elements comments = document.children();
            if (comments.size() > 0) {
                comments = document.select(".comment");
                if (comments.size() > 0) {
                    parseComments(comments.first(), articleCommentList);
                }
            }
        }
    }

    /**
     * Walks commentElement and each sibling after it. A .comment is parsed and remembered as the
     * current parent. An .answers block after it is parsed recursively into that parent's answers
     * list, starting from its first child. A .comments-more block updates the list's more-counts,
     * and other siblings are ignored. parentComment is replaced even when parseComment returns
     * null, so answers after such a comment are skipped rather than attached to an earlier one.
     */
    protected void parseComments(Element commentElement, ArticleCommentList articleCommentList) {
        ArticleComment parentComment = null;
        ArticleComment comment;

        while (commentElement != null) {
            // Комментарий
            if (commentElement.hasClass("comment")) {
                comment = parseComment(commentElement);
                parentComment = comment;
                if (comment != null) {
                    articleCommentList.add(comment);
                }
                // Список ответов
            } else if (commentElement.hasClass("answers")) {
                if (commentElement.children().size() > 0 && parentComment != null) {
                    parseComments(commentElement.child(0), parentComment.answers);
                }
                // Список дополнительных комментов
            } else if (commentElement.hasClass("comments-more")) {
                parseCommentsMore(commentElement, articleCommentList);
            }

            commentElement = commentElement.nextElementSibling();
        }
    }

    /**
     * Reads two counts for comments not yet loaded: moreCount from the first word of span.more_c,
     * e.g. "25 more" gives 25, and moreTotal from the whole text of span.comments-more-tail. A
     * missing or non-numeric value stays 0, and hasMore is true when either count is positive. All
     * three fields are overwritten, so the last block parsed decides them.
     */
    protected void parseCommentsMore(Element commentElement, ArticleCommentList articleCommentList) {
        int moreCount = 0;
        int moreTotal = 0;

        try {
            Elements info = commentElement.select("span.more_c");
            if (info.size() > 0) {
                String moreCountStr = info.first().text().trim();
                int pos = moreCountStr.indexOf(" ");
                if (pos > 0) {
                    moreCountStr = moreCountStr.substring(0, pos);
                }
                moreCount = Integer.parseInt(moreCountStr);
            }
        } catch (Exception ignore) {
        }

        try {
            Elements info = commentElement.select("span.comments-more-tail");
            if (info.size() > 0) {
                String moreTotalStr = info.first().text().trim();
                moreTotal = Integer.parseInt(moreTotalStr);
            }
        } catch (Exception ignore) {
        }

        articleCommentList.hasMore = (moreCount > 0 || moreTotal > 0);
        articleCommentList.moreCount = moreCount;
        articleCommentList.moreTotal = moreTotal;
    }

    /**
     * Renders one body node and collects its media, picking a branch by tag and class in this
     * order. Wrappers (item-content, the figure classes, figcaption) are rendered child by child.
     * Picture blocks, gif covers and scripts go to parseMedia. p, text, center and
     * div.play_all_gifs are rendered child by child with big-share children skipped, and p and
     * text also get a newline before and after. An a holding an img, #fotocontext and img go to
     * parseImage; an a holding an iframe and iframe go to parseVideo; anything else goes to
     * parseTextNode. Nodes that are neither text nor element yield an empty string.
     */
    protected String parseContentElement(Node element, List<ArticleImage> images, List<ArticleVideo> videos) {
        String result = "";

        if (element instanceof TextNode) {
            result = ((TextNode) element).text();
        } else if (element instanceof Element) {
            Element elementTyped = (Element) element;
            boolean asParagraph = false;
            StringBuilder builder = new StringBuilder();

            if (elementTyped.tagName().equalsIgnoreCase("p")
                    || elementTyped.tagName().equalsIgnoreCase("text")) {
                asParagraph = true;
            }

            if (elementTyped.hasClass("item-content")
                    || elementTyped.hasClass("content__figure__wrap")
                    || elementTyped.hasClass("content__figure")
                    || elementTyped.tagName().equalsIgnoreCase("figcaption")) {
                for (Node childElement : elementTyped.childNodes()) {
                    builder.append(parseContentElement(childElement, images, videos));
                }
            } else if ((elementTyped.hasClass("post-img") && elementTyped.hasClass("picture"))
                    || (elementTyped.tagName().equalsIgnoreCase("div") && elementTyped.hasClass("gif-cover"))
                    || elementTyped.tagName().equalsIgnoreCase("script")) {
                parseMedia(builder, elementTyped, images, videos);
            } else if (asParagraph
                    || elementTyped.tagName().equalsIgnoreCase("center")
                    || (elementTyped.tagName().equalsIgnoreCase("div") && elementTyped.hasClass("play_all_gifs"))) {
                if (asParagraph) {
                    builder.append('\n');
                }
                for (Node childElement : elementTyped.childNodes()) {
                    if ((childElement instanceof Element)
                            && ((Element) childElement).hasClass("big-share")) {
                        continue;
                    }
                    builder.append(parseContentElement(childElement, images, videos));
                }
                if (asParagraph) {
                    builder.append('\n');
                }
            } else {
                if ((elementTyped.tagName().equalsIgnoreCase("a") && elementTyped.select("img[src]").size() > 0)
                        || elementTyped.id().equalsIgnoreCase("fotocontext")
                        || elementTyped.tagName().equalsIgnoreCase("img")) {
                    parseImage(builder, elementTyped, images);
                } else if ((elementTyped.tagName().equalsIgnoreCase("a") && elementTyped.select("iframe[src]").size() > 0)
                        || elementTyped.tagName().equalsIgnoreCase("iframe")) {
                    parseVideo(builder, elementTyped, videos);
                } else {
                    builder.append(parseTextNode(elementTyped));
                }
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Joins parseContentElement's output for each direct child node, in order, and shares the
     * caller's media lists.
     */
    protected String parseContentElements(Element contentElement, List<ArticleImage> images, List<ArticleVideo> videos) {
        StringBuilder shortTextBuilder = new StringBuilder();

        for (Node element : contentElement.childNodes()) {
            String elementText = parseContentElement(element, images, videos);
            shortTextBuilder.append(elementText);
        }

        return shortTextBuilder.toString();
    }

    /**
     * Returns the date text as shown on the page, not parsed: the first span directly under
     * div.post-stats-wrap in the new layout or span.date in the old one, or an empty string.
     */
    protected String parseDate(Element articleInfo, boolean oldLayout) {
        Elements info = articleInfo.select(!oldLayout ? "div.post-stats-wrap > span" : "span.date");
        return (info.size() > 0) ? info.first().text() : "";
    }

    /**
     * Renders one gallery item. item-content recurses into its child elements only, so bare text
     * directly inside it is dropped. Text blocks and p become parseText output wrapped in
     * newlines. A post-img.picture block yields an image, or a video when it holds no img,
     * followed by its div.gallery-source caption. Any other element yields an empty string.
     */
    protected String parseGalleryElement(Element imageElement, List<ArticleImage> images, List<ArticleVideo> videos) {
        StringBuilder imageTextBuilder = new StringBuilder();

        if (imageElement.hasClass("item-content")) {
            for (Element childElement : imageElement.children()) {
                imageTextBuilder.append(parseGalleryElement(childElement, images, videos));
            }
        } else if (imageElement.hasClass("text")
                || imageElement.tagName().equalsIgnoreCase("p")) {
            imageTextBuilder.append(String.format("\n%s\n", parseText(imageElement)));
        } else if (imageElement.hasClass("post-img") && imageElement.hasClass("picture")) {
            Elements image = imageElement.select("img[src]");
            if (image.size() > 0) {
                Element imgElement = image.first();
                Elements imageLink = imageElement.select("a[href]");
                Element linkElement = null;
                for (Element e: imageLink) {
                    if (!e.attr("href").trim().toLowerCase().startsWith("javascript")) {
                        linkElement = e;
                        break;
                    }
                }
                ArticleImage articleImage = generateImage(
                        imgElement.attr("src"),
                        (linkElement != null) ? linkElement.attr("href") : null
                );

                boolean isGif = false;
                if (imageElement.select(".gif-over").size() > 0) {
                    isGif = true;
                }

                images.add(articleImage);

                if (isGif && (articleImage.fullImage != null)) {
                    articleImage.fullImage.isAnimated = true;
                }

                imageTextBuilder.append('\n');
                imageTextBuilder.append(String.format("%%img %s\n", articleImage.name));
            } else {
                parseVideo(imageTextBuilder, imageElement, videos);
            }

            // Отдельно разобрать описание галлереи
            Elements gallerySource = imageElement.select("div.gallery-source");
            if (gallerySource.size() > 0) {
                imageTextBuilder.append(parseText(gallerySource.first()));
            }
        }

        return imageTextBuilder.toString();
    }

    @SuppressWarnings("unused")
    @Override
    public boolean parseHasUnsupportedElements(String html) {
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public String parseImageThumbnailUrl(String html) {
        String imageThumbnail = null;

        Document document = Jsoup.parse(html);
        if (document != null) {
            Elements videoInfo = document.select("video#video[poster]");
            if (videoInfo.size() > 0) {
                return videoInfo.first().attr("poster");
            }

            videoInfo = document.select("img#player_thumb");
            if (videoInfo.size() > 0) {
                return videoInfo.first().attr("src");
            }

            videoInfo = document.select("script[type=text/javascript]");
            for (Element scriptElement : videoInfo) {
                String script = scriptElement.html();
                Pattern pattern = Pattern.compile("poster:\"(.*?)\"");
                Matcher matcher = pattern.matcher(script);
                if (matcher.find()) {
                    imageThumbnail = matcher.group(1);
                    break;
                }
            }
        }

        return imageThumbnail;
    }

    @Override
    public boolean parseNeedsAuthorization(String html) {
        boolean result = false;

        Document document = Jsoup.parse(html);
        if (document != null) {
            Elements loginPage = document.select("div.content > div.login-block");
            if (loginPage.size() > 0) {
                result = true;
            } else {
                loginPage = document.select("div#container div.login-block");
                if (loginPage.size() > 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public Profile parseProfile(String html) {
        Document document = Jsoup.parse(html);
        Elements profile;

        try {
            if (document != null) {
                Profile profileInfo = new Profile();

                profile = document.select("div.profile > div.main-post > div.user-info > div.user-meta > div.newusername");
                if (profile.size() > 0) {
                    Element profileInfoElement = profile.first();

                    Elements profileName = profileInfoElement.select("a.name[href]");
                    if (profileName.size() > 0) {
                        Element profileNameElement = profileName.first();
                        profileInfo.name = profileNameElement.text().trim();
                        String profileHref = profileNameElement.attr("href").trim();
                        profileInfo.id = Long.parseLong(profileHref.substring(profileHref.lastIndexOf('/') + 1));
                    }

                    Elements profileRating = profileInfoElement.select("div.star");
                    if (profileRating.size() > 0) {
                        Element profileRatingElement = profileRating.first();
                        profileInfo.rating = profileRatingElement.text().trim();
                        profileInfo.ratingType = (profileRatingElement.hasClass("big"))
                                ? Profile.RatingType.BIG
                                : Profile.RatingType.DEFAULT;
                    }

                    Elements profileCity = profileInfoElement.select("strong.city");
                    if (profileCity.size() > 0) {
                        Element profileCityElement = profileCity.first();
                        String profileCityStr = profileCityElement.html().trim();
                        // City and registration text share strong.city and are split at the first
                        // "<br />", whose length is the 6 skipped. Both parts come from the inner
                        // HTML, so any other markup in them is kept as is; without the marker, the
                        // whole content becomes the city.
                        if (profileCityStr.contains("<br />")) {
                            profileInfo.city = profileCityStr.substring(0, profileCityStr.indexOf("<br />"));
                            profileInfo.regDate = profileCityStr.substring(profileCityStr.indexOf("<br />") + 6);
                        } else {
                            profileInfo.city = profileCityStr;
                        }
                    }

                    return profileInfo;
                }
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * Joins parseTextNode's output for the direct child nodes; nested elements are rendered only
     * as deep as parseTextNode goes.
     */
    protected String parseText(Element parentElement) {
        StringBuilder builder = new StringBuilder();

        for (Node childNode : parentElement.childNodes()) {
            builder.append(parseTextNode(childNode));
        }

        return builder.toString();
    }

    /**
     * Renders one node as lightly marked-up text. Text nodes give their text, big-share elements
     * give nothing, and br gives a newline. b, i, u and strong keep their tag when their content
     * is not blank. Two-letter tags starting with h become <b> lines wrapped in newlines; hr also
     * passes this test but has no content, so it yields nothing. p is wrapped in newlines, spans
     * other than text-link are flattened, and a becomes a link. Other tags, such as div, img and
     * text-link spans, yield an empty string.
     */
    protected String parseTextNode(Node childNode) {
        StringBuilder builder = new StringBuilder();

        if (childNode instanceof TextNode) {
            builder.append(((TextNode) childNode).text());
        } else if (childNode instanceof Element) {
            Element childElement = (Element) childNode;

            if (childElement.hasClass("big-share")) {
                return builder.toString();
            }

            String nodeName = childElement.tagName();

            if (nodeName.equalsIgnoreCase("br")) {
                builder.append('\n');
            } else if (nodeName.equalsIgnoreCase("b")
                    || nodeName.equalsIgnoreCase("i")
                    || nodeName.equalsIgnoreCase("u")
                    || nodeName.equalsIgnoreCase("strong")) {
                String text = parseText(childElement);
                // Blank content drops the tag entirely, so an empty pair such as <b></b> is never
                // written.
                if (!text.trim().isEmpty()) {
                    builder.append(String.format("<%s>%s</%s>", nodeName, text, nodeName));
                }
            } else if (nodeName.length() == 2
                    && (nodeName.charAt(0) == 'h' || nodeName.charAt(0) == 'H')) {
                String text = parseText(childElement);
                if (!text.trim().isEmpty()) {
                    builder.append(String.format("\n<b>%s</b>\n", text));
                }
            } else if (nodeName.equalsIgnoreCase("p")) {
                builder.append(String.format("\n%s\n", parseText(childElement)));
            } else if (nodeName.equalsIgnoreCase("span") && !childElement.hasClass("text-link")) {
                builder.append(parseText(childElement));
            } else if (nodeName.equalsIgnoreCase("a")) {
                if (childElement.hasAttr("href")) {
                    String link = fixLink(childElement.attr("href").trim());
                    if ((link.length() > 0) && (link.charAt(0) == '#')) {
                        builder.append(childElement.text());
                    } else {
                        try {
                            if (link.contains("/go/?url=")) {
                                link = link.substring(link.indexOf("/go/?url=") + "/go/?url=".length());
                                link = URLDecoder.decode(link, "UTF-8");
                            } else if ((link.length() > 0) && (link.charAt(0) == '/')) {
                                if ((link.endsWith(".htm") || link.endsWith(".html"))) {
                                    link = schemaUrl + getDomain() + link;
                                } else {
                                    link = httpUrl + getDomain() + link;
                                }
                            }

                            // The link text comes from text(), so any markup inside the anchor is
                            // flattened.
                            builder.append(String.format(urlInText, link, childElement.text()));
                        } catch (UnsupportedEncodingException ignore) {
                            builder.append(childElement.text());
                        }
                    }
                } else {
                    // An a without href contributes only its flattened text.
                    builder.append(childElement.text());
                }
            }
        }

        return builder.toString();
    }
}
