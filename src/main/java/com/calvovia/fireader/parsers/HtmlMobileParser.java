/*
 * Parses the mobile site's markup into Page listings, full Article objects and single
 * ArticleComment objects. parsePage finds the list container and hands its first non-noscript
 * child to parsePageContents, which walks that element and its following siblings. That walk
 * recurses into row and column wrappers and pairs each preview block with the next intro block.
 * parseArticle locates the article container in one of two layouts, reads title, number, author
 * and date, and splits the body's children into short and full text through parseContentElements.
 * parseComment turns one comment element into text with %img and %vd marker lines, plus image and
 * video lists, a rating and a delete permission.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlMobileParser extends BaseHtmlParser {
    /**
     * Walks element and each later sibling. A content__preview block stores its image in
     * previewImage, and the next content__intro-text block with a usable address attaches it and
     * then clears it. A preview with no following article is therefore dropped, and an article
     * with no preceding preview gets null. Row and column wrappers recurse into their first child,
     * whose own sibling walk covers the rest of the wrapper; previewImage is local to each call,
     * so a preview inside a wrapper never reaches an article outside it.
     */
    private void parsePageContents(final Page page, Element element) {
        ArticleImage previewImage = null;
        while (element != null) {
            if (element.hasClass("content__row") || element.hasClass("content__col")) {
                var children = element.children();
                if (children.size() > 0)
                    parsePageContents(page, children.first());
            } else if (element.hasClass("content__intro-text")) {
                String  articleAddress    = "";
                String  articleTitle      = "";
                String  articleShortText  = "";
                String  articleAuthor   = "";
                long    articleAuthorId = 0;
                boolean isAdvertExternal = false;
                var     elems             = element.select("h3.content__title");
                if (elems.size() > 0) {
                    var postTitle = elems.first();
                    elems = postTitle.select("a[href]");
                    if (elems.size() > 0) {
                        var elem = elems.first();
                        articleAddress = elem.attr("href");
                        var articleTarget = elem.attr("target");
                        // The sibling is fetched before continue because continue skips the
                        // advance at the end of the loop, which would otherwise revisit the same
                        // element forever; previewImage is kept for the next intro block.
                        if ((articleAddress == null) || articleAddress.trim().equalsIgnoreCase("#")) {
                            element = element.nextElementSibling();
                            continue;
                        }

                        if ((articleTarget != null) && (articleTarget.trim().length() > 0)) {
                            isAdvertExternal = true;
                        }

                        // Same normalisation as the listing page: scheme removed, root-relative
                        // paths prefixed with getDomain(), other forms kept.
                        var idx = articleAddress.indexOf("://");
                        if (idx >= 0) {
                            articleAddress = articleAddress.substring(idx + 3);
                        } else {
                            if ((articleAddress.length() > 0) && (articleAddress.charAt(0) == '/')) {
                                articleAddress = getDomain() + articleAddress;
                            }
                        }

                        articleTitle = parseText(elem);
                    }
                }

                elems = element.select("p.content_body");
                if (elems.size() > 0) {
                    articleShortText = parseText(elems.first());
                }

                elems = element.select("p.content__intro-text__author > a[href]");
                if (elems.size() > 0) {
                    var elem = elems.get(0);
                    articleAuthor   = elem.text();
                    // The id is the last path segment: "/profile/123" splits into "", "profile"
                    // and "123" and gives 123, and a trailing slash gives the same because split
                    // drops trailing empty strings. An href with no slash leaves 0, and a
                    // non-numeric segment is caught and gives 0.
                    var pathParts = elem.attr("href").split("/");
                    if (pathParts.length > 1) {
                        try {
                            articleAuthorId = Long.parseLong(pathParts[pathParts.length - 1].trim());
                        } catch (Exception e) {
                            articleAuthorId = 0;
                        }
                    }
                }

                if (articleAddress.length() > 0) {
                    if (!isAdvertExternal) {
                        // drop the query string from internal links
                        var idx = articleAddress.indexOf("?");
                        if (idx > 0) {
                            articleAddress = articleAddress.substring(0, idx);
                        }
                    }
                    var pageArticle = new Article();
                    pageArticle.name                = articleAddress;
                    pageArticle.title               = articleTitle;
                    pageArticle.num                 = "";
                    pageArticle.author              = articleAuthor;
                    pageArticle.authorId            = articleAuthorId;
                    pageArticle.shortText           = articleShortText;
                    pageArticle.preview             = previewImage;
                    // The mobile listing never marks internal adverts and carries no counter, so
                    // num is empty.
                    pageArticle.isAdvertisementInternal     = false;
                    pageArticle.isAdvertisementExternal = isAdvertExternal;
                    page.articles.add(pageArticle);

                    previewImage = null;
                }
            } else if (element.hasClass("content__preview")) {
                var elems = element.select("img[src]");
                if (elems.size() > 0) {
                    var elem = elems.first();
                    elems = element.select(".gif-cover > a[href][onclick]");
                    var anchor      = (elems.size() > 0) ? elems.first() : null;
                    var isAnimating = (elems.size() > 0);
                    previewImage = generateImage(elem.attr("src"), (anchor != null) ? anchor.attr("href") : null);
                    if (previewImage.fullImage != null) {
                        previewImage.fullImage.isAnimated = isAnimating;
                    }
                }
            }

            element = element.nextElementSibling();
        }
    }

    /**
     * Removes surrounding whitespace, then trailing non-breaking spaces, which String.trim leaves
     * in place.
     */
    private String trim(final String text) {
        String result = text.trim();
        while (result.endsWith("\u00A0")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    protected boolean commentsAsPaginator() {
        return true;
    }

    /**
     * Returns null when neither layout's container, or the body inside it, is found; otherwise
     * every field is filled, with empty strings and 0 for absent parts.
     */
    @Override
    public Article parseArticle(final String contents) {
        org.jsoup.nodes.Document document = Jsoup.parse(contents);
        if (document == null) {
            return null;
        }

        long   articleId = 0;
        try {
            // The article id comes from the og:url meta tag. The regex skips the site host and one
            // optional path segment, then takes the text up to the first hyphen, so a path like
            // tag/12345-some-title gives 12345. A deeper path, no match or a non-numeric capture
            // is swallowed and leaves 0.
            var elems = document.select("meta[property=og:url][content]");
            if (elems.size() > 0) {
                var elem = elems.first();
                var pattern = Pattern.compile("^.*fishki.net/(.*?/)?(.*?)-");
                var matcher = pattern.matcher(elem.attr("content"));
                if (matcher.find()) {
                    articleId = Long.parseLong(matcher.group(2));
                }
            }
        } catch (Exception ignored) {
        }

        int      addressType = 0;
        Element container = null;
        // Layout 0 nests a container inside a container; otherwise layout 1 uses the content div
        // directly, and addressType records which matched because the body and the skipped
        // children differ between them.
        var elems = document.select("div.container > div.container");
        if (elems.size() > 0) {
            container = elems.first();
        }
        if (container == null) {
            elems = document.select("div.container > div.content");
            if (elems.size() > 0) {
                container = elems.first();
            }
            addressType = 1;
        }
        if (container == null) {
            return null;
        }

        String articleTitle  = "";
        String articleNum    = "";
        String articleDate   = "";
        String articleSource = "";

        var titleElems = container.select("h1.content__title");
        if (titleElems.size() > 0) {
            var h1      = titleElems.first();
            var spans = h1.select("span");
            // ownText excludes the span, so the number inside it does not become part of the
            // title.
            articleTitle = h1.ownText().trim();
            if (spans.size() > 0) {
                articleNum = spans.first().text().trim();
            }
        }

        String articleAuthor   = "";
        long   articleAuthorId = 0;
        var iconElems = container.select("div.content__icons");
        if (iconElems.size() > 0) {
            var icons = iconElems.first();
            // The author is the first profile link that has neither a style attribute nor the
            // float-left class; other links are skipped by advancing idx, and if none qualifies
            // the author stays empty with id 0.
            var hrefs = icons.select("a[href*=profile]");
            var idx   = 0;
            while (hrefs.size() > idx) {
                var href = hrefs.get(idx);
                if (href.hasAttr("style") || href.hasClass("float-left")) {
                    idx++;
                    continue;
                }
                articleAuthor = href.text();
                var pathParts = href.attr("href").split("/");
                if (pathParts.length > 1) {
                    try {
                        articleAuthorId = Long.parseLong(pathParts[pathParts.length - 1].trim());
                    } catch (Exception e) {
                        articleAuthorId = 0;
                    }
                }
                break;
            }
            // The date is kept as the raw text of the first span in the icons block.
            var spans = icons.select("span");
            if (spans.size() > 0) {
                articleDate = spans.first().text();
            }
        }

        Element elem = null;
        // In layout 0 the body is the content__main block searched within the matched container
        // selection. In layout 1 it is the container itself, which also holds the title, icons and
        // show-more elements that the loop below skips.
        if (addressType == 0) {
            elems = elems.select("div.content__main");
            if (elems.size() > 0)
                elem = elems.first();
        } else {
            elem = container;
        }

        if (elem == null) {
            return null;
        }

        var images       = new ArrayList<ArticleImage>();
        var videos       = new ArrayList<ArticleVideo>();
        var shortText2Buf = new StringBuilder();
        var fullTextBuf = new StringBuilder();

        // i counts every child, including skipped ones, so only the child at position 0 feeds
        // shortText2; if that child is skipped, short text stays empty and each later kept child
        // goes to fullText. Both calls receive the same images and videos lists.
        for (var i = 0; elem.children().size() > i; i++) {
            var contElem = elem.child(i);
            if ((addressType != 0) &&
				(contElem.hasClass("content__title") || contElem.hasClass("content__icons") || contElem.hasClass("comments__show-more"))) {
				continue;
			}

            if (contElem.hasClass("promo")) {
                continue;
            }

            // first element is short text and other - is full text
            if (i == 0) {
                shortText2Buf.append(parseContentElements(contElem, images, videos));
            } else {
                fullTextBuf.append(parseContentElements(contElem, images, videos));
            }
        }

        // Comments are not read here; the article gets an empty list with descending order.
        ArticleCommentList  articleComments = new ArticleCommentList(ArticleCommentList.OrderType.DESCENDING);

        // The article is flagged as a test when its body holds a script loaded from the external
        // host named in the selector.
        boolean articleIsTest = (elem.select("script[type=text/javascript][src*=playbuzz.com]").size() > 0);

        var pageArticle = new Article();
        pageArticle.id          = articleId;
        pageArticle.title       = articleTitle;
        pageArticle.num         = articleNum;
        pageArticle.author      = articleAuthor;
        pageArticle.authorId    = articleAuthorId;
        pageArticle.date        = articleDate;
        pageArticle.shortText2  = shortText2Buf.toString();
        pageArticle.fullText    = fullTextBuf.toString();
        pageArticle.source      = articleSource;
        pageArticle.images.addAll(images);
        pageArticle.videos.addAll(videos);
        pageArticle.comments                = articleComments;
        pageArticle.isTest                  = articleIsTest;
        // The preview is the first collected image, otherwise the first video's preview; with
        // neither, it is left unset.
        if (pageArticle.images.size() > 0) {
            pageArticle.preview = pageArticle.images.get(0);
        } else if (pageArticle.videos.size() > 0) {
            pageArticle.preview = pageArticle.videos.get(0).preview;
        }
        pageArticle.isAdvertisementInternal = false;

        return pageArticle;
    }

    /**
     * Builds a comment from each comment__body child, each replacing the previous one, so the last
     * body wins and null is returned when there is none. The id is parsed after the element id's
     * first hyphen: "comment-987" gives 987, and an id without a hyphen or with non-digits after
     * it gives 0.
     */
    @Override
    protected ArticleComment parseComment(final Element elem) {
        long   commentId       = 0;
        String commentText;
        int    commentRating;
        ArticleComment comment = null;

        // get comment id
        try {
            var tmp = elem.id();
            var idx = tmp.indexOf("-");
            if (idx >= 0) {
                commentId = Long.parseLong(tmp.substring(idx + 1));
            }
        } catch (Exception e) {
            commentId = 0;
        }

        for (var body : elem.children()) {
            if (!body.hasClass("comment__body")) {
                continue;
            }

            comment = new ArticleComment();
            comment.id = commentId;
            var commentTextBuf = new StringBuilder();
            var commentImages  = new ArrayList<ArticleImage>();
            var commentVideos  = new ArrayList<ArticleVideo>();

            for (var unit : body.children()) {
                if (unit.hasClass("comment__meta")) {
                    // get comment author
                    var elems = unit.select("a.comment__meta__name[href]");
                    if (elems.size() > 0) {
                        var link = elems.get(0);
                        comment.author = link.text();
                        var url = link.attr("href");
                        // The author id is the text after the last slash: "/profile/55" gives 55,
                        // while a trailing slash leaves an empty string whose parse fails and
                        // yields 0.
                        if (url.contains("/")) {
                            try {
                                comment.authorId = Long.parseLong(url.substring(url.lastIndexOf("/") + 1));
                            } catch (Exception e) {
                                comment.authorId = 0;
                            }
                        }
                    }
                    // get comment date
                    try {
                        // The date is searched in the whole body, not just the meta unit, and read
                        // as seconds since the epoch multiplied by 1000 for Date's milliseconds,
                        // so 1500 becomes 1500000 ms; a bad value sets null.
                        elems = body.select("span.dt[data-rel]");
                        if (elems.size() > 0) {
                            var tmp = elems.first();
                            comment.date = new Date(Long.parseLong(tmp.attr("data-rel").trim()) * 1000);
                        }
                    } catch (Exception e) {
                        comment.date = null;
                    }
                } else if (unit.hasClass("comment__text")) {
                    // Child nodes rather than elements are walked, so plain text between elements
                    // stays in order with the image, smile and video markers.
                    var nodes = unit.childNodes();
                    for (var node : nodes) {
                        if ((node instanceof Element) && (((Element) node).hasClass("embed-image") || ((Element) node).hasClass("embed-image-single") ||
							((Element) node).hasClass("small-image") || ((Element) node).hasClass("gif-cover"))) {
                            // image
                            var imgs = ((Element) node).select("img[src]");
                            if (imgs.size() > 0) {
                                var img = imgs.first();
                                var elems = ((Element) node).select("a[href]");
                                // skip links of javascript
                                Element anchor = null;
                                // The first anchor whose href does not start with javascript
                                // becomes the link passed to generateImage; with none, null is
                                // passed.
                                for (var candidate : elems) {
                                    var address = candidate.attr("href");
                                    if (!address.trim().toLowerCase().startsWith("javascript")) {
                                        anchor = candidate;
                                        break;
                                    }
                                }
                                var image = generateImage(img.attr("src"), (anchor != null) ? anchor.attr("href") : null);
                                commentImages.add(image);

                                if  (((Element) node).select(".gif-over").size() > 0) {
                                    if (image.fullImage != null) {
                                        image.fullImage.isAnimated = true;
                                    }
                                }

                                // The small flag follows the wrapper's small-image class. The
                                // marker line, %img followed by the image name, records where the
                                // image sits in the text, with %% in the format giving one literal
                                // percent sign.
                                image.isSmall = ((Element) node).hasClass("small-image");

                                commentTextBuf.append('\n');
                                commentTextBuf.append(String.format("%%img %s\n", image.name));
                            }
                        } else if ((node instanceof Element) && (((Element) node).tagName().equalsIgnoreCase("img"))) {
                            // smile
                            var img  = (Element) node;
                            // Only images whose style is exactly display:inline count as smiles;
                            // other bare images add nothing. The lower-cased file name after the
                            // last slash is looked up in smiles, and a missing or empty code
                            // becomes :undecided:, padded with spaces.
                            var style = img.attr("style").trim().toLowerCase();
                            if (style.equalsIgnoreCase("display:inline")) {
                                var address = img.attr("src").trim().toLowerCase();
                                var idx     = address.lastIndexOf("/");
                                if (idx >= 0) {
                                    address = address.substring(idx + 1);
                                }
                                var code = smiles.get(address);
                                commentTextBuf.append(String.format(" %s ", (code != null) && (code.length() > 0) ? code : ":undecided:"));
                            }
                        } else if ((node instanceof Element) && (((Element) node).hasClass("video") ||
						((Element) node).hasClass("embed-video") || ((Element) node).hasClass("embed-video-single"))) {
							// video
                            var videoElement = (Element) node;
                            // An iframe src is preferred as the video address, else the first
                            // link's href; with neither, the video is skipped and no %vd marker is
                            // written.
                            var elems = videoElement.select("iframe[src]");
                            if (elems.size() > 0) {
                                var video = elems.first();
                                var vid   = generateVideo(video.attr("src"), false);
                                commentVideos.add(vid);

                                commentTextBuf.append('\n');
                                commentTextBuf.append(String.format("%%vd %s\n", vid.name));
                            } else {
                                elems = videoElement.select("a[href]");
                                if (elems.size() > 0) {
                                    var link = elems.first();
                                    var vid  = generateVideo(link.attr("href"), false);
                                    commentVideos.add(vid);

                                    commentTextBuf.append('\n');
                                    commentTextBuf.append(String.format("%%vd %s\n", vid.name));
                                }
                            }
                        } else if ((node instanceof Element) && ((Element) node).hasClass("self-post")) {
                            var elems = ((Element) node).select("div.post-content");
                            if (elems != null) {
                                var tmp = elems.first();
                                commentTextBuf.append('\n');
                                commentTextBuf.append(parseCommentLink(tmp));
                            }
                        } else if ((node instanceof Element) && ((Element) node).hasClass("external")) {
                            // External link wrappers contribute the text of their child nodes
                            // rather than the wrapper itself.
                            var childNodes = node.childNodes();
                            for (var childNode : childNodes) {
                                commentTextBuf.append(parseTextNode(childNode));
                            }
                        } else {
                            // text
                            commentTextBuf.append(parseTextNode(node));
                        }
                    }
                }
            }

            commentText = commentTextBuf.toString();

            // get comment text
            comment.text = commentText;

            comment.images.addAll(commentImages);
            comment.videos.addAll(commentVideos);

            // get comment rating
            try {
                // The rating is the integer text of the likes counter, negated when the counter
                // has class cl-red, so "5" with cl-red gives -5. Non-numeric text sets 0, and with
                // no counter the rating is left unchanged.
                var elems = body.select("div.float-right div.likes-count");
                if (elems.size() > 0) {
                    var tmp = elems.first();
                    commentRating = Integer.parseInt(tmp.text().trim());
                    if (tmp.hasClass("cl-red")) {
                        commentRating = -commentRating;
                    }
                    comment.rating = commentRating;
                }
            } catch (Exception e) {
                comment.rating = 0;
            }

            // get comment can delete
            try {
                // canDelete is true exactly when the user-info area has a link whose href contains
                // /delete/.
                var elems = body.select(".user-info a[href*=/delete/]");
                comment.canDelete = (elems.size() > 0);
            } catch (Exception e) {
                comment.canDelete = false;
            }
        }

        return comment;
    }

    @Override
    public Page parsePage(final String contents) {
        org.jsoup.nodes.Document document = Jsoup.parse(contents);
        if (document == null) {
            return null;
        }

        var page = new Page();

        Elements elems;
        // list-view-items is preferred and list-view is the fallback; with neither, the page is
        // returned with no articles.
        elems = document.select("div.content div.list-view-items");
        if (elems.size() == 0) {
            elems = document.select("div.content div.list-view");
        }
        if (elems.size() > 0) {
            // Only the first non-noscript child is passed, because parsePageContents walks its
            // siblings itself; the break prevents those siblings from being parsed again.
            for (var element : elems.get(0).children()) {
                if (element.tagName().equalsIgnoreCase("noscript"))
                    continue;
                parsePageContents(page, element);
                break;
            }
        }
        return page;
    }
}
