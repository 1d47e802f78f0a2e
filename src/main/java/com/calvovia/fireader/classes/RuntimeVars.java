/*
 * Caches process-wide settings and resources in public static fields, so views and helpers can
 * read them without a Context. init turns the font-size preference into text sizes, loads shared
 * drawables, colors and animation durations, reads feature preferences, sets the authorization
 * flag and creates the two caches. Until init runs, every field holds its Java default (0, false
 * or null), so it must be called before other code reads them. Later calls recompute most fields
 * but keep the two caches.
 */
package com.calvovia.fireader.classes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.calvovia.fireader.R;

public class RuntimeVars {

    public static int SHOW_HIDE_VIEW_ANIMATION_DURATION;
    public static int SHOW_SYSTEM_UI_ANIMATION_DURATION;
    public static int HIDE_SYSTEM_UI_ANIMATION_DURATION;
    public static int SHOW_IMAGE_ANIMATION_DURATION;

    public static boolean USE_ANIMATION;
    public static boolean ALLOW_TEXT_SELECTION;

    public static boolean USE_DARK_THEME;

    public static int RATING_GOOD_COLOR;
    public static int RATING_ZERO_COLOR;
    public static int RATING_BAD_COLOR;

    /**
     * True only when a stored user has both a non-empty login and a non-empty id; see
     * initHasAuthorization(UserLogin).
     */
    public static boolean HAS_AUTHORIZATION;

    public static String PACKAGE_NAME;
    public static String INNER_PATH;

    public static DrawableCache DRAWABLE_CACHE;

    public static Drawable DRAWABLE_ERROR_IMAGE;

    public static Drawable DRAWABLE_STAR;

    public static Drawable DRAWABLE_STAR_BIG;

    public static int GRAVITY_START;

    public static GlideCacheManager CACHE_MANAGER;

    public static long USER_PROFILE_ID;

    /**
     * Counter that starts at zero; init never changes it.
     */
    public static int SETTINGS_CHANGED_COUNT = 0;

    /**
     * Largest bitmap side in pixels: half the OpenGL ES texture limit, or the larger screen
     * dimension when that limit reads as zero.
     */
    public static int MAX_TEXTURE_SIZE;

    /**
     * Text sizes after the font-size offset is added, rounded to ints.
     */
    public static int TEXT_SIZE_DISPLAY1;
    public static int TEXT_SIZE_TITLE;
    public static int TEXT_SIZE_SUBHEAD;
    public static int TEXT_SIZE_BODY2;
    public static int TEXT_SIZE_BODY1;
    public static int TEXT_SIZE_CAPTION;
    public static int TEXT_SIZE_BUTTON;

    public static void init(Context context, PrefManager prefs) {

        PACKAGE_NAME = context.getApplicationContext().getPackageName();
        INNER_PATH = context.getFilesDir().getPath() + "/";

        // Offset added to every text size; it stays 0 for Normal. Otherwise one step is the small
        // text appearance size divided by 3.5, so 14 gives 4. Small subtracts one step (-4), Huge
        // adds two (+8) and Great adds three (+12). Any other non-Normal value falls through the
        // switch and keeps one step (+4).
        float dsize = 0f;
        PrefManager.FontSize fontSize = prefs.getFontSize();
        if (fontSize != PrefManager.FontSize.Normal) {
            dsize = Utils.getAttrTextSize(context, android.R.attr.textAppearanceSmall) / 3.5f;
            switch (fontSize) {
                case Small:
                    dsize = -dsize;
                    break;
                case Huge:
                    dsize = dsize * 2f;
                    break;
                case Great:
                    dsize = dsize * 3f;
                    break;
            }
        }
        // The button size comes from a theme attribute and the others from fixed AppCompat styles.
        // Each gets the same offset before rounding, so a body size of 14 with Huge becomes 22.
        TEXT_SIZE_BUTTON = Math.round(Utils.getAttrTextSize(context, android.R.attr.textAppearanceButton) + dsize);
        TEXT_SIZE_DISPLAY1 = Math.round(Utils.getStyleTextSize(context, R.style.TextAppearance_AppCompat_Display1) + dsize);
        TEXT_SIZE_TITLE = Math.round(Utils.getStyleTextSize(context, R.style.TextAppearance_AppCompat_Title) + dsize);
        TEXT_SIZE_SUBHEAD = Math.round(Utils.getStyleTextSize(context, R.style.TextAppearance_AppCompat_Subhead) + dsize);
        TEXT_SIZE_BODY2 = Math.round(Utils.getStyleTextSize(context, R.style.TextAppearance_AppCompat_Body2) + dsize);
        TEXT_SIZE_BODY1 = Math.round(Utils.getStyleTextSize(context, R.style.TextAppearance_AppCompat_Body1) + dsize);
        TEXT_SIZE_CAPTION = Math.round(Utils.getStyleTextSize(context, R.style.TextAppearance_AppCompat_Caption) + dsize);

        DRAWABLE_ERROR_IMAGE = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_image_error, context.getTheme());

