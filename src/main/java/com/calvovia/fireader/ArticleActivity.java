/*
 * Shows one article as a swipe pager with a left page that closes the screen when selected, the
 * article body, and its comments (two pages when only comments are wanted). onCreate takes the
 * article name either from a link, which it rewrites and reopens as an extra, or from intent
 * extras. It then builds the toolbar, ad banner and pager and asks the engine to load the article
 * from cache or network. Engine callbacks for this article reset the load state, refresh menu
 * items and start background image preloading. The pending load action and sender survive
 * recreation through the saved-instance bundle, and toolbar opacity follows the header parallax
 * factor and pager swipes.
 */
package com.calvovia.fireader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.exceptions.EngineArticleException;
import com.calvovia.fireader.exceptions.EngineArticleLoadNotFoundException;
import com.calvovia.fireader.exceptions.EngineArticleParseNeedsAuthorization;
import com.calvovia.fireader.exceptions.EngineCommentException;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.fragments.BackToArticlesFragment;
import com.calvovia.fireader.fragments.CommentsArticleFragment;
import com.calvovia.fireader.fragments.ContentArticleFragment;
import com.calvovia.fireader.interfaces.ArticleContainer;
import com.calvovia.fireader.interfaces.ArticleFragmentContainer;
import com.calvovia.fireader.interfaces.IEngineArticleListener;
import com.calvovia.fireader.interfaces.IEngineCommentsFullListener;
import com.calvovia.fireader.interfaces.IEngineSignInListener;
import com.calvovia.fireader.interfaces.OnSettingsChangedListener;
import com.calvovia.fireader.interfaces.OnThemeChangedListener;

