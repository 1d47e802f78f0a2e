/*
 * Feeds hand-built HTML in the mobile and full markups to the two page parsers, flattens each
 * parsed article through lines() into one pipe-separated string and compares the result with the
 * expected rows. Each parser gets its domain before parsePage, which is how a root-relative link
 * such as "/1-one.html" gains the host. intro() and post() wrap a title link and further content
 * in each markup's article block. GIF_COVER builds an animated preview for the given domain.
 */
package com.calvovia.fireader.parsers;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The article lists' parsing in both markups, which J18's rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListParsingTest {

  /** Per article: name|title|num|short text|author id|preview|full preview|internal advert|external advert. */
  private static List<String> lines(Page page) {
    // Nulls print as "null" through string concatenation, so an absent preview or full image still
    // shows in its column. shortText is trimmed, so it must be non-null for every parsed article.
    List<String> lines = new ArrayList<>();
    for (Article a : page.articles) {
      // The full image is reached only through a preview, so an article with no preview has no
      // full image.
      ArticleImage full = a.preview == null ? null : a.preview.fullImage;
      lines.add(a.name + "|" + a.title + "|" + a.num + "|" + a.shortText.trim() + "|" + a.authorId + "|"
          + (a.preview == null ? null : a.preview.name) + "|"
          + (full == null ? null : full.name + (full.isAnimated ? " anim" : "")) + "|"
          + a.isAdvertisementInternal + "|" + a.isAdvertisementExternal);
    }
    return lines;
  }

  private static String intro(String titleLink, String rest) {
    return "<div class='content__intro-text'><h3 class='content__title'>" + titleLink + "</h3>" + rest + "</div>";
  }

  private static String post(String titleLink, String rest) {
    return "<div class='post-wrap'><h2 class='post_title'>" + titleLink + "</h2>" + rest + "</div>";
  }

  /**
   * %1$s appears twice, so one domain argument fills both the gif link and the still image. The
   * parsed rows show the jpg as the preview and the gif as its animated full image.
   */
  private static final String GIF_COVER = "<div class='gif-cover'><a href='http://%1$s/p/2.gif' onclick='play()'>"
      + "<img src='http://%1$s/p/2.jpg'></a></div>";

  /**
   * J18 rule, mobile markup: a preview goes to the next article, rows nest, an article needs its title link, "#" is
   * skipped, a root-relative link gets the domain and loses its query, a target marks an external advert.
   */
  @Test
  public void mobileList() {
    HtmlMobileParser parser = new HtmlMobileParser();
    parser.setDomain("m.fishki.net");
    // The first preview stands before article One, which shows that a preview attaches to the next
    // article. The content__row div checks that rows nest.
    Page page = parser.parsePage("<div class='content'><div class='list-view-items'>"
        + "<div class='content__preview'><img src='http://m.fishki.net/p/1.jpg'></div>"
        + intro("<a href='/1-one.html?utm=list'>One</a>", "<p class='content_body'>Text one</p>"
            + "<p class='content__intro-text__author'><a href='/profile/501'>alice</a></p>")
        + "<div class='content__row'><div class='content__preview'>" + String.format(GIF_COVER, "m.fishki.net") + "</div>"
        + intro("<a href='http://m.fishki.net/2-two.html'>Two</a>", "") + "</div>"
        + intro("<a href='#'>Skipped</a>", "")
        + "<div class='content__intro-text'><p class='content_body'>No title link</p></div>"
        + intro("<a href='http://ads.example.org/?id=1' target='_blank'>Ad</a>", "")
        + "</div></div>");
    // One loses its ?utm query and keeps author 501. Two has no author, so authorId is 0. The "#"
    // link and the block without a title link give no rows, and the ad keeps its own host and
    // query and is external.
    assertEquals(Arrays.asList(
        "m.fishki.net/1-one.html|One||Text one|501|m.fishki.net/p/1.jpg|null|false|false",
        "m.fishki.net/2-two.html|Two|||0|m.fishki.net/p/2.jpg|m.fishki.net/p/2.gif anim|false|false",
        "ads.example.org/?id=1|Ad|||0|null|null|false|true"), lines(page));
  }

  /**
   * J18 rule, full markup: the title comes from a span (an items_count span gives the num, no span no title), a post
   * without item-content is an internal advert, a target an external one; "#" and title-less posts are skipped.
   */
  @Test
  public void fullList() {
    HtmlFullParser parser = new HtmlFullParser();
    parser.setDomain("en.fishki.net");
    // The last post-wrap has item-content but no title link, so it must yield no article.
    Page page = parser.parsePage("<div id='container'>"
        + post("<a href='/1-one.html'><span>One</span></a>",
            "<div class='author'><a data-subscribe='503' href='/profile/503'>carol</a></div>"
            + "<div class='expanded-anounce'>Announce</div>"
            + "<div class='item-content'><img src='http://en.fishki.net/p/1.jpg'></div>")
        + post("<a href='http://en.fishki.net/2-two.html?x=1'>Two <span class='items_count'>(12 pics)</span></a>",
            "<div class='item-content'>" + String.format(GIF_COVER, "en.fishki.net") + "</div>")
        + post("<a href='/3-three.html'>No span</a>", "<div class='item-content'></div>")
        + post("<a href='/4-promo.html'><span>Promo</span></a>", "")
        + post("<a href='http://ads.example.org/?id=1' target='_blank'><span>Ad</span></a>",
            "<div class='item-content'></div>")
        + post("<a href='#'><span>Skipped</span></a>", "<div class='item-content'></div>")
        + "<div class='post-wrap'><div class='item-content'>No title</div></div></div>");
    // The span gives One its title, and expanded-anounce gives its short text. Two takes its title
    // from the text before the items_count span, which fills num, and its absolute link loses
    // ?x=1. "No span" leaves the title empty yet keeps the article. Promo, lacking item-content,
    // is an internal advert. The target makes Ad external. The "#" link and the title-less post
    // are dropped.
    assertEquals(Arrays.asList(
        "en.fishki.net/1-one.html|One||Announce|503|en.fishki.net/p/1.jpg|null|false|false",
        "en.fishki.net/2-two.html|Two|(12 pics)||0|en.fishki.net/p/2.jpg|en.fishki.net/p/2.gif anim|false|false",
        "en.fishki.net/3-three.html||||0|null|null|false|false",
        "en.fishki.net/4-promo.html|Promo|||0|null|null|true|false",
        "ads.example.org/?id=1|Ad|||0|null|null|false|true"), lines(page));
  }
}