        // Where Versions.isMarshmallow() holds, the star drawables load as they are; otherwise
        // they are tinted in code with star_color.
        if (Versions.isMarshmallow()) {
            DRAWABLE_STAR = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_star, context.getTheme());
            DRAWABLE_STAR_BIG = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_star_big, context.getTheme());
        } else {
            DRAWABLE_STAR = Utils.getTintedDrawable(context, R.drawable.ic_star, ContextCompat.getColor(context, R.color.star_color));
            DRAWABLE_STAR_BIG = Utils.getTintedDrawable(context, R.drawable.ic_star_big, ContextCompat.getColor(context, R.color.star_color));
        }

        // Image and view show/hide animations share the medium system duration; showing system UI
        // uses the short one and hiding it uses the medium one.
        SHOW_IMAGE_ANIMATION_DURATION = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        SHOW_HIDE_VIEW_ANIMATION_DURATION = SHOW_IMAGE_ANIMATION_DURATION;
        SHOW_SYSTEM_UI_ANIMATION_DURATION = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        HIDE_SYSTEM_UI_ANIMATION_DURATION = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);

        USE_ANIMATION = prefs.getUseAnimation();
        ALLOW_TEXT_SELECTION = prefs.getAllowTextSelection();

        RATING_GOOD_COLOR = ContextCompat.getColor(context, R.color.article_rating_good);
        RATING_ZERO_COLOR = ContextCompat.getColor(context, R.color.article_rating_zero);
        RATING_BAD_COLOR = ContextCompat.getColor(context, R.color.article_rating_bad);

        initGravity();
        initHasAuthorization(prefs);

        // Dark theme is on only when both the ads-removed flag and the dark-theme preference are
        // set, so choosing dark alone has no effect.
        USE_DARK_THEME = prefs.getAdsRemoved() && prefs.getUseDarkTheme();

        // Both caches are built only on the first init. Later calls keep the existing instances,
        // so a changed cache-size preference does not resize them here. The size passed is the
        // preference value times 1024, e.g. 100 becomes 102400.
        if (CACHE_MANAGER == null) {
            CACHE_MANAGER = new GlideCacheManager(context, prefs.getCacheSize() * 1024);
        }
        if (DRAWABLE_CACHE == null) {
            DRAWABLE_CACHE = new DrawableCache();
        }

        // Half the GL maximum, e.g. 4096 becomes 2048; a reported 0 stays 0 and takes the screen
        // fallback below.
        MAX_TEXTURE_SIZE = Math.round(OpenGLES.getMaxTextureSize() / 2f);
        // Fall back to the screen size when the GL limit is unknown
        if (MAX_TEXTURE_SIZE == 0) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);
            // Larger of width and height, so a 1080 x 1920 screen gives 1920.
            MAX_TEXTURE_SIZE = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("RtlHardcoded")
    private static void initGravity() {
        // START follows layout direction; the older branch gets only LEFT.
        GRAVITY_START = Versions.isIceCreamSandwich() ? Gravity.START : Gravity.LEFT;
    }

    private static void initHasAuthorization(PrefManager prefs) {
        RuntimeVars.initHasAuthorization(prefs.getUserLogin(false));
    }

    /**
     * Requires a non-null user with a non-empty login and a non-empty id. Otherwise the flag is
     * false and USER_PROFILE_ID is reset to 0, so a user with an empty login clears both.
     */
    public static void initHasAuthorization(UserLogin user) {

        HAS_AUTHORIZATION = user != null && user.login != null && user.login.length() > 0 && !user.id.isEmpty();
        USER_PROFILE_ID = (HAS_AUTHORIZATION) ? Utils.getUserProfileId(user.id) : 0;
    }
}
