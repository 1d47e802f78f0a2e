/*
 * Static helpers shared across the app: bitmap sampling and decoding, directory copy, erase and
 * size, XML reading and writing, video link rewriting, theme and resource lookups, and view show,
 * hide and translate animations with fallbacks for older platform versions. Several helpers chain
 * into each other: decodeSampledBitmapFromBytes goes through calculateInSampleSize and
 * decodeByteArray, copyOrMoveDir uses copyFile per file, and getFullVideoUrl uses getSiteFromUrl
 * before a per-site id extractor. One FishkiEngine is kept in static state. getEngine creates it
 * lazily through initEngine, which configures it with updateEngineSection, and disposes it when a
 * new one is forced. The animation helpers read RuntimeVars.USE_ANIMATION and the Versions checks
 * to pick between animated and immediate paths.
 */
package com.calvovia.fireader.classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.fireader.R;
import com.calvovia.fireader.parsers.BaseParser;
import com.calvovia.fireader.parsers.HtmlFullParser;
import com.calvovia.fireader.parsers.HtmlMobileParser;
import com.calvovia.fireader.widgets.WithBackButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class Utils {

    /**
     * The single engine handed to every getEngine caller; it changes only when getEngine is asked
     * for a new one, and the old instance is stopped and disposed first.
     */
    private static FishkiEngine mEngine;

    /**
     * Page address templates that getFullVideoUrl fills with an id taken from an embed link; they
     * carry no scheme.
     */
    private static final String youtubeVideo = "youtube.com/watch?v=%s";
    private static final String coubVideo = "coub.com/view/%s";
    private static final String vimeoVideo = "vimeo.com/%s";

    /**
     * Avatar address template; %d takes the numeric user id, as filled in by getUserAvatarName.
     */
    private static final String userAvatar = "tn.new.fishki.net/0/upload/avatar/%d.jpg";

    /**
     * Scales the color's existing alpha rather than replacing it, and keeps RGB unchanged.
     * Example: an opaque color (alpha 255) with 0.5 gives round(127.5) = 128, while a color
     * already at alpha 100 with 0.5 gives 50.
     */
    public static int adjustAlphaToColor(int color, float alpha) {
        int alphaBlended = Math.round(Color.alpha(color) * alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alphaBlended, red, green, blue);
    }

    /**
     * The path is lowercased first, so "IMG.JPG" qualifies. Only the five listed extensions pass,
     * and a null path throws.
     */
    public static boolean canShowInGallery(String path) {
        path = path.toLowerCase();
        return path.endsWith(".bmp") || path.endsWith(".jpg") || path.endsWith(".jpeg")
                || path.endsWith(".png")  || path.endsWith(".gif");
    }

    /**
     * Returns a power of two for BitmapFactory.Options.inSampleSize. The result is 1 when the
     * image already fits, so small images are never upscaled or reduced.
     */
    public static int calculateInSampleSize(int actualWidth, int actualHeight,
                                            int requiredWidth, int requiredHeight) {
        int inSampleSize = 1;
        // Swaps the actual sides when the image and the target differ in orientation, so the long
        // side is compared with the long side. Example: a 3000x4000 portrait image for a 1000x800
        // landscape target is treated as 4000x3000.
        if (requiredWidth > requiredHeight && actualWidth < actualHeight
                || requiredHeight > requiredWidth && actualHeight < actualWidth) {
            int tmp = actualWidth;
            actualWidth = actualHeight;
            actualHeight = tmp;
        }
        // Doubles the factor while either half side, divided by it, is still larger than its
        // target. Example: 4000x3000 for 1000x800 gives halves 2000 and 1500. Factor 1 fails
        // because 1500 > 800, and factor 2 gives 1000 and 750, neither larger, so 2 is returned
        // and the decode is 2000x1500.
        if (actualHeight > requiredHeight || actualWidth > requiredWidth) {
            final int halfHeight = actualHeight / 2;
            final int halfWidth = actualWidth / 2;
            while (halfHeight/inSampleSize > requiredHeight || halfWidth/inSampleSize > requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first call with inJustDecodeBounds only fills outWidth and
     * outHeight without allocating pixels. The sample size computed from those values is then used
     * for the full decode. Undecodable bytes give null from the second decode.
     */
    public static Bitmap decodeSampledBitmapFromBytes( byte[] bytes, int requiredWidth, int requiredHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, requiredWidth, requiredHeight);
        return decodeByteArray(bytes, options);
    }

    /**
     * Accepts null and then uses default options. inJustDecodeBounds is forced off so that options
     * reused from a bounds-only pass still yield a bitmap. The flags are written into the caller's
     * options object.
     */
    public static Bitmap decodeByteArray(byte[] array, BitmapFactory.Options options) {
        if (options == null)
            options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(array, 0, array.length, options);
    }

    /**
     * Window.requestFeature must run before the activity's content view is set, so this belongs
     * early in onCreate. Below Lollipop it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableContentTransitions(AppCompatActivity activity) {
        if (Versions.isLollipop())
            activity.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    }

    /**
     * Percent-encodes the whole string as UTF-8 form data, then restores '/', '?', '=' and '&' so
     * the path and query structure survive. Example: "site.net/a b?x=1" becomes
     * "site.net/a+b?x=1". Spaces turn into '+', and other reserved characters such as ':' stay
     * encoded. If encode throws, the input comes back unchanged.
     */
    public static String encodeUrl(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
            url = url.replaceAll("%2F", "/");
            url = url.replaceAll("%3F", "?");
            url = url.replaceAll("%3D", "=");
            url = url.replaceAll("%26", "&");
        } catch (Exception e) { /* ignore */ }
        return url;
    }

    /**
     * Assembles a string from userId and four embedded constants, each passed through its own
     * character transform. Only digit characters change; other characters are copied as they are.
     * d matters only by its sign, j and i are offsets subtracted from or added to digits, and n1
     * and n2 form a character substitution. The result joins userId, app_token, token, the spliced
     * request_id, time and ver in that order.
     */
    public static String generatePublicKey(String userId, char n1, char n2, int i, int j, double d) {
        String time = "";
        String request_id = "";
        String token = "";
        String app_token = "";
        String ver = "";
        String s = "4QVMBhSfOvqBbUtOHh";

        // Each digit is replaced by the decimal text of its result. For d > 0 digit k becomes
        // 2k+1, so 3 gives "7" and 5 gives "11". Otherwise it becomes k/2-1 with integer division,
        // so 3 gives "0" and 0 gives "-1". parseInt fails on non-digits, and the catch keeps those
        // characters.
        if(d > 0) {
            for(int index = 0; index < s.length(); index ++) {
                char ch = s.charAt(index);
                try {
                    time += String.valueOf(Integer.parseInt(String.valueOf(ch)) * 2 + 1);
                } catch (NumberFormatException e) {
                    time += ch;
                }
            }
        } else {
            for(int index = 0; index < s.length(); index ++) {
                char ch = s.charAt(index);
                try {
                    time += String.valueOf(Integer.parseInt(String.valueOf(ch)) / 2 - 1);
                } catch (NumberFormatException e) {
                    time += ch;
                }
            }
        }

        // Each digit is reduced by j and written in decimal, so one character can turn into
        // several (digit 2 with j = 5 gives "-3"). That shifts the positions the substrings below
        // rely on.
        s = "96bNv6U79hlp9VfMr9/r/Lahriu8qVUcOLUfEs4qDVYW8cF6FZ7wXNdN7FRpqGnW";
        for(int index = 0; index < s.length(); index ++) {
            char ch = s.charAt(index);
            try {
                request_id += String.valueOf(Integer.parseInt(String.valueOf(ch)) - j);
            } catch (NumberFormatException e) {
                request_id += ch;
            }
        }

        // Same per-digit pass, but adding i: with i = 3, digit 8 becomes "11".
        s = "/eTprf6zo6cYByxn0XqX/8lDjJhE7Oq2wcbH2vkC2TOkbZLDvvOScqYHHnYRS/wLfrNlx0JyNyNMwRi1Zt0OfLW7ReSxKn+YIGmx";
        for(int index = 0; index < s.length(); index ++) {
            char ch = s.charAt(index);
            try {
                token += String.valueOf(Integer.parseInt(String.valueOf(ch)) + i);
            } catch (NumberFormatException e) {
                token += ch;
            }
        }

        s = "B/Rpv3csEwf+zBdEzGSwYoKJD9O5xK1I/Wri8Ik9gtbBWEONl3FF3Fb+u+M0KFySJ5vRvmjMVPjjWwEWqFVQlKDttTRsojpiUncn";
        // Replaces every occurrence of n1 with n2; if n1 does not occur, the constant is used as
        // it is.
        app_token = s.replace(n1, n2);

        s = "BAQADIw4ZJ2";
        ver = new StringBuilder(s).reverse().toString();

        // Keeps request_id characters 0 to 7, puts "8" in place of character 8, keeps 9 to 11, and
        // puts "7" in place of character 12. It then keeps from 13 up to, but not including, the
        // last character. request_id must be at least 14 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        return userId + app_token + token + request_id.substring(0, 8) + "8"
                + request_id.substring(9, 12) + "7" + request_id.substring(13, request_id.length() - 1)
                + time + ver;
    }

    /**
     * Recreates every entry that FileFinder.findAll returns under source at the same relative path
     * below destination. With move, each copied file and then each emptied directory is deleted.
     * Relative paths come from cutting source's length off each found path, so found paths are
     * expected to start with source. Any exception is logged and stops the remaining work.
     */
    public static void copyOrMoveDir(String source, String destination, boolean move, boolean deleteSource) {
        File destDir = new File(destination);
        if (!destDir.exists())
            destDir.mkdirs();
        FileFinder fileFinder = new FileFinder();
        try {
            List<File> files = fileFinder.findAll(source);
            // Directories are made in a first pass so every target file's parent already exists
            // when copyFile opens its output stream; opening would fail otherwise.
            for (int i = files.size() - 1; i >= 0; i--) {
                File file = files.get(i);
                if (file.isDirectory()) {
                    String newDirPath = destination + "/" + file.getPath().substring(source.length());
                    File newDir = new File(newDirPath);
                    if (!newDir.exists())
                        newDir.mkdirs();
                }
            }
            for (int i = files.size() - 1; i >= 0; i--) {
                File file = files.get(i);
                if (file.isFile()) {
                    String newFilePath = destination + "/" + file.getPath().substring(source.length());
                    // A source file is deleted only when copyFile reported success, so a failed
                    // copy keeps its original when moving.
                    if (copyFile(file.getPath(), newFilePath) && move)
                        file.delete();
                }
            }
            // File.delete removes a directory only when it is empty, so directories are removed
            // here only after their contents are gone. A file that could not be copied stays.
            if (move)
                for (int i = files.size()-1; i >= 0; i--)
                    if (files.get(i).isDirectory())
                        files.get(i).delete();
            // Removes the source root itself. File.delete removes it only when empty, so with move
            // false, or after a failed copy, it stays.
            if (deleteSource) {
                File dir = new File(source);
                if (dir.exists())
                    dir.delete();
            }
        } catch (Exception e) {
            if (!move)
                Log.e("FiReader", String.format("Exception occurred while coping directory from %s to %s", source, destination), e);
            else Log.e("FiReader", String.format("Exception occurred while moving directory from %s to %s", source, destination), e);
            e.printStackTrace();
        }
    }

    /**
     * Parses the file at path into a DOM Document. Any failure, such as a missing file or
     * malformed XML, is logged and returns null, so callers must check the result.
     * try-with-resources closes the stream whether parsing succeeds or not.
     */
    public static Document getDocument(String path) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations to avoid external entity resolution
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try (FileInputStream inputStream = new FileInputStream(path)) {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            return documentBuilder.parse(inputStream);
        } catch (Exception e) {
            Log.e("FiReader", "Exception occurred while getting xml document", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes every entry findAll reports under path, walking its list from the end. File.delete
     * failures are ignored, and a directory goes only if it is already empty at that moment. With
     * deleteDir the root is removed under the same empty-only rule. Errors are logged, not thrown.
     */
    public static void eraseDir(String path, boolean deleteDir) {
        FileFinder fileFinder = new FileFinder();
        try {
            List<File> files = fileFinder.findAll(path);
            for (int i = files.size() - 1; i >= 0; i--) {
                File file = files.get(i);
                file.delete();
            }
            if (deleteDir) {
                File dir = new File(path);
                if (dir.exists())
                    dir.delete();
            }
        } catch (Exception e) {
            Log.e("FiReader", "Exception occurred while erasing directory", e);
            e.printStackTrace();
        }
    }

    /**
     * Sums the length of regular files only; directory entries add nothing. If anything throws,
     * the partial sum is dropped and 0 is returned, so 0 means either empty or unreadable.
     */
    public static long getDirSize(String path) {
        long size = 0;
        FileFinder fileFinder = new FileFinder();
        try {
            List<File> files = fileFinder.findAll(path);
            for (int i = files.size() - 1; i >= 0; i--) {
                File file = files.get(i);
                if (file.isFile())
                    size += file.length();
            }
        } catch (Exception e) {
            Log.e("FiReader", "Exception occurred while getting size of directory", e);
            e.printStackTrace();
            size = 0;
        }
        return size;
    }

    /**
     * Keeps the text after the last '/' and then drops the last '.' and what follows it. Example:
     * "site.net/post/123-foo.html" gives "123-foo". A name with neither character comes back
     * unchanged.
     */
    public static String getArticleName(Article article) {
        String articleName = article.name;
        int lastSlash = articleName.lastIndexOf("/");
        if (lastSlash >= 0)
            articleName = articleName.substring(lastSlash + 1);
        int lastDot = articleName.lastIndexOf(".");
        if (lastDot >= 0)
            articleName = articleName.substring(0, lastDot);
        return articleName;
    }

    /**
     * Resolves the attribute in the context's theme, falling back to Color.BLACK when no color is
     * set. The TypedArray is recycled because it comes from a shared pool and must not be used
     * afterwards.
     */
    public static int getAttrColor(Context context, @AttrRes int attrColor) {
        int[] attrs = new int[] {attrColor};
        final TypedArray typedArray = context.obtainStyledAttributes(attrs);
        int color = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();
        return color;
    }

    /**
     * Looks the size up in two steps: the theme attribute is resolved to a style resource id
     * (styleAttr.data), and textSize is then read from that style. The result is in whole pixels,
     * or 0 when the style sets no textSize.
     */
    public static int getAttrTextSize(Context context, @AttrRes int attrStyle) {
        int[] attrs = new int[] { android.R.attr.textSize };
        TypedValue styleAttr = new TypedValue();
        context.getTheme().resolveAttribute(attrStyle, styleAttr, true);
        final TypedArray typedArray = context.obtainStyledAttributes(styleAttr.data, attrs);
        int textSize = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
        return textSize;
    }

    /**
     * Matches against a lowercased copy, then cuts the id from the original string so its letter
     * case is kept. Example: "coub.com/embed/AbC12?x=1" gives "AbC12"; without a query the id runs
     * to the end. Returns null when there is no match.
     */
    public static String getCoubVideoId(String videoUrl) {
        Pattern pattern = Pattern.compile(".*coub.com/embed/(.+?)(\\?|$)");
        Matcher matcher = pattern.matcher(videoUrl.toLowerCase());
        if (matcher.find())
            return videoUrl.substring(matcher.start(1), matcher.end(1));
        return null;
    }

    /**
     * Shorthand that reuses the cached engine when one exists.
     */
    public static FishkiEngine getEngine(Context context, PrefManager prefManager) {
        return getEngine(context, prefManager, false);
    }

    /**
     * Returns the cached engine unless forceNew is set or none exists yet. When replacing, the old
     * engine is stopped and disposed before the new one is built, so references held elsewhere to
     * the old engine must not be used afterwards.
     */
    public static FishkiEngine getEngine(Context context, PrefManager prefManager, boolean forceNew) {
        if (!forceNew && mEngine != null)
            return mEngine;
        if (mEngine != null) {
            deInitEngine(mEngine);
        }
        mEngine = initEngine(context, prefManager);
        return mEngine;
    }

    /**
     * Returns the extension including its dot, lowercased: "Photo.JPG" gives ".jpg". A dot at
     * index 0 (".nomedia"), a trailing dot ("file.") or no dot at all all yield "".
     */
    public static String getFileExtension(String fullName) {
        String fileExtension = "";
        int dotIndex = fullName.lastIndexOf('.');
        if ((dotIndex > 0) && (dotIndex < (fullName.length() - 1)))
            fileExtension = fullName.substring(dotIndex).toLowerCase();
        return fileExtension;
    }

    public static String getFullVideoUrl(String videoUrl) {
        String videoId;
        String videoSite = getSiteFromUrl(videoUrl);
        if (videoSite != null) {
            if (videoSite.equalsIgnoreCase("youtube.com")) {
                videoId = getYouTubeVideoId(videoUrl);
                return String.format(youtubeVideo, videoId);
            }
            if (videoSite.equalsIgnoreCase("coub.com")) {
                videoId = getCoubVideoId(videoUrl);
                return String.format(coubVideo, videoId);
            }
            if (videoSite.equalsIgnoreCase("vimeo.com")) {
                videoId = getVimeoVideoId(videoUrl);
                return String.format(vimeoVideo, videoId);
            }
        }
        return videoUrl;
    }

    /**
     * Looks up the platform's own dimension by name. getIdentifier returns 0 when the resource
     * does not exist, and 0 px is returned then.
     */
    public static int getNavigationBarWidth(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0)
            return context.getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    /**
     * Reads the drawable set for R.attr.selectableItemBackground in the context's theme and
     * recycles the array afterwards.
     */
    public static Drawable getSelectableItemBackground(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(new int []{R.attr.selectableItemBackground});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    /**
     * Layer order matters: the given drawable is drawn first and the selectable background over
     * it, so press and focus feedback shows on top of the base.
     */
    public static LayerDrawable getSelectableItemBackgroundWithDrawable(Context context, Drawable drawable) {
        return new LayerDrawable(new Drawable[]{
                drawable,
                getSelectableItemBackground(context)
        });
    }

    public static String getSiteFromUrl(String url) {
        Pattern pattern = Pattern.compile("^(www\\.)?(.*?)/");
        Matcher matcher = pattern.matcher(url.toLowerCase());
        if (matcher.find())
            return matcher.group(2);
        return null;
    }

    /**
     * The base layer is a flat color from the theme's itemBackground attribute (black when unset),
     * with the selectable background drawn over it.
     */
    public static LayerDrawable getSelectableItemBackgroundWithItemBackgroundColor(Context context) {
        return Utils.getSelectableItemBackgroundWithDrawable(context,
                new ColorDrawable(getAttrColor(context, R.attr.itemBackground)));
    }

    /**
     * Picks the largest unit the size reaches and divides with integer division, so values are
     * truncated rather than rounded. Example: 5000 gives "4" with the kb label, and 1048575 gives
     * "1023" with kb. The labels come from the caller. 1024*1024*1024 still fits in an int, so the
     * comparisons with the long size hold.
     */
    public static String getSizeText(long size, String b, String kb, String mb, String gb) {
        if (size < 1024) {
            return String.format("%d %s", size, b);
        } else if (size < 1024 * 1024) {
            return String.format("%d %s", size / 1024, kb);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%d %s", size / (1024 * 1024), mb);
        } else {
            return String.format("%d %s", size / (1024 * 1024 * 1024), gb);
        }
    }

    /**
     * Same name lookup as getNavigationBarWidth, for the status bar height; 0 when absent.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            return context.getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    /**
     * Reads textColor directly from a style resource rather than the theme; black when the style
     * sets none.
     */
    public static int getStyleTextColor(Context context, @StyleRes int style) {
        int[] attrs = new int[] { android.R.attr.textColor };
        final TypedArray a = context.obtainStyledAttributes(style, attrs);
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Reads textSize from the style in whole pixels; 0 when the style sets none.
     */
    public static int getStyleTextSize(Context context, @StyleRes int style) {
        int[] attrs = new int[] { android.R.attr.textSize };
        final TypedArray a = context.obtainStyledAttributes(style, attrs);
        int textSize = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return textSize;
    }

    /**
     * Loads with the context's theme, then wraps and mutates before tinting. This keeps the tint
     * on this copy instead of spreading to other users of the same cached drawable state. Returns
     * null when the resource yields no drawable.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawable, @ColorInt int color) {
        Drawable icon = ResourcesCompat.getDrawable(context.getResources(), drawable, context.getTheme());
        if (icon == null)
            return null;
        icon = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(icon, color);
        return icon;
    }

    public static String getUserAvatarName(Long userId) {
        return String.format(userAvatar, userId);
    }

    /**
     * Parses the part before the first '|' as the id: "12345|name" gives 12345. Input without '|'
     * is parsed whole. A non-numeric part throws NumberFormatException.
     */
    public static long getUserProfileId(String profileId) {
        String id = profileId.split("\\|")[0];
        return Long.parseLong(id);
    }

    /**
     * The id is the clip_id value, ending at the next '&' or the end of the string. Example:
     * "vimeo.com/player?clip_id=123&x=1" gives "123". Case is handled as in getCoubVideoId, and
     * null means no match.
     */
    public static String getVimeoVideoId(String videoUrl) {
        Pattern pattern = Pattern.compile(".*vimeo.com/.*clip_id=(.+?)(&|$)");
        Matcher matcher = pattern.matcher(videoUrl.toLowerCase());
        if (matcher.find())
            return videoUrl.substring(matcher.start(1), matcher.end(1));
        return null;
    }

    /**
     * Same matching as getCoubVideoId, for "youtube.com/embed/" links.
     */
    public static String getYouTubeVideoId(String videoUrl) {
        Pattern pattern = Pattern.compile(".*youtube.com/embed/(.+?)(\\?|$)");
        Matcher matcher = pattern.matcher(videoUrl.toLowerCase());
        if (matcher.find())
            return videoUrl.substring(matcher.start(1), matcher.end(1));
        return null;
    }

    /**
     * Compares two article lists by name, trimmed and case-insensitive, and returns [removed,
     * added]. removed holds oldList indices with no match in newList. added holds newList indices
     * before the first surviving old article or after the last one; new items between surviving
     * articles are not reported. Returns null when either list is null or empty. Example: old [A,
     * B, C], new [X, A, B, Y] gives [[2], [0, 3]].
     */
    public static List<List<Integer>> getListChanges(List<Article> oldList, List<Article> newList) {
        if (oldList == null || oldList.size() == 0 || newList == null || newList.size() == 0)
            return null;
        List<List<Integer>> changes = new ArrayList<>();

        List<Integer> removed = new ArrayList<>();
        changes.add(removed);
        List<Integer> added = new ArrayList<>();
        changes.add(added);

        // найти удаленные элементы в старом списке
        for (int i = 0; oldList.size() > i; i++) {
            Article o = oldList.get(i);
            boolean found = false;

            for (Article n : newList) {
                if (o.name.trim().equalsIgnoreCase(n.name.trim())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Indices go in ascending order, so later contains checks see positions in oldList
                // order.
                removed.add(i);
            }
        }

        // старый и новый списки полностью разные
        if (removed.size() == oldList.size())
            return changes;

        // The first old article that survives in the new list becomes the front anchor.
        Article equalArticle = null;

        for (int i = 0; oldList.size() > i; i++) {
            if (!removed.contains(i)) {
                equalArticle = oldList.get(i);
                break;
            }
        }

        // найти количество добавленных элементов до первого "равного" элемента от начала
        if (equalArticle != null) {
            // Every new index before the anchor's match counts as added. The anchor is known to be
            // in newList, so the loop stops at its first match.
            for (int i = 0; newList.size() > i; i++) {
                Article n = newList.get(i);

                if (n.name.trim().equalsIgnoreCase(equalArticle.name.trim()))
                    break;

                added.add(i);
            }
        }

        // старый и новый списки полностью разные
        if (added.size() == newList.size())
            return changes;

        // The back anchor is the last surviving old article, searched from the end.
        equalArticle = null;

        for (int i = oldList.size() - 1; i >= 0; i--) {
            if (!removed.contains(i)) {
                equalArticle = oldList.get(i);
                break;
            }
        }

        // найти количество добавленных элементов до первого "равного" элемента от конца
        if (equalArticle != null) {
            // Indices found from the end are inserted at position count, right after the front
            // part, so each smaller index lands before the previous one. Example: finding 5 then 4
            // gives [..., 4, 5], keeping the list ascending.
            int count = added.size();
            for (int i = newList.size() - 1; i >= 0; i--) {
                Article n = newList.get(i);

                if (n.name.trim().equalsIgnoreCase(equalArticle.name.trim()))
                    break;

                added.add(count, i);
            }
        }

        return changes;
    }

    /**
     * Only the ".gif" extension counts, case-insensitive.
     */
    public static boolean isAnimatedImage(String fileName) {
        return fileName.toLowerCase().endsWith(".gif");
    }

    /**
     * Uses the real display size, including system decorations, in dp. Example: 1080x1920 px at
     * density 3 gives a smaller side of 360 dp, so the result is true only in portrait. Screens
     * with a smaller side of 600 dp or more always return true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isNavigationBarAtBottom(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        float smallestWidth = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
        int orientation = activity.getResources().getConfiguration().orientation;
        return smallestWidth >= 600.f || orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Checks only the Wi-Fi network type; false when the service or its network info is missing.
     */
    public static boolean isWiFiConnected(Context context) {
        boolean wiFiConnected = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null) {
                if (mWifi.isConnected())
                    wiFiConnected = true;
            }
        }
        return wiFiConnected;
    }

    public static void openArticleInBrowser(Context context, Article article) {
        String url = "";
        try {
            url = article.name;
            url = "http://" + Utils.encodeUrl(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while opening article in browser: %s", url), e);
            Toast.makeText(context, R.string.open_article_in_browser_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the system display density rather than a context's. Example: at 480 dpi the scale is
     * 480/160 = 3, so 300 px gives 100 dp.
     */
    public static float pixelToDp(float pixel) {
        // Get the screen's density scale
        final float scale = Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return pixel/scale;
    }

    /**
     * Builds an engine on the shared cache manager, sets the sign-in domain, and applies site
     * settings with an empty section. updateVersion runs only when the stored engine version is
     * older; storing the current version afterwards makes it run once per version change. The
     * cache size preference is multiplied by 1024 before it is passed to the cache manager.
     */
    private static FishkiEngine initEngine(Context context, PrefManager prefManager) {
        FishkiEngine engine = new FishkiEngine(RuntimeVars.CACHE_MANAGER);
        engine.setSignInDomain("fishki.net");
        Utils.updateEngineSection(engine, prefManager, "");
        int lastVersion = prefManager.getLastEngineVersion();
        if (lastVersion < FishkiEngine.VERSION) {
            engine.updateVersion(context, lastVersion);
            prefManager.setLastEngineVersion(FishkiEngine.VERSION);
        }
        RuntimeVars.CACHE_MANAGER.setSize(prefManager.getCacheSize() * 1024);
        return engine;
    }

    /**
     * Reads to the end of the stream in 1 KB chunks and returns every byte; an empty stream gives
     * an empty array. The stream is left open for the caller to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
            byteBuffer.write(buffer, 0, len);

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void revealAnimatedThenPost(final int duration,
                                              final Runnable postedRunnable,
                                              WithBackButton withBackButton) {
        // The reveal view is sized to fill its parent. On Lollipop with animations enabled, a
        // circle grows from the point where the back button was clicked to a radius equal to the
        // parent's larger side. Otherwise the view fades in through showAnimatedThenPost. In both
        // paths postedRunnable runs after duration.
        final View revealView = withBackButton.getBackView();
        View container = (View) revealView.getParent();
        int containerH = container.getHeight();
        int containerW = container.getWidth();
        ViewGroup.LayoutParams layoutParams = revealView.getLayoutParams();
        layoutParams.height = containerH;
        layoutParams.width = containerW;

        if (RuntimeVars.USE_ANIMATION && Versions.isLollipop()) {
            int[] location = new int[2];
            revealView.getLocationOnScreen(location);

            int[] backBtnLocation = new int[2];
            withBackButton.getLocationOnScreen(backBtnLocation);
            int xOff = (int) withBackButton.getClickX();
            int yOff = (int) withBackButton.getClickY();

            // The centre must be in revealView's own coordinates: the button's screen position
            // minus the reveal view's, plus the click offset inside the button. Example: button at
            // (900, 50), reveal view at (0, 50) and click at (20, 30) give centre (920, 30).
            Animator anim = ViewAnimationUtils.createCircularReveal(revealView,
                    backBtnLocation[0] - location[0] + xOff,
                    backBtnLocation[1] - location[1] + yOff,
                    0, Math.max(containerW, containerH));
            anim.setDuration(duration);
            revealView.setVisibility(View.VISIBLE);
            anim.start();
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one, normally the UI thread.
            new Handler().postDelayed(postedRunnable, duration);
        } else {
            showAnimatedThenPost(duration, postedRunnable, revealView);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void hideAnimated(final int duration, final boolean toBottom,
                                    final View... views) {

        for (final View view : views) {
            // When animations are off or the version check fails, each view is simply made
            // invisible at once.
            if (RuntimeVars.USE_ANIMATION && Versions.isHoneycombMR1()) {
                // Cancelling first stops a running show or hide on the same view from competing
                // with this one.
                if (Versions.isIceCreamSandwich()) {
                    ViewPropertyAnimator animator = view.animate();
                    animator.cancel();
                }

                int viewH = view.getHeight();
                Interpolator interpolator = null;
                if (Versions.isLollipop()) {
                    interpolator = AnimationUtils.loadInterpolator(view.getContext(),
                            android.R.interpolator.fast_out_slow_in);
                }
                // Fades out, sliding down by half the view's height when toBottom. At the end the
                // view becomes INVISIBLE and its translation returns to 0, so a later show starts
                // from the normal position.
                view.animate().alpha(0)
                        .translationY(toBottom ? viewH / 2 : 0)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility(View.INVISIBLE);
                                view.setTranslationY(0);
                            }
                        });
            }
            else view.setVisibility(View.INVISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showAnimated(final int duration, final boolean fromTop,
                                    final View... views) {
        for (final View view : views) {
            if (RuntimeVars.USE_ANIMATION && Versions.isHoneycombMR1()) {
                if (Versions.isIceCreamSandwich()) {
                    ViewPropertyAnimator animator = view.animate();
                    animator.cancel();
                }

                int viewH = view.getHeight();
                // Only a view that is not visible is reset to transparent, and moved up by half
                // its height when fromTop. Showing an already visible view therefore continues
                // from its current alpha.
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(0);
                    view.setTranslationY(fromTop ? -viewH / 2 : 0);
                }
                Interpolator interpolator = null;
                if (Versions.isLollipop()) {
                    interpolator = AnimationUtils.loadInterpolator(view.getContext(),
                            android.R.interpolator.fast_out_slow_in);
                }
                // The view's animator keeps its listener between runs, so setting this one
                // replaces a listener left by hideAnimated. That listener would otherwise make the
                // view invisible again when this animation ends.
                view.animate().alpha(1)
                        .translationY(0)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setTranslationY(0);
                            }
                        });
            }
            else view.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void translateAnimated(final int duration, final float translationY,
                                         final View view) {
        if (RuntimeVars.USE_ANIMATION && Versions.isHoneycombMR1()) {
            if (Versions.isIceCreamSandwich()) {
                ViewPropertyAnimator animator = view.animate();
                animator.cancel();
            }

            Interpolator interpolator = null;
            if (Versions.isLollipop()) {
                interpolator = AnimationUtils.loadInterpolator(view.getContext(),
                        android.R.interpolator.fast_out_slow_in);
            }
            // The no-op listener replaces whatever listener hideAnimated or showAnimated left on
            // this view's animator, so their end actions do not run when this translation ends.
            view.animate().translationY(translationY)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        }
        else view.setTranslationY(translationY);
    }

    /**
     * With animation, fades the view in and runs the runnable after duration. Without it, the view
     * is shown at once and the runnable is posted to the calling thread's looper, so the current
     * caller finishes before it runs.
     */
    public static void showAnimatedThenPost(final int duration,
                                            final Runnable postedRunnable,
                                            final View view) {
        if (RuntimeVars.USE_ANIMATION && Versions.isHoneycombMR1()) {
            showAnimated(duration, false, view);
            new Handler().postDelayed(postedRunnable, duration);
        }
        else {
            view.setVisibility(View.VISIBLE);
            new Handler().post(postedRunnable);
        }
    }

    /**
     * Below Honeycomb no translation is possible, so the view is hidden instead.
     */
    public static void translateOrHideAnimated(final int duration, final float translationY,
                                               final View view) {
        if (Versions.isHoneycomb()) {
            translateAnimated(duration, translationY, view);
        }
        else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Below Honeycomb the view is shown instead of being moved.
     */
    public static void translateOrShowAnimated(final int duration, final float translationY,
                                               final View view) {
        if (Versions.isHoneycomb()) {
            translateAnimated(duration, translationY, view);
        }
        else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * View.setAlpha exists only from Honeycomb, so on older versions the call is skipped.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setAlpha(View view, float value) {
        if (Versions.isHoneycomb())
            view.setAlpha(value);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTransitionName(View view, String name) {
        if (Versions.isLollipop())
            view.setTransitionName(name);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setTextIsSelectable(TextView textView, boolean selectable) {
        if (Versions.isHoneycomb())
            textView.setTextIsSelectable(selectable);
    }

    /**
     * Below Honeycomb, a zero-length TranslateAnimation with fillAfter keeps the view drawn at the
     * offset. This moves only the drawing, not the view's layout position or touch area.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setTranslationY(View view, float translationY) {
        if (Versions.isHoneycomb())
            view.setTranslationY(translationY);
        else {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, translationY, translationY);
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(0);
            view.startAnimation(translateAnimation);
        }
    }

    /**
     * Runs after delay on the view's thread. Showing targets the view itself, while hiding uses
     * its window token, so the view should still be attached when the delay ends.
     */
    public static void hideShowKeyboardDelayed(View view, long delay, boolean showKeyboard) {
        view.postDelayed(new Runnable(){
            @Override
            public void run(){
                InputMethodManager imm =(InputMethodManager)view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (showKeyboard)
                    imm.showSoftInput(view, 0);
                else imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, delay);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackground(View view, Drawable drawable) {
        if (Versions.isJellyBean()) {
            view.setBackground(drawable);
        }
        else view.setBackgroundDrawable(drawable);
    }

    /**
     * Chooses domain and parser from the site version and the section. The Russian version uses
     * the mobile domain and mobile parser, except "girls", which gets its own domain and the full
     * parser. Other versions always use the full parser with an English domain. A value is
     * replaced only when it differs from the engine's current one, and the section is always
     * stored.
     */
    public static void updateEngineSection(FishkiEngine engine, PrefManager prefManager, String section) {
        String domain = null;
        BaseParser parser = null;
        if (prefManager.getSiteVersion() == PrefManager.SiteVersion.Russian) {
            if (!section.equals("girls")) {
                if (!engine.getDomain().equals("m.fishki.net"))
                    domain = "m.fishki.net";
                if (!(engine.getParser() instanceof HtmlMobileParser))
                    parser = new HtmlMobileParser();
            }
            else {
                if (!engine.getDomain().equals("erofishki.net"))
                    domain = "erofishki.net";
                if (!(engine.getParser() instanceof HtmlFullParser))
                    parser = new HtmlFullParser();
            }
        }
        else {
            if (!section.equals("girls")) {
                if (!engine.getDomain().equals("en.fishki.net"))
                    domain = "en.fishki.net";
            }
            else  {
                if (!engine.getDomain().equals("en.erofishki.net"))
                    domain = "en.erofishki.net";
            }
            if (!(engine.getParser() instanceof HtmlFullParser))
                parser = new HtmlFullParser();
        }
        // A new parser with an unchanged domain gets the engine's current domain. That also makes
        // domain non-null, so a parser change alone still triggers the login restore and clear
        // below.
        if (parser != null) {
            if (domain == null)
                domain = engine.getDomain();
            parser.setDomain(domain);
            engine.setParser(parser);
        }
        // The stored login id is applied to the engine only when it is not empty, and clear runs
        // after the new domain is set.
        if (domain != null) {
            // restore login
            UserLogin userLogin = prefManager.getUserLogin(false);
            engine.setDomain(domain);
            if (!userLogin.id.isEmpty())
                engine.setUserId(userLogin.id);
            engine.clear();
        }
        engine.setSection(section);
    }

    /**
     * Stops running work before disposing the engine.
     */
    private static void deInitEngine(FishkiEngine engine) {
        engine.stopAll();
        engine.dispose();
    }

    /**
     * Streams source into destination in 8000-byte chunks, overwriting an existing destination.
     * Returns true only when every read and write succeeded. Each stream is closed in its own try,
     * so a failure closing the input still lets the output close. Such close failures are only
     * logged and do not change the result.
     */
    public static Boolean copyFile(String source, String destination) {
        Boolean result = false;
        FileInputStream f_in = null;
        FileOutputStream f_out = null;
        try {
            f_in = new FileInputStream(source);
            f_out = new FileOutputStream(destination);

            byte[] buf = new byte[8000];
            int len;
            while ((len = f_in.read(buf)) >= 0)
                f_out.write(buf, 0, len);

            result = true;
        } catch (IOException e) {
            Log.e("FiReader", String.format("Exception occurred on copy file from %s to %s", source, destination), e);
        } finally {
            try{
                if (f_in != null)
                    f_in.close();
            } catch (Exception e) {
                Log.e("FiReader", String.format("Exception occurred on copy file from %s to %s", source, destination), e);
            }
            try{
                if (f_out != null)
                    f_out.close();
            } catch (Exception e) {
                Log.e("FiReader", String.format("Exception occurred on copy file from %s to %s", source, destination), e);
            }
        }
        return result;
    }

    /**
     * Cycles through four entries that alternate between two brand colors.
     */
    public static void customizeSwipeRefreshLayoutColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_color1_dark, R.color.brand_color2,
                R.color.brand_color1_dark, R.color.brand_color2);
    }

    /**
     * Uses system display metrics: 16 dp at density 3 gives 48 px.
     */
    public static float dpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Creates missing parent directories and deletes an existing file before writing. Returns
     * false as soon as a directory cannot be made, the old file cannot be removed, or the write
     * fails.
     */
    public static boolean writeBytesToFile(byte[] bytes, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
            return false;

        if (file.exists() && !file.delete())
            return false;

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Writes <tagName>tagValue</tagName> with an empty namespace. The serializer must already have
     * an output and a started document.
     */
    public static void WriteTag(XmlSerializer xml, String tagName, String tagValue)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xml.startTag("", tagName);
        xml.text(tagValue);
        xml.endTag("", tagName);
    }

    public static void WriteTag(XmlSerializer xml, String tagName, double tagValue)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Double.toString gives "2.0" for 2, and exponent form such as "1.0E7" for large values.
        String val = Double.toString(tagValue);
        WriteTag(xml, tagName, val);
    }

    public static void WriteTag(XmlSerializer xml, String tagName, int tagValue)
            throws IllegalArgumentException, IllegalStateException, IOException {
        String val = Integer.toString(tagValue);
        WriteTag(xml, tagName, val);
    }

    public static void WriteTag(XmlSerializer xml, String tagName, Date tagValue)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Formats with the device's default locale in medium date and time style, so the same date
        // is written differently on devices with different locales.
        String val = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(tagValue);
        WriteTag(xml, tagName, val);
    }

}