public class ArticleActivity extends BaseMainActivity implements ArticleContainer, ArticleFragmentContainer, OnSettingsChangedListener, OnThemeChangedListener, IEngineArticleListener, IEngineCommentsFullListener, IEngineSignInListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String TRANSITION_NAME_IMAGE = "article:image";

    /**
     * Pager positions. With mOnlyComments the adapter has only positions 0 and 1, and position 1
     * holds the comments.
     */
    private static final int PAGE_INDEX_BACK = 0;
    private static final int PAGE_INDEX_MAIN = 1;
    private static final int PAGE_INDEX_COMMENTS = 2;

    /**
     * Milliseconds onPageSelected waits before closing. A swipe that leaves the back page within
     * this time keeps the screen open.
     */
    private static final int PAGE_BACK_FINISH_DELAY = 350;

    /**
     * Bundle keys shared by saveInstanceState and restoreInstanceState, so the two methods must
     * stay in step.
     */
    private final String LOAD_ACTION = "loadAction";
    private final String LOAD_SENDER = "loadSender";
    private final String LOAD_DISABLE_REFRESH = "loadDisableRefresh";
    private final String ARTICLE_NEEDS_AUTHORIZATION = "articleNeedsAuthorization";

    private Toolbar mToolbar;

    private View mStatusBar;
    private MenuItem mRefreshItem;
    private View mRefreshItemView;
    private MenuItem mShareItem;
    private MenuItem mFavoritesItem;
    private MenuItem mRemoveAds;
    private MenuItem mAboutItem;

    private ViewPager mPager;
    private View mTopShadow;
    private Drawable mToolbarBackground;

    private ViewGroup mBanner;
    private AdView mAdView;
    private Article mArticle;
    /**
     * Load in progress, or NONE when idle. It is saved across recreation so onCreate can restart
     * an interrupted load.
     */
    private LoadAction mLoadAction = LoadAction.NONE;
    /**
     * Origin of the current load. MENU_ICON makes the refresh icon spin until onArticleLoaded
     * stops it.
     */
    private LoadSender mLoadSender = LoadSender.NONE;
    /**
     * True only when a load failed before the article had ever loaded. onResume checks it before
     * recreating the activity.
     */
    private boolean mFirstLoadIsError = false;
    /**
     * Taken from the last engine exception and cleared on success. Fragments read it through
     * isArticleNeedsAuthorization, and signInReady uses it to retry the load.
     */
    private boolean mArticleNeedsAuthorization = false;
    /**
     * Hides the refresh item. Set for not-found and needs-authorization errors, and cleared when a
     * load succeeds.
     */
    private boolean mDisableRefresh = false;
    /**
     * Spinner state remembered so onCreateOptionsMenu can restore a spinning icon when the menu is
     * built after a load has started.
     */
    private boolean mRefreshItemWithProgress = false;

    /**
     * Full display size in pixels from calcSizes, handed to fragments as the image target size.
     */
    private int mImagesWidth;
    private int mImagesHeight;

    /**
     * Header parallax fraction reported by the content page and used as toolbar opacity. For
     * example, 0.5 gives an alpha of 128.
     */
    private float mArticleHeaderParalaxScrollKoeff = 0;
    /**
     * Flags read from intent extras in onCreate. They must be set before the pager adapter is
     * built, because the adapter reads them.
     */
    private boolean mHideArticleHeader = false;
    private boolean mOnlyComments = false;
    private boolean mDoNotTrack = false;
    private boolean mStartedFromNotification = false;

    private enum LoadAction {
        NONE, CACHE, INTERNET
    }

    private enum LoadSender {
        NONE, MENU_ICON
    }

    /**
     * Non-static inner class, so it reads mOnlyComments and mHideArticleHeader at the moment the
     * adapter is constructed.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 3;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            // Comments-only mode drops the content page: position 0 is the back page and position
            // 1 is comments.
            if (mOnlyComments) {
                NUM_ITEMS = 2;
            }
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case PAGE_INDEX_BACK:
                    fragment = new BackToArticlesFragment();
                    break;
                case PAGE_INDEX_MAIN:
                    if (!mOnlyComments) {
                        fragment = new ContentArticleFragment();
                    } else {
                        fragment = new CommentsArticleFragment();
                    }
                    break;
                case PAGE_INDEX_COMMENTS:
                // Any position outside the known ones also gets a comments page.
                default:
                    fragment = new CommentsArticleFragment();
                    break;
            }
            // Every page, including the back page, receives the header flag as a fragment
            // argument.
            Bundle args = new Bundle();
            args.putBoolean("hideArticleHeader", mHideArticleHeader);
            fragment.setArguments(args);
            return fragment;
        }

    }

    @Override
    public void articleLoadingStarted() {

    }

    /**
     * Reacts only while the activity is alive and the callback is for this screen's own Article
     * instance. Identity, not equality, filters out callbacks meant for other articles. On success
     * it clears the error and authorization flags, re-enables refresh, marks the article visited
     * unless doNotTrack was passed, and starts image preloading.
     */
    @Override
    public void articleReady(Article article, boolean fromCache) {
        if (!isFinishing() && article == mArticle) {
            mFirstLoadIsError = false;
            mDisableRefresh = false;
            mArticleNeedsAuthorization = false;
            onArticleLoaded();
            if (!mDoNotTrack)
                getEngine().setArticleVisited(article, true);
            checkAutoLoadImages(article);
        }
    }

    @Override
    public void articleException(Article article, EngineArticleException exception) {
        // The first-load error flag is set only when nothing was loaded before, so a failed
        // refresh of an article already shown keeps its content. Not-found and needs-authorization
        // errors hide the refresh item, because retrying cannot help.
        if (!isFinishing() && article == mArticle) {
            if (!article.isLoaded) {
                mFirstLoadIsError = true;
            }
            mArticleNeedsAuthorization = exception instanceof EngineArticleParseNeedsAuthorization;
            if (exception instanceof EngineArticleLoadNotFoundException || mArticleNeedsAuthorization) {
                mDisableRefresh = true;
                updateMenuItems();
            }
            onArticleLoaded();
        }
    }

    @Override
    public void moreCommentsReady(ArticleCommentList comments) {
        // Newly fetched or added comments get the same image preloading as the article.
        checkAutoLoadCommentImages(comments);
    }

    @Override
    public void newCommentAdded(ArticleCommentList comments, ArticleComment comment, boolean isAnswer) {
        checkAutoLoadCommentImages(comments);
    }

    @Override
    public void commentException(ArticleCommentList comments, EngineCommentException exception) {

    }

    @Override
    public Article getArticle() {
        return mArticle;
    }

    /**
     * Stops running tasks and tells every attached fragment that implements
     * ArticleFragmentContainer that loading has begun. Only then does it ask the engine, passing
     * !fromCache as the engine's last argument.
     */
    @Override
    public void loadArticle(boolean fromCache) {
        stopTasks();
        FragmentManager manager = getSupportFragmentManager();
        // The support fragment manager can return null here when no fragments have been added yet.
        if (manager.getFragments() != null) {
            for (Fragment fragment : manager.getFragments()) {
                if (fragment instanceof ArticleFragmentContainer) {
                    ((ArticleFragmentContainer) fragment).articleLoadingStarted();
                }
            }
        }
        getEngine().loadArticle(getEngineTag(), getArticle(), !fromCache);
    }

    @Override
    public int getImagesWidth() {
        return mImagesWidth;
    }

    @Override
    public int getImagesHeight() {
        return mImagesHeight;
    }

    @Override
    public void showComments() {
        mPager.setCurrentItem(PAGE_INDEX_COMMENTS);
    }

    @Override
    public boolean isArticleNeedsAuthorization() {
        return mArticleNeedsAuthorization;
    }


    /**
     * Called before super.onCreate because content transitions are a window feature. Unless only
     * comments are shown, the enter transition is postponed and waits for
     * startPostponedEnterTransition.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initContentTransitions() {
        if (Versions.isLollipop()) {
            Utils.enableContentTransitions(this);
            if (!mOnlyComments) {
                postponeEnterTransition();
            }
        }
    }

    /**
     * Gives the status-bar placeholder view the system status bar height, so the toolbar sits
     * right below it.
     */
    private void initStatusBar() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mStatusBar.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = Utils.getStatusBarHeight(this);
        mStatusBar.setLayoutParams(lp);
    }

    /**
     * When the header is shown, the toolbar starts fully transparent over the header image, and
     * onArticleHeaderParalaxScroll raises its opacity. Before Lollipop the toolbar's bottom margin
     * is zeroed.
     */
    private void initToolbar() {
        if (!Versions.isLollipop()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
            lp.bottomMargin = 0;
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (!mHideArticleHeader && !mOnlyComments)
            setToolbarAlpha(0);
    }

    /**
     * Mirror of saveInstanceState. getSerializable hands back the saved enum constants.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        mLoadAction = (LoadAction) savedInstanceState.getSerializable(LOAD_ACTION);
        mLoadSender = (LoadSender) savedInstanceState.getSerializable(LOAD_SENDER);
        mDisableRefresh = savedInstanceState.getBoolean(LOAD_DISABLE_REFRESH);
        mArticleNeedsAuthorization = savedInstanceState.getBoolean(ARTICLE_NEEDS_AUTHORIZATION);
    }

    private void saveInstanceState(Bundle outState) {
        outState.putSerializable(LOAD_ACTION, mLoadAction);
        outState.putSerializable(LOAD_SENDER, mLoadSender);
        outState.putBoolean(LOAD_DISABLE_REFRESH, mDisableRefresh);
        outState.putBoolean(ARTICLE_NEEDS_AUTHORIZATION, mArticleNeedsAuthorization);
    }

    /**
     * Shared end of every load, successful or failed. It clears the pending action so a recreation
     * won't restart the load, stops the spinner, refreshes the menu and sets the title once one is
     * known.
     */
    private void onArticleLoaded() {
        mLoadAction = LoadAction.NONE;
        mLoadSender = LoadSender.NONE;
        updateRefreshItem(false);
        updateMenuItems();
        if (mArticle != null && mArticle.title != null) {
            setTitle(mArticle.title);
        }
    }

    /**
     * A refresh from the toolbar always goes to the network and spins the icon.
     */
    private void onRefreshActionClick() {
        loadArticle(LoadAction.INTERNET, LoadSender.MENU_ICON);
    }

    /**
     * The factor is always stored, but applied directly only on the content page; onPageScrolled
     * blends it on the other pages. For example, 0.3 gives Math.round(76.5) = 77.
     */
    @Override
    public void onArticleHeaderParalaxScroll(float paralaxScrollKoeff) {
        if (!mHideArticleHeader && !mOnlyComments) {
            mArticleHeaderParalaxScrollKoeff = paralaxScrollKoeff;
            if (mPager.getCurrentItem() == PAGE_INDEX_MAIN) {
                setToolbarAlpha(Math.round(255 * paralaxScrollKoeff));
            }
        }
    }

    /**
     * Alpha is 0 to 255. One lazily created drawable is reused for the toolbar, and the title text
     * fades by the same fraction. Before Lollipop the top shadow fades as well.
     */
    private void setToolbarAlpha(int alpha) {
        if (mToolbarBackground == null) {
            mToolbarBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.brand_color1));
        }
        mToolbarBackground.setAlpha(alpha);
        Utils.setBackground(mToolbar, mToolbarBackground);
        mToolbar.setTitleTextColor(Utils.adjustAlphaToColor(Color.WHITE, alpha / 255f));
        if (!Versions.isLollipop()) {
            Utils.setAlpha(mTopShadow, alpha / 255f);
        }
        if (mStatusBar != null) {
            // The status bar gets its own drawable each call rather than reusing the toolbar's
            // instance.
            Drawable statusBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.brand_color1));
            statusBackground.setAlpha(alpha);
            Utils.setBackground(mStatusBar, statusBackground);
        }
    }

    /**
     * Uses the whole display size, so preloaded and shown images target the full screen.
     */
    private void calcSizes() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mImagesWidth = metrics.widthPixels;
        mImagesHeight = metrics.heightPixels;
    }

    /**
     * The custom refresh action view from updateRefreshItem takes over the menu item's clicks, so
     * those clicks arrive here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_refresh: {
                onRefreshActionClick();
                break;
            }
        }
    }

    /**
     * A settings change may have turned on automatic image loading, so the preload check runs
     * again.
     */
    @Override
    public void onSettingsChanged() {
        if (mArticle != null) {
            checkAutoLoadImages(mArticle);
        }
    }

    /**
     * Posting defers recreation until the current callback has returned.
     */
    @Override
    public void onThemeChanged() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                recreateActivity();
            }
        });
    }

    @Override
    public void commentDeleted(ArticleCommentList comments, ArticleComment comment) {

    }


    /**
     * Honeycomb and later use recreate. Older versions relaunch this activity with the same data
     * and extras, then finish this one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void recreateActivity() {
        if (Versions.isHoneycomb()) {
            recreate();
        } else {
            Intent intent = new Intent(this, ArticleActivity.class);
            intent.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivityForResult(intent, Vars.SHOW_ARTICLE);
            finish();
        }
    }


    // region Banner

    private void hideBannerView() {
        mBanner.setVisibility(View.GONE);
    }

    private void showBannerView() {
        mBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Works even when no banner is active: it destroys any ad view, empties the container and
     * hides it.
     */
    private void deactivateBanner() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = null;
        mBanner.removeAllViews();
        hideBannerView();
    }

    /**
     * Replaces any existing ad view. The container stays hidden until an ad arrives, and a failed
     * load hides it again.
     */
    private void activateBanner() {
        if (mAdView != null) {
            deactivateBanner();
        }
        mAdView = new AdView(this);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                hideBannerView();
            }

            @Override
            public void onAdLoaded() {
                showBannerView();
            }
        });

        mBanner.addView(mAdView);

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        // Load ads into Banner Ads
        mAdView.loadAd(adRequest);
    }

    // endregion


    @SuppressLint("InflateParams")
    private void updateRefreshItem(boolean refreshing) {
        if (mRefreshItem != null && MenuItemCompat.getActionView(mRefreshItem) == null) {
            mRefreshItemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_action_refresh, null);
            MenuItemCompat.setActionView(mRefreshItem, mRefreshItemView);
            mRefreshItemView.setOnClickListener(this);
        }
        mRefreshItemWithProgress = refreshing;
        if (mRefreshItemView != null) {
            Animation animation = mRefreshItemView.getAnimation();
            if (refreshing) {
                if (animation == null) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.refresh_rotation);
                }
                animation.setRepeatCount(Animation.INFINITE);
                mRefreshItemView.startAnimation(animation);
            } else {
                if (animation != null) {
                    animation.setRepeatCount(0);
                }
            }
        }
    }

    /**
     * Menu fields are null until onCreateOptionsMenu runs, so each item is checked. Share and
     * favorites need both a name and a title. The favorites icon and title show the action that a
     * tap will perform.
     */
    private void updateMenuItems() {
        Article article = getArticle();
        boolean enableItems = (article != null && article.name != null && article.title != null);
        if (mRefreshItem != null) {
            mRefreshItem.setVisible(!mDisableRefresh);
        }
        if (mShareItem != null) {
            mShareItem.setVisible(enableItems);
        }
        if (mFavoritesItem != null) {
            mFavoritesItem.setVisible(enableItems);
            if (enableItems) {
                mFavoritesItem.setIcon(!article.isFavorite?R.drawable.ic_favorite:R.drawable.ic_favorite_active);
                mFavoritesItem.setTitle(!article.isFavorite?R.string.action_favorites_add:R.string.action_favorites_remove);
            }
        }
        if (mRemoveAds != null) {
            mRemoveAds.setVisible(!mPrefManager.getAdsRemoved());
        }
    }

    private void share() {
        trackEventShareArticle();
        Article article = getArticle();
        shareText(String.format("%s (http://%s)", article.title, article.name), article.title);
    }

    /**
     * Records the action and sender before starting, so a recreation in the middle of a load
     * resumes it. CACHE maps to fromCache true; INTERNET maps to false.
     */
    private void loadArticle(LoadAction action, LoadSender sender) {
        mLoadAction = action;
        mLoadSender = sender;
        if (sender == LoadSender.MENU_ICON) {
            updateRefreshItem(true);
        }
        loadArticle(action == LoadAction.CACHE);
    }

    /**
     * The engine stores the new state, and the menu icon is refreshed immediately afterwards.
     */
    private void setArticleInFavorites(boolean inFavorites) {
        trackEventArticleInFavorites(inFavorites);
        getEngine().setArticleFavorite(getArticle(), inFavorites);
        updateMenuItems();
    }

    /**
     * Runs only while the cache manager is active and the preference is Always, or OverWiFi with
     * Wi-Fi connected; other preference values do nothing. The worker thread queues every preview
     * before any full-size image.
     */
    private void checkAutoLoadCommentImages(final ArticleCommentList comments) {
        if (RuntimeVars.CACHE_MANAGER.isActive()) {
            PrefManager.AutoLoadImages autoLoadImages = mPrefManager.getAutoLoadImages();
            switch (autoLoadImages) {
                case Always:
                case OverWiFi:
                    // Always passes straight through; OverWiFi also requires a Wi-Fi connection.
                    if (autoLoadImages != PrefManager.AutoLoadImages.OverWiFi || Utils.isWiFiConnected(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (ArticleComment comment : comments) {
                                    loadCommentImages(comment, false);
                                }
                                for (ArticleComment comment : comments) {
                                    loadCommentImages(comment, true);
                                }
                            }
                        }).start();
                    }
                    break;
            }
        }
    }

    /**
     * Same rules as the comment variant. The thread is named so it can be identified in thread
     * dumps.
     */
    private void checkAutoLoadImages(final Article article) {
        if (RuntimeVars.CACHE_MANAGER.isActive()) {
            PrefManager.AutoLoadImages autoLoadImages = mPrefManager.getAutoLoadImages();
            switch (autoLoadImages) {
                case Always:
                case OverWiFi:
                    if (autoLoadImages != PrefManager.AutoLoadImages.OverWiFi || Utils.isWiFiConnected(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Thread.currentThread().setName("ArticleActivity.CheckAutoLoadImages");
                                loadArticleImages(article, false);
                                loadArticleImages(article, true);
                            }
                        }).start();
                    }
                    break;
            }
        }
    }

    /**
     * Depth-first: answers are handled before the comment's own media. The preview pass takes the
     * image itself and the full pass takes its fullImage, skipping null entries.
     */
    private void loadCommentImages(ArticleComment comment, boolean full) {
        for (ArticleComment answer : comment.answers) {
            loadCommentImages(answer, full);
        }
        for (ArticleImage image : comment.images) {
            ArticleImage imageGot = full ? (image != null ? image.fullImage : null) : image;
            if (imageGot != null) {
                preloadImage(imageGot);
            }
        }
        for (ArticleVideo video : comment.videos) {
            ArticleImage preview = video.preview;
            ArticleImage imageGot = full ? (preview != null ? preview.fullImage : null) : preview;
            if (imageGot != null) {
                preloadImage(imageGot);
            } else if (!full) {
                getEngine().loadVideoPreview(getEngineTag(), video);
            }
        }
    }

    /**
     * Comments are handled first, then the article's own images and videos, under the same preview
     * and full-size rules as comments.
     */
    private void loadArticleImages(Article article, boolean full) {
        for (ArticleComment comment : article.comments) {
            loadCommentImages(comment, full);
        }
        for (ArticleImage image : article.images) {
            ArticleImage imageGot = full ? (image != null ? image.fullImage : null) : image;
            if (imageGot != null) {
                preloadImage(imageGot);
            }
        }
        for (ArticleVideo video : article.videos) {
            ArticleImage preview = video.preview;
            ArticleImage imageGot = full ? (preview != null ? preview.fullImage : null) : preview;
            if (imageGot != null) {
                preloadImage(imageGot);
            } else if (!full) {
                getEngine().loadVideoPreview(getEngineTag(), video);
            }
        }
    }

    private void preloadImage(ArticleImage image) {
        final String url = "http://" + image.name;
        if (!RuntimeVars.DRAWABLE_CACHE.wasInCache(url))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlideHelper.preloadImage(ArticleActivity.this, url);
                }
            });
    }


    /**
     * On return from the about screen, the banner is synced with the ads-removed preference: it is
     * removed if ads were removed and created if they weren't and none exists. The menu is
     * refreshed either way.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Vars.SHOW_ABOUT:
                if (mPrefManager.getAdsRemoved()) {
                    if (mAdView != null) {
                        deactivateBanner();
                        updateMenuItems();
                    }
                } else {
                    if (mAdView == null) {
                        activateBanner();
                        updateMenuItems();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and theme must be applied before super.onCreate, or the dark theme would not
        // take effect.
        preparePrefs();
        if (RuntimeVars.USE_DARK_THEME) {
            setTheme(R.style.Theme_Fishki_Dark_Article);
        }
        initContentTransitions();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);
        mStatusBar = findViewById(R.id.statusBar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTopShadow = findViewById(R.id.top_shadow);

        mPager = (ViewPager) findViewById(R.id.pager);
        mBanner = (ViewGroup) findViewById(R.id.banner);

        String articleName = getIntent().getDataString();
        if (articleName != null) {
            int index = articleName.indexOf("://");
            if (index >= 0) {
                articleName = articleName.substring(index + 3);
            }
            index = articleName.indexOf('/');
            if (index < 0) {
                trackEventStartFromSource(TrackStartEvent.TO_MAIN);
                // Startup
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
            // Names that can be shown as images open the gallery with an ArticleImage built from
            // the name.
            if (Utils.canShowInGallery(articleName)) {
                trackEventStartFromSource(TrackStartEvent.AS_IMAGE);
                Intent intent = new Intent(this, GalleryActivity.class);
                ArticleImage image = new ArticleImage();
                image.name = articleName;
                image.isAnimated = Utils.isAnimatedImage(articleName);

                intent.putExtra("articleImage", image);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
            // A name on the bare site host gets an "m." prefix, and one on its "new." subdomain
            // has "new." replaced by "m.".
            if (articleName.toLowerCase().startsWith("fishki.net")) {
                trackEventStartFromSource(TrackStartEvent.FROM_URL);
                articleName = "m." + articleName;
            }
            if (articleName.toLowerCase().startsWith("new.fishki.net")) {
                trackEventStartFromSource(TrackStartEvent.FROM_EMAIL);
                articleName = "m." + articleName.substring("new.".length());
            }
            // Reopen the article by name as a separate task
            Intent intent = new Intent(this, ArticleActivity.class);
            intent.putExtra("articleName", articleName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("articleName")) {
                    articleName = extras.getString("articleName");
                }
                if (extras.containsKey("hideArticleHeader")) {
                    mHideArticleHeader = extras.getBoolean("hideArticleHeader");
                }
                if (extras.containsKey("onlyComments")) {
                    mOnlyComments = extras.getBoolean("onlyComments");
                }
                if (extras.containsKey("doNotTrack")) {
                    mDoNotTrack = extras.getBoolean("doNotTrack");
                }
                if (extras.containsKey("fromNotification")) {
                    mStartedFromNotification = extras.getBoolean("fromNotification");
                }
            }
        }

        // Without a name there is nothing to show. For a first (not restored) start from a
        // notification, a hint toast is shown until its counter reaches the configured maximum.
        if (articleName == null) {
            finish();
            return;
        } else if (mStartedFromNotification && savedInstanceState == null) {
            trackEventStartFromSource(TrackStartEvent.FROM_NOTIFICATION);
            int ntfCanBeDisabledCount = mPrefManager.getNtfCanBeDisabledCount();
            if (ntfCanBeDisabledCount < Vars.NOTIFICATIONS_CAN_BE_DISABLED_SHOWED_COUNT_MAX) {
                Toast.makeText(this, R.string.notifications_can_be_disabled, Toast.LENGTH_LONG).show();
                mPrefManager.setNtfCanBeDisabledCount(ntfCanBeDisabledCount + 1);
            }
        }

        // UI
        if (mStatusBar != null) {
            initStatusBar();
        }
        initToolbar();
        // The top shadow is kept only from Honeycomb up to, but not including, Lollipop.
        if (Versions.isLollipop() || !Versions.isHoneycomb()) {
            mTopShadow.setVisibility(View.GONE);
        }

        mBanner.setVisibility(View.GONE);
        if (!mPrefManager.getAdsRemoved()) {
            activateBanner();
        }

        // Content
        mArticle = getEngine().getArticle(articleName);
        if (mArticle != null && mArticle.title != null) {
            setTitle(mArticle.title);
        }

        // Adds a one-pixel brand-coloured divider between pages. An offscreen limit of 2 keeps all
        // three pages alive while swiping.
        mPager.setPageMargin(1);
        mPager.setPageMarginDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.brand_color1)));
        mPager.setOffscreenPageLimit(2);
        PagerAdapter adapterViewPager = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapterViewPager);
        mPager.addOnPageChangeListener(this);

        // Sizes and engine must be ready before any load starts below.
        calcSizes();
        startEngine();

        // A fresh start opens the content page, because position 0 is the back page. On restore
        // the pager keeps its own position and the pending load state is read back.
        if (savedInstanceState == null) {
            mPager.setCurrentItem(PAGE_INDEX_MAIN);
        } else {
            restoreInstanceState(savedInstanceState);
        }

        // Three cases: an unloaded article loads from cache; a loaded article with an interrupted
        // load resumes it; otherwise the engine is told about the loaded article, which is marked
        // visited and gets its images preloaded.
        if (!mArticle.isLoaded) {
            loadArticle(LoadAction.CACHE, LoadSender.NONE);
        } else if (mLoadAction != LoadAction.NONE) {
            loadArticle(mLoadAction, mLoadSender);
        } else {
            getEngine().updateLoadedArticles(mArticle);
            if (!mDoNotTrack)
                getEngine().setArticleVisited(mArticle, true);
            checkAutoLoadImages(mArticle);
        }

        if (mPrefManager.getShowNotifications())
            initNotification();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        saveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The menu may be built after a load ended or while one is running, so stored item state and
     * spinner state are reapplied.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.article, menu);
        mRefreshItem = menu.findItem(R.id.action_refresh);
        mShareItem = menu.findItem(R.id.action_share);
        mFavoritesItem = menu.findItem(R.id.action_favorites);
        mRemoveAds = menu.findItem(R.id.action_remove_ads);
        mAboutItem = menu.findItem(R.id.action_about);
        updateMenuItems();
        updateRefreshItem(mRefreshItemWithProgress);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh: {
                onRefreshActionClick();
                return true;
            }
            case R.id.action_share: {
                share();
                return true;
            }
            case R.id.action_open_in_browser: {
                openInBrowser();
                return true;
            }
            case R.id.action_favorites: {
                setArticleInFavorites(!getArticle().isFavorite);
                return true;
            }
            case R.id.action_remove_ads: {
                trackEventGoingRemoveAds();
                // Hands mAboutItem, not the selected item, to the base handler.
                return super.onOptionsItemSelected(mAboutItem);
            }
            case android.R.id.home: {
                finishArticle();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From comments, back returns to the content page. Everywhere else, and always in
        // comments-only mode, it closes the screen.
        if (!mOnlyComments && mPager.getCurrentItem() == PAGE_INDEX_COMMENTS) {
            mPager.setCurrentItem(PAGE_INDEX_MAIN);
        } else {
            finishArticle();
        }
    }

    @Override
    public void signInException(UserLogin login, EngineSignInException exception) {
        super.signInException(login, exception);
    }

    @Override
    public void signInReady(UserLogin login) {
        super.signInReady(login);
        // After a sign-in, an article blocked by authorization and not yet loaded is fetched again
        // from the network.
        if (mArticleNeedsAuthorization && getArticle() != null && !getArticle().isLoaded) {
            loadArticle(LoadAction.INTERNET, LoadSender.NONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page of the swipe. Between back and content, opacity moves from 1
        // down to the parallax factor, and between content and comments it rises back to 1. For
        // example, factor 0.2 at offset 0.5 on position 0 gives 0.2 + 0.8 × 0.5 = 0.6, which is
        // alpha 153.
        if (!mHideArticleHeader && !mOnlyComments) {
            float alphaFactor;
            if (position == PAGE_INDEX_BACK) {
                alphaFactor = mArticleHeaderParalaxScrollKoeff + (1 - mArticleHeaderParalaxScrollKoeff) * (1f - positionOffset);
            } else if (position == PAGE_INDEX_MAIN) {
                alphaFactor = mArticleHeaderParalaxScrollKoeff + (1 - mArticleHeaderParalaxScrollKoeff) * positionOffset;
            } else {
                alphaFactor = 1f;
            }
            setToolbarAlpha((int) (255 * alphaFactor));
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Closing is delayed and rechecked, so it happens only if the back page is still current
        // once the delay has passed.
        if (position == PAGE_INDEX_BACK) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager.getCurrentItem() == PAGE_INDEX_BACK && !isFinishing()) {
                        finishArticle();
                    }
                }
            }, PAGE_BACK_FINISH_DELAY);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        trackScreen("Article");
        // When the article is not loaded, no load is pending and the first load did not fail,
        // tasks are stopped and a recreation is posted. The error flag keeps a failed first load
        // from triggering this.
        if (!mArticle.isLoaded && mLoadAction == LoadAction.NONE && !mFirstLoadIsError) {
            stopTasks();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    recreateActivity();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Releases the ad view and detaches the page listener after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deactivateBanner();
        if (mPager != null) {
            mPager.removeOnPageChangeListener(this);
        }
    }

    /**
     * A screen opened from a notification starts the main screen before closing.
     */
    private void finishArticle() {
        if (mStartedFromNotification) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finishWithAnimation();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishWithAnimation() {
        if (RuntimeVars.USE_ANIMATION && Versions.isLollipop()) {
            if (!mHideArticleHeader && mArticleHeaderParalaxScrollKoeff <=  0.8f) {
                finishAfterTransition();
                return;
            }
        }
        finish();
    }

    @Override
    public void openInBrowser() {
        trackEventOpenInBrowser();
        Utils.openArticleInBrowser(this, getArticle());
    }

    @Override
    public void openInInnerBrowser() {
        trackEventOpenInInnerBrowser();
        Intent intent = new Intent(this, InnerBrowserActivity.class);
        intent.putExtra("resourceUrl", "http://" + Utils.encodeUrl(getArticle().name));
        startActivity(intent);
    }
}
