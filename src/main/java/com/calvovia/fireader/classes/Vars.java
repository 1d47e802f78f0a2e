/*
 * Holds the app-wide constants: preference and extra key strings, site domains and section paths,
 * numeric request and action codes, timing and size values, and the screen and event labels used
 * for tracking. Every field is static final and shared read-only. All of them except
 * PATH_FOR_SAVE_IMAGES are compile-time constants, including the concatenated domains and the
 * multiplied intervals; that one path is computed through Environment when the class is first
 * loaded.
 */
package com.calvovia.fireader.classes;

import android.os.Environment;

@SuppressWarnings("WeakerAccess")
public class Vars {

  /**
   * Preference key names; each constant is the key string itself, not a stored value.
   */
  public static final String PREF_ARTICLE_LIST_COLUMNS = "prefArticleListColumns";
  public static final String PREF_NAV_DRAWER_SHOWED = "prefNavDrawerShowed";
  public static final String PREF_DO_NOT_TRACK_GIRLS = "prefDoNotTrackGirls";
  public static final String PREF_ADS_REMOVED = "prefAdsRemoved";
  public static final String PREF_WELCOME_SHOWED = "prefWelcomeShowed";
  /**
   * Format pattern rather than a finished key: String.format with a section such as "news" gives
   * "prefSection_news_Showed", so each section gets its own key.
   */
  public static final String PREF_SECTION_SHOWED = "prefSection_%s_Showed";
  public static final String PREF_SECTION_GIRLS_SHOWED = "prefSectionGirlsShowed";
  public static final String PREF_SECTION_ESPORTS_SHOWED = "prefSectionEsportsShowed";
  // Global
  public static final String TAG = "FiReader";
  /**
   * Evaluated once at class initialisation from the public Pictures directory; the trailing slash
   * lets a file name be appended directly.
   */
  public static final String PATH_FOR_SAVE_IMAGES = Environment
      .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/FiReader/";
  /**
   * Both timeouts are plain ints with no unit attached here; the read timeout is three times the
   * connection timeout.
   */
  public static final int HTTP_TIMEOUT_CONNECTION = 20000;
  public static final int HTTP_TIMEOUT_READ = 60000;
  /**
   * Compile-time switches, both false, so code comparing against them sees a constant value.
   */
  public static final boolean SHOW_EXTERNAL_ADVERTISEMENT_ARTICLES = false;
  public static final boolean SHOW_INTERNAL_ADVERTISEMENT_ARTICLES = false;
  /**
   * Prefixes prepended to a bare domain to form the derived domains below.
   */
  public static final String SITE_DOMAIN_MOBILE_PREFIX = "m.";
  public static final String SITE_DOMAIN_EMAIL_PREFIX = "new.";
  public static final String SITE_DOMAIN_RU = "fishki.net";
  /**
   * "new." + "fishki.net" gives "new.fishki.net".
   */
  public static final String SITE_DOMAIN_EMAIL_RU = SITE_DOMAIN_EMAIL_PREFIX + SITE_DOMAIN_RU;
  /**
   * "m." + "fishki.net" gives "m.fishki.net"; VisitedManager prepends this to old entries that
   * start with '/'.
   */
  public static final String SITE_DOMAIN_RU_MOBILE = SITE_DOMAIN_MOBILE_PREFIX + SITE_DOMAIN_RU;
  public static final String SITE_DOMAIN_GIRLS_RU = "erofishki.net";
  /**
   * "m." + "erofishki.net" gives "m.erofishki.net".
   */
  public static final String SITE_DOMAIN_GIRLS_RU_MOBILE =
      SITE_DOMAIN_MOBILE_PREFIX + SITE_DOMAIN_GIRLS_RU;
  /**
   * The English domains are full literals rather than being built from the prefixes.
   */
  public static final String SITE_DOMAIN_EN = "en.fishki.net";
  public static final String SITE_DOMAIN_GIRLS_EN = "en.erofishki.net";
  /**
   * Section path segments; the values from SITE_SECTION_JUMOR onward carry a "tag/" part, so they
   * already contain a slash.
   */
  public static final String SITE_SECTION_NEWS = "news";
  public static final String SITE_SECTION_GIF = "gif";
  public static final String SITE_SECTION_SEXY = "sexy";
  public static final String SITE_SECTION_COOL = "cool";
  public static final String SITE_SECTION_LOLPICS = "lolpics";
  public static final String SITE_SECTION_ANIMALS = "animals";
  public static final String SITE_SECTION_PHOTO = "photo";
  public static final String SITE_SECTION_VIDEO = "video";
  public static final String SITE_SECTION_MEM = "mem";
  public static final String SITE_SECTION_CARDS = "cards";
  public static final String SITE_SECTION_DEMOTIVATION = "demotivation";
  public static final String SITE_SECTION_ANTI = "anti";
  public static final String SITE_SECTION_ANEKDOT = "anekdot";
  public static final String SITE_SECTION_SMS = "sms";
  public static final String SITE_SECTION_STATUS = "status";
  public static final String SITE_SECTION_SPORTS = "sports";
  public static final String SITE_SECTION_AUTO = "auto";
  public static final String SITE_SECTION_GIRLS = "girls";
  public static final String SITE_SECTION_ESPORTS = "esports";
  public static final String SITE_SECTION_SEARCH = "search";
  public static final String SITE_SECTION_JUMOR = "tag/jumor";
  public static final String SITE_SECTION_ZHIVOTNYE = "tag/zhivotnye";
  public static final String SITE_SECTION_KINO = "tag/kino";
  public static final String SITE_SECTION_SSSR = "tag/sssr";
  public static final String SITE_SECTION_PRIKOL = "tag/prikol";
  public static final String SITE_SECTION_KUBIKI = "tag/kubiki";
  public static final String SITE_SECTION_FAKTY = "tag/fakty";
  /**
   * Key names for article data passed between screens.
   */
  public static final String ARTICLE_TITLE = "articleTitle";
  public static final String ARTICLE_NAME = "articleName";
  public static final String ARTICLE_IMAGE = "articleImage";
  public static final String ARTICLE_IMAGE_PREFIX = "articleImagePrefix";
  public static final String ARTICLE_IMAGE_INDEX = "articleImageIndex";
  /**
   * Key names for the signed-in user's stored id, login and password.
   */
  public static final String USER_ID = "userId";
  public static final String USER_LOGIN = "userLogin";
  public static final String USER_PASSWORD = "userPassword";
  /**
   * Key names for view options; DO_NOT_TRACK is a separate key from PREF_DO_NOT_TRACK_GIRLS.
   */
  public static final String VIEW_MODE = "viewMode";
  public static final String DO_NOT_TRACK = "doNotTrack";
  public static final String ONLY_COMMENTS = "onlyComments";
  // Dialog
  public static final String DIALOG_CANCEL = "dialogCancel";
  public static final String DIALOG_OK = "dialogOk";
  public static final String DIALOG_MESSAGE = "dialogMessage";
  // Notification service
  public static final long NOTIFICATION_INTERVAL = 24 * 60 * 60 * 1000; // 1 day
  /**
   * NOTIFICATION_ID and NOTIFICATION_SERVICE_ID hold different values, 17 and 7.
   */
  public static final int NOTIFICATION_ID = 17;
  public static final int NOTIFICATION_SERVICE_ID = 7;
  public static final String FROM_NOTIFICATION = "fromNotification";
  // Rate app
  public static final String RATE_SHOWED_COUNT = "rateShowedCount";
  public static final String RATE_LAST_SHOW = "rateLastShow";
  public static final String RATE_DONT_SHOW = "rateDontShow";
  // Notifications can be disabled
  public static final String NOTIFICATIONS_CAN_BE_DISABLED_SHOWED_COUNT =
      "notificationsCanBeDisabledShowedCount";
  public static final int NOTIFICATIONS_CAN_BE_DISABLED_SHOWED_COUNT_MAX = 3;
  // Magick constants
  public static final long PRESERVED_CACHE_SIZE = 10 * 1024 * 1024; // 10 MB
  /**
   * SHOW_PURCHASE is 10001, well outside the small 0–8 range of the other codes.
   */
  public static final int SHOW_PURCHASE = 10001;
  public static final int KEYBOARD_SHOW_HIDE_DELAY = 200;
  public static final int ACTION_BAR_HIDE_DELAY = 4000;
  public static final int EXIT_APP = 8;
  public static final String COMMENT_ID = "commentId";
  public static final int COMMENT_ANSWER_PADDING = 14;
  public static final String HTTP_URL = "http://";
  public static final String RESOURCE_URL = "resourceUrl";
  public static final String REQUEST_CODE = "requestCode";
  public static final String HIDE_ARTICLE_HEADER = "hideArticleHeader";
  /**
   * Several codes share a value: PERMISSIONS_SAVE_IMAGE, CLEAR_FAVORITES and SHOW_ARTICLE are 1;
   * SHOW_SETTINGS and SIGN_IN are 2; SHOW_ABOUT and CLEAR_CACHE are 3. A handler therefore cannot
   * tell these codes apart by their number alone.
   */
  public static final int PERMISSIONS_SAVE_IMAGE = 1;
  public static final int CLEAR_FAVORITES = 1;
  public static final int SHOW_ARTICLE = 1;
  public static final int SHOW_SETTINGS = 2;
  public static final String ADMOB_UNIT_ID = "ADMOB_UNIT_ID_PLACEHOLDER";
  public static final int SHOW_ABOUT = 3;
  public static final int CLEAR_CACHE = 3;
  public static final int RATE_APP = 0;
  public static final int SIGN_IN = 2;
  public static final int SIGN_OUT = 5;
  public static final int ADD_COMMENT = 6;
  public static final int DELETE_COMMENT = 7;
  public static final int CLEAR_HISTORY = 4;
  /**
   * Screen names passed as tracking labels.
   */
  public static final String TRACK_SCREEN_MAIN = "Main Screen";
  public static final String TRACK_SCREEN_ARTICLE = "Article";
  public static final String TRACK_SCREEN_SETTINGS = "Settings";
  public static final String TRACK_SCREEN_ABOUT = "About";
  public static final String TRACK_SCREEN_WELCOME = "Welcome";
  public static final String TRACK_SCREEN_INNER_BROWSER = "Inner Browser";
  public static final String TRACK_SCREEN_GALLERY = "Gallery";
  /**
   * Event category, action and label strings for tracking; several are grouped under the "Rate",
   * "Sign" and "Remove Ads" actions.
   */
  public static final String TRACK_EVENT_ACTION = "Action";
  public static final String TRACK_EVENT_CONTENT = "Content";
  public static final String TRACK_EVENT_START = "Start";
  public static final String TRACK_EVENT_START_AS_IMAGE = "Start as Image";
  public static final String TRACK_EVENT_START_FROM_NOTIFICATION = "Start from Notification";
  public static final String TRACK_EVENT_START_FROM_URL = "Start from Url";
  public static final String TRACK_EVENT_START_FROM_EMAIL = "Start from Email";
  public static final String TRACK_EVENT_START_TO_MAIN = "Start reseted to Main";
  public static final String TRACK_EVENT_RATE = "Rate";
  public static final String TRACK_EVENT_RATE_NOW = "Now";
  public static final String TRACK_EVENT_RATE_LATER = "Later";
  public static final String TRACK_EVENT_RATE_DO_NOT_REMIND = "Do Not Remind";
  public static final String TRACK_EVENT_SHARE_ARTICLE = "Share Article";
  public static final String TRACK_EVENT_SHARE_IMAGE = "Share Image";
  public static final String TRACK_EVENT_SHARE_TEXT = "Share Text";
  public static final String TRACK_EVENT_SAVE_IMAGE = "Save Image";
  public static final String TRACK_EVENT_ARTICLE_IN_FAVORITES = "Article in Favorites";
  public static final String TRACK_EVENT_OPEN_IN_BROWSER = "Open in Browser";
  public static final String TRACK_EVENT_OPEN_IN_INNER_BROWSER = "Open in Inner Browser";
  public static final String TRACK_EVENT_SIGN = "Sign";
  public static final String TRACK_EVENT_SIGN_IN = "Sign In";
  public static final String TRACK_EVENT_SIGN_OUT = "Sign Out";
  public static final String TRACK_EVENT_SHOW_PROFILE = "Show Profile";
  public static final String TRACK_EVENT_NEW_COMMENT = "Comment";
  public static final String TRACK_EVENT_COMMENT_ANSWER = "Comment Answer";
  public static final String TRACK_EVENT_COMMENT_DELETE = "Comment Delete";
  public static final String TRACK_EVENT_REMOVE_ADS = "Remove Ads";
  public static final String TRACK_EVENT_REMOVE_ADS_SUCCESS = "Remove Ads Success";
  public static final String TRACK_EVENT_REMOVE_ADS_FAIL = "Remove Ads Fail";
  public static final String TRACK_EVENT_PURCHASE = "Purchase";

  /**
   * Key under which the last engine version number is kept.
   */
  public static final String LAST_ENGINE_VERSION = "lastEngineVersion";
}
