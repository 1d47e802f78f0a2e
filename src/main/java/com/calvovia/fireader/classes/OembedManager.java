/*
 * Maps a scheme-less video url to the oEmbed endpoint of its site. Utils.getSiteFromUrl gives the
 * site, which picks one of three format strings. The full http url is then URL-encoded into that
 * template.
 */
package com.calvovia.fireader.classes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds oEmbed request urls for the video sites the parsers know (see Utils.getFullVideoUrl).
 * Urls go in and come out without a scheme; the loader prepends "http://".
 */
public class OembedManager {

  private static final String YOUTUBE_OEMBED = "www.youtube.com/oembed?url=%s&format=json";
  private static final String VIMEO_OEMBED = "vimeo.com/api/oembed.json?url=%s";
  private static final String COUB_OEMBED = "coub.com/api/oembed.json?url=%s";

  /**
   * For example "coub.com/view/ID" gives
   * "coub.com/api/oembed.json?url=http%3A%2F%2Fcoub.com%2Fview%2FID". Returns null for another
   * site, so the caller reads the video page itself.
   */
  public static String getOembedUrl(String videoUrl) {
    // A url whose site cannot be found is treated like an unsupported site.
    String site = Utils.getSiteFromUrl(videoUrl);
    if (site == null) return null;
    String format;
    if (site.equals("youtube.com")) {
      format = YOUTUBE_OEMBED;
    } else if (site.equals("vimeo.com")) {
      format = VIMEO_OEMBED;
    } else if (site.equals("coub.com")) {
      format = COUB_OEMBED;
    } else {
      return null;
    }
    try {
      // The scheme is added before encoding because the oEmbed endpoints expect a complete url as
      // the parameter. It is encoded as a whole, so "://" and "/" turn into %3A%2F%2F and %2F as
      // in the example.
      return String.format(format, URLEncoder.encode(Vars.HTTP_URL + videoUrl, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Java requires every platform to support UTF-8, so in practice this branch is not reached.
      return null;
    }
  }
}
