/*
 * Turns a full-site listing page into a Page of Article entries, one for each post block that
 * yields a usable address. Each post is read in a fixed order: the title link and its address, the
 * announce text, the author, then the content block with its extra text and preview image. A post
 * with no content block is flagged as an internal advert. Before an address is stored, its scheme
 * is removed, root-relative paths get getDomain() prefixed, and non-external links lose their
 * query string, so setDomain must be called before parsing.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.Page;

import org.jsoup.Jsoup;

public class HtmlFullParser extends BaseHtmlParser {
    /**
     * String.trim removes only characters up to U+0020, so trailing non-breaking spaces are
     * stripped in a separate loop; a title followed by two non-breaking spaces loses both, while
     * leading ones stay.
     */
    private String trim(final String text) {
        String result = text.trim();
        while (result.endsWith("\u00A0")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public Page parsePage(final String contents) {
        org.jsoup.nodes.Document document = Jsoup.parse(contents);
        if (document == null) {
            return null;
        }

        var page = new Page();
        // Each post starts from empty values, so a missing part leaves a blank string, author id 0
        // or no image instead of failing.
        for (var post : document.select("div.post-wrap")) {
            var articleAddress    = "";
            var articleTitle      = "";
            var articleNum        = "";
            var isAdvertInternal  = false;
            var isAdvertExternal = false;
            var elems             = post.select("h2.post_title");
            if (elems.size() > 0) {
                var postTitle = elems.first();
                elems = postTitle.select("a[href]");
                if (elems.size() > 0) {
                    var elem = elems.first();
                    articleAddress = elem.attr("href");
                    var articleTarget = elem.attr("target");
                    // jsoup returns an empty string for a missing href, which passes this check;
                    // such posts are dropped later by the length test before the Article is built.
                    if ((articleAddress == null) || articleAddress.trim().equalsIgnoreCase("#")) {
                        // skip entries without a real link
                        continue;
                    }

                    // Any non-blank target attribute marks the link as an external advert, and
                    // that flag later keeps its query string intact.
                    if ((articleTarget != null) && (articleTarget.trim().length() > 0)) {
                        isAdvertExternal = true;
                    }

                    var idx = articleAddress.indexOf("://");
                    if (idx >= 0) {
                        articleAddress = articleAddress.substring(idx + 3);
                    } else {
                        if ((articleAddress.length() > 0) && (articleAddress.charAt(0) == '/')) {
                            articleAddress = getDomain() + articleAddress;
                        }
                    }

                    elems = elem.select("span");
                    if (elems.size() > 0) {
                        var span = elems.first();
                        // A first span with class items_count holds a counter, so the title is the
                        // anchor's own text without it; any other first span holds the title
                        // itself, and with no span the title stays empty.
                        if (span.hasClass("items_count")) {
                            articleTitle = trim(elem.ownText());
                            articleNum = trim(span.text());
                        } else {
                            articleTitle = trim(span.text());
                        }
                    }
                }
            }
            var articleShortText = "";
            elems = post.select("div.expanded-anounce");
            if (elems.size() > 0) {
                articleShortText = parseText(elems.first());
            }

            var articleAuthor   = "";
            var articleAuthorId = 0L;
            elems = post.select("div.author");
            if (elems.size() > 0) {
                articleAuthor   = parseAuthor(elems.first());
                articleAuthorId = parseAuthorId(elems.first());
            }

            ArticleImage articleImage = null;
            elems = post.select("div.item-content");
            if (elems.size() > 0) {
                var content = elems.first();

                elems = content.select(".text");
                if (elems.size() > 0) {
                    var tmp = elems.first();
                    // The content block's text is appended after the announce text, wrapped in
                    // newlines, so both parts end up in shortText.
                    articleShortText += String.format("\n%s\n", parseText(tmp));
                }

                elems = content.select("img[src]");
                if (elems.size() > 0) {
                    var img = elems.first();
                    // A gif-cover anchor with onclick marks the preview as animated and supplies
                    // the href passed as the second argument to generateImage; without such an
                    // anchor, null is passed.
                    elems = content.select(".gif-cover > a[href][onclick]");
                    var anchor      = (elems.size() > 0) ? elems.first() : null;
                    var isAnimating = (elems.size() > 0);
                    articleImage = generateImage(img.attr("src"), (anchor != null) ? anchor.attr("href") : null);
                    if (articleImage.fullImage != null) {
                        articleImage.fullImage.isAnimated = isAnimating;
                    }
                }

                // A gif-over overlay forces the animated flag even when no gif-cover anchor was
                // found.
                if ((articleImage != null) && (content.select(".gif-over").size() > 0) && (articleImage.fullImage != null)) {
                    articleImage.fullImage.isAnimated = true;
                }
            } else {
                // Posts lacking an item-content block take their image from the announce block
                // through the one-argument generateImage.
                isAdvertInternal = true;

                elems = post.select(".expanded-anounce img[src]");
                if (elems.size() > 0) {
                    var img = elems.first();
                    articleImage = generateImage(img.attr("src"));
                }
            }

            // Posts that produced no address, such as those without a title link, are left out of
            // the page.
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
                pageArticle.num                 = articleNum;
                pageArticle.author              = articleAuthor;
                pageArticle.authorId            = articleAuthorId;
                pageArticle.shortText           = articleShortText;
                pageArticle.preview             = articleImage;
                pageArticle.isAdvertisementInternal     = isAdvertInternal;
                pageArticle.isAdvertisementExternal = isAdvertExternal;
                page.articles.add(pageArticle);
            }
        }

        return page;
    }
}
