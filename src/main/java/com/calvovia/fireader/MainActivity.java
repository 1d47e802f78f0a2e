/*
 * Runs the app's main screen: a toolbar with a rubric spinner, a navigation drawer of content
 * sections, a search box and a container that holds one content fragment at a time. onCreate
 * either sends the user to the welcome screen or binds the views, restores the saved section and
 * search query, and then starts or resumes the content. Drawer taps, spinner changes and search
 * submissions all funnel into updateUI. updateUI records the chosen ContentFragmentType, retitles
 * the toolbar, points the engine at the matching section and rubric, swaps the fragment and
 * refreshes the drawer highlight. Confirm dialogs report back through onConfirmDialog by request
 * code, and codes it does not know are passed on to the current content fragment.
 */
package com.calvovia.fireader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.dialogs.ChooseSiteVersionDialog;
import com.calvovia.fireader.dialogs.ConfirmDialog;
import com.calvovia.fireader.dialogs.RateDialog;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.fragments.BaseArticleListFragment;
import com.calvovia.fireader.fragments.FavoritesArticleListFragment;
import com.calvovia.fireader.fragments.MainArticleListFragment;
import com.calvovia.fireader.fragments.SearchWelcomeFragment;
import com.calvovia.fireader.interfaces.IEngineSignInListener;
import com.calvovia.fireader.interfaces.OnConfirmDialogListener;
import com.calvovia.fireader.interfaces.OnConfirmDismissDialogListener;
import com.calvovia.fireader.interfaces.OnSiteVersionChoosedListener;
import com.calvovia.fireader.interfaces.OnThemeChangedListener;
import com.calvovia.fireader.widgets.ScrimInsetsScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseMainActivity implements IEngineSignInListener, OnSiteVersionChoosedListener, OnConfirmDismissDialogListener, OnThemeChangedListener {
    /**
     * Milliseconds that onNavDrawerItemClicked waits before calling updateUI. The drawer is closed
     * straight away, so the section switch starts only after the drawer has begun to close.
     */
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;

    /**
     * Tag used each time the content fragment is added or replaced. Looking it up gives the
     * current fragment: onConfirmDialog uses it to forward unknown request codes, and onCreate
     * uses it to decide whether to resume or start fresh.
     */
    static final private String CONTENT_FRAGMENT = "contentFragment";

    /**
     * Bundle keys shared by saveInstanceState and restoreInstanceState; the two must stay in step
     * or a restored value comes back null.
     */
    private final String CONTENT_FRAGMENT_TYPE = "contentFragmentType";
    private final String SEARCH_QUERY = "searchQuery";

    // ========== Drawer section ========== //

    private DrawerLayout mDrawerLayout;
    /**
     * Drawer view that reports window insets; initNavDrawer uses its callback to resize the header
     * and shift the sign-out button.
     */
    private ScrimInsetsScrollView mDrawer;
    private View mDrawerHeader;
    private ViewGroup mDrawerList;
    private ImageView mDrawerTitleAvatar;
    private TextView mDrawerTitleText;
    /**
     * Alert marker that signInException shows when the saved credentials fail to sign in; each
     * updateNavDrawerUser call hides it again.
     */
    private View mDrawerTitleAlert;
    /**
     * Sign-out control, visible only when a login is stored, the engine exists and the user id is
     * not empty.
     */
    private View mDrawerSignOut;

    /**
     * Wrapper around the search field; updateUI shows it only for the SEARCH section and sets it
     * to GONE for every other section.
     */
    private View mSearch;
    private EditText mEditSearch;

    /**
     * Data model of the drawer rows, rebuilt by updateNavDrawer in a fixed order: the common
     * sections, then a divider, then the sections of the chosen site version.
     */
    private List<NavDrawerItem> mNavDrawerListItems = new ArrayList<>();
    /**
     * Row holders kept index-aligned with mNavDrawerListItems; updateMenuItems walks both lists by
     * the same index, so they must always be rebuilt together.
     */
    private List<NavDrawerItemView> mNavDrawerListViews = new ArrayList<>();

    // ========== Toolbar section ========== //

    private Toolbar mToolbar;
    /**
     * Rubric selector. updateEngineSection maps position 1 to "best", position 2 to "recent", and
     * any other position to an empty rubric.
     */
    private Spinner mSpinnerRubric;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenuItems checks both menu fields
     * before using them.
     */
    private MenuItem mChooseSiteVersionItem;
    private MenuItem mSettingsItem;

    // ========== Variables ========== //

    private int mRubricIndex;

    /**
     * Current section. It starts as MAIN, is overwritten by restoreInstanceState after recreation,
     * and is also read by NavDrawerItemView to mark the selected row.
     */
    private ContentFragmentType mContentFragmentType = ContentFragmentType.MAIN;
    /**
     * An empty query means nothing has been searched yet; updateContentFragment then shows
     * SearchWelcomeFragment instead of a result list.
     */
    private String mSearchQuery = "";

    // ========== Override base methods ========== //

    @Override
    public void signInReady(UserLogin userLogin) {
        // The base class handles the successful sign-in first; only then is the drawer header
        // redrawn with the user's login and avatar.
        super.signInReady(userLogin);

        updateNavDrawerUser(userLogin);
    }

    @Override
    public void signInException(UserLogin userLogin, EngineSignInException exception) {
        super.signInException(userLogin, exception);

        // The alert is shown only when the failing credentials match the stored ones (login
        // compared ignoring case, password exactly), so a failed attempt with other credentials
        // does not flag the saved account.
        UserLogin savedUserLogin = mPrefManager.getUserLogin(true);
        if (savedUserLogin.login.equalsIgnoreCase(userLogin.login) &&
                savedUserLogin.password.equals(userLogin.password))
            mDrawerTitleAlert.setVisibility(View.VISIBLE);
    }

    // ========== Dialogs ========== //

    @Override
    public void onConfirmDialog(int requestCode) {
        // Dispatch on the request code that the dialog was created with in showSignOutDialog,
        // showRateDialog or showConfirmExit.
        switch (requestCode) {
            case Vars.SIGN_OUT:
                // Sign-out: the event is tracked, the stored login is erased and the engine's user
                // id is emptied. The login is then read back so that the authorization flag and
                // the header both reflect the cleared state.
                trackEventSignIn(false);

                mPrefManager.clearUserLogin();
                getEngine().setUserId("");

                // Read after clearUserLogin, so RuntimeVars.initHasAuthorization and
                // updateNavDrawerUser both see the post-sign-out value.
                UserLogin userLogin = mPrefManager.getUserLogin(false);
                RuntimeVars.initHasAuthorization(userLogin);
                updateNavDrawerUser(userLogin);

                break;
            // Choosing to rate now sets the don't-show flag first, so checkRateSuggestion will not
            // prompt again, and then opens the store page.
            case Vars.RATE_APP:
                trackEventRate(BaseActivity.TrackRateEvent.NOW);

                mPrefManager.setRateDontShow(true);
                showAppInPlay();
                break;
            // The exit dialog is shown only when the confirm-exit preference is on; see
            // onBackPressed.
            case Vars.EXIT_APP:
                finish();
                break;
            default:
                // Any other code belongs to the content fragment. It is forwarded only if that
                // fragment implements OnConfirmDialogListener; otherwise the confirmation is
                // dropped.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT);
                if (fragment != null && fragment instanceof OnConfirmDialogListener)
                    ((OnConfirmDialogListener) fragment).onConfirmDialog(requestCode);
                break;
        }
    }

    @Override
    public void onDismissDialog(int requestCode) {
        switch (requestCode) {
            case Vars.RATE_APP:
                // The rating prompt was dismissed. On the second prompt checkRateSuggestion sets
                // the don't-show flag before opening the dialog, so that dismissal is tracked as
                // DO_NOT_REMIND; a dismissal of the first prompt finds the flag unset and is
                // tracked as LATER.
                if (mPrefManager.getRateDontShow())
                    trackEventRate(BaseActivity.TrackRateEvent.DO_NOT_REMIND);
                else
                    trackEventRate(BaseActivity.TrackRateEvent.LATER);
                break;
        }
    }

    // ========== Activity lifecycle ========== //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Init preferences
        preparePrefs();

        // Set theme before super.onCreate() and setContentView()
        if (RuntimeVars.USE_DARK_THEME)
            setTheme(R.style.Theme_Fishki_Dark_Main);

        // Enable content transitions
        Utils.enableContentTransitions(this);

        // Automatic engine creation in the base class is turned off; this activity sets the engine
        // itself, through startApp or the resume branch below.
        mAutoInitEngine = false;

        // Called after preparePrefs and setTheme, because the theme must be in place before the
        // base class and setContentView inflate anything.
        super.onCreate(savedInstanceState);

        // Show welcome screen until the site version is chosen
        if (mPrefManager.getSiteVersion() != PrefManager.SiteVersion.Unknown && mPrefManager.getWelcomeShowed()) {
            // The main layout is built only when a site version other than Unknown is stored and
            // the welcome screen has already been shown; otherwise the else branch hands over to
            // WelcomeActivity.
            setContentView(R.layout.activity_main);

            // ========== Bind views ========== //

            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mSpinnerRubric = (Spinner) findViewById(R.id.spinnerRubric);

            // Manual shadow under the toolbar, hidden below on Lollipop and later.
            View topShadow = findViewById(R.id.top_shadow);

            mSearch = findViewById(R.id.search);
            mEditSearch = (EditText) findViewById(R.id.editSearch);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            mDrawer = (ScrimInsetsScrollView) findViewById(R.id.drawer);
            mDrawerHeader = findViewById(R.id.drawerHeader);
            mDrawerList = (ViewGroup) findViewById(R.id.drawerList);
            mDrawerTitleText = (TextView) findViewById(R.id.drawerTitleText);
            mDrawerTitleAlert = findViewById(R.id.drawerTitleAlert);
            mDrawerTitleAvatar = (ImageView) findViewById(R.id.drawerTitleAvatar);
            mDrawerSignOut = findViewById(R.id.drawerSignOut);

            View drawerHeaderSelectable = findViewById(R.id.drawerHeaderSelectable);

            // Hide the manual toolbar shadow on Lollipop and above
            if (Versions.isLollipop())
                topShadow.setVisibility(View.GONE);

            // Restore state
            if (savedInstanceState != null) {
                // State is restored before initNavDrawer builds the rows, so showAsSection
                // highlights the restored section instead of the MAIN default.
                restoreInstanceState(savedInstanceState);
            }

            // Initialize actionBar
            initToolbar();

            // Initialize navDrawer
            initNavDrawer();

            // Rubric spinner
            if (!Versions.isMarshmallow())
                mSpinnerRubric.setAdapter(new RubricAdapter(this));
            // The starting position is recorded first. The spinner reports its initial selection
            // through onItemSelected, and the comparison in the listener then sees no change, so
            // that first report does not trigger a reload.
            mRubricIndex = mSpinnerRubric.getSelectedItemPosition();
            mSpinnerRubric.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a real change of position reloads; a repeated report of the same
                    // position is ignored.
                    if (mRubricIndex != mSpinnerRubric.getSelectedItemPosition()) {
                        mRubricIndex = mSpinnerRubric.getSelectedItemPosition();
                        // Reload the content after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Reloads the current section with a new fragment.
                                // updateEngineSection reads the spinner position again, so the new
                                // rubric reaches the engine before the fragment is built.
                                updateUI(mContentFragmentType, true);
                            }
                        }, 250L);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is consumed; returning false for any other
                    // action leaves it to the default handling.
                    boolean result = false;

                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Null text becomes an empty query, which leads updateContentFragment to
                        // show SearchWelcomeFragment rather than results.
                        mSearchQuery = v.getText() != null ? v.getText().toString() : "";

                        getEngine().setSearchQuery(mSearchQuery);

                        // The query goes to the engine before updateUI, so the fragment that
                        // updateUI creates searches for the new text.
                        updateUI(ContentFragmentType.SEARCH, true);

                        Utils.hideShowKeyboardDelayed(mEditSearch, Vars.KEYBOARD_SHOW_HIDE_DELAY, false);

                        result = true;
                    }
                    return result;
                }
            });

            // Tapping the header opens the profile when authorized; otherwise it offers the
            // sign-in dialog.
            drawerHeaderSelectable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RuntimeVars.HAS_AUTHORIZATION)
                        showProfile(RuntimeVars.USER_PROFILE_ID);
                    else
                        showSignInDialog();
                }
            });

            mDrawerSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignOutDialog();
                }
            });

            // Reuse the existing content fragment, otherwise start with the main section
            if (getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT) != null) {
                // Resume path after recreation: the fragment manager has already restored the
                // content fragment, so only a fresh engine and the saved query are needed, and
                // updateUI runs with replace set to false to keep that fragment.
                setEngine(Utils.getEngine(this, mPrefManager));
                getEngine().setSearchQuery(mSearchQuery);

                updateUI(mContentFragmentType, false);
            } else {
                // First launch, or no restored fragment: build the engine and add the MAIN
                // section's fragment.
                startApp(ContentFragmentType.MAIN);
            }

            // The header is drawn again here because the engine now exists, and the avatar is
            // loaded only when getEngine() is not null.
            updateNavDrawerUser(mPrefManager.getUserLogin(false));

            // May show the rating dialog, depending on stored counters and dates; see
            // checkRateSuggestion.
            checkRateSuggestion();

            if (mPrefManager.getShowNotifications())
                initNotification();
        } else {
            // Starts the welcome screen and finishes this activity, so Back from the welcome
            // screen does not return to an unbuilt main screen.
            showWelcome();

            finish();
        }
    }

    // ========== Options menu ========== //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu items are looked up after inflation, so updateMenuItems can toggle them later
        // without searching the menu again.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);

        mChooseSiteVersionItem = menu.findItem(R.id.action_choose_site_version);
        mSettingsItem = menu.findItem(R.id.action_settings);

        // Hides site-version and settings actions until an engine exists.
        updateMenuItems();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mDrawerLayout is null when onCreate took the welcome branch, because no views were bound
        // then.
        if (mDrawerLayout != null) {
            // Close the nav drawer
            mDrawerLayout.closeDrawer(RuntimeVars.GRAVITY_START);
        }

        boolean result;

        switch (item.getItemId()) {
            // The chosen version comes back through onSiteVersionChoosed.
            case R.id.action_choose_site_version:
                showChooseSiteVersionDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // With the confirm-exit preference on, Back only opens a dialog; confirming it reaches the
        // EXIT_APP case, which finishes the activity.
        if (mPrefManager.getConfirmExit())
            showConfirmExit();
        else
            super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Main Screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fields are written before super saves the fragments, so the section type and query
        // sit in the same bundle that onCreate later restores.
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onThemeChanged() {
        // Reinit activity when theme have changed
        new Handler().post(new Runnable() {
            // Posted rather than run directly, so recreation happens after the current
            // theme-change callback has returned.
            @Override
            public void run() {
                recreateActivity();
            }
        });
    }

    // ========== Choose site version handler ========== //

    @Override
    public void onSiteVersionChoosed(PrefManager.SiteVersion siteVersion) {
        // Stored before updateNavDrawer, which reads the site version to choose the section list.
        mPrefManager.setSiteVersion(siteVersion);

        // Builds a new engine and opens the MAIN section, dropping whatever section was shown
        // before the switch.
        startApp(ContentFragmentType.MAIN);

        updateNavDrawer();
    }

    private void initToolbar() {
        setSupportActionBar(mToolbar);
        // The navigation icon toggles the drawer: closes it if open, opens it otherwise.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(RuntimeVars.GRAVITY_START))
                    mDrawerLayout.closeDrawer(RuntimeVars.GRAVITY_START);
                else
                    mDrawerLayout.openDrawer(RuntimeVars.GRAVITY_START);
            }
        });
    }

    /**
     * Passes a null subtitle, so any subtitle left from an earlier section is cleared.
     */
    private void setToolbarTitle(@StringRes int title) {
        setToolbarTitle(getResources().getString(title), null);
    }

    /**
     * subTitle must be a real string resource; updateTitle relies on every section type having a
     * subtitle case, since getString on 0 would throw.
     */
    private void setToolbarTitle(@StringRes int title, @StringRes int subTitle) {
        setToolbarTitle(getResources().getString(title), getResources().getString(subTitle));
    }

    /**
     * setTitle on the activity reaches the toolbar because initToolbar installed it as the support
     * action bar.
     */
    private void setToolbarTitle(CharSequence title, CharSequence subtitle) {
        setTitle(title);
        mToolbar.setSubtitle(subtitle);
    }

    private void initNavDrawer() {
        // Init drawer
        mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color
                .brand_color1_dark));
        // Shadow drawn along the drawer's start edge.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, RuntimeVars.GRAVITY_START);

        // Base header height; the top inset is added to it whenever the insets change.
        final int navDrawerHeaderHeight =
                getResources().getDimensionPixelSize(R.dimen.nav_drawer_header_height);

        // Keeps header content clear of the status bar. With a base height of 150 px and a top
        // inset of 24 px the header becomes 174 px, and the sign-out button's top margin becomes
        // 24 px.
        mDrawer.setOnInsetsCallback(new ScrimInsetsScrollView.OnInsetsCallback() {
            @Override
            public void onInsetsChanged(Rect insets) {
                // Height
                mDrawerHeader.getLayoutParams().height = navDrawerHeaderHeight + insets.top;

                // Margin
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        mDrawerSignOut.getLayoutParams();
                // The layout params object is changed in place rather than set anew.
                layoutParams.topMargin = insets.top;
            }
        });

        // Create nav drawer items
        updateNavDrawer();

        // Drawer toggle icon
        mToolbar.setNavigationIcon(R.drawable.ic_drawer);

        // On the first launch the drawer opens once so the user sees it; the stored flag stops
        // this on later launches.
        if (!mPrefManager.getNavDrawerShowed()){
            mDrawerLayout.openDrawer(RuntimeVars.GRAVITY_START);

            mPrefManager.setNavDrawerShowed(true);
        }
    }

    /**
     * Rebuild nav drawer
     */
    private void updateNavDrawer() {
        // ========== Create nav drawer items ========== //

        // Get navigation drawer title data
        UserLogin userLogin = mPrefManager.getUserLogin(false);
        // Update drawer header
        updateNavDrawerUser(userLogin);

        // Cleared before rebuilding, so calling this again, for example after a site-version
        // change, does not duplicate rows.
        mNavDrawerListItems.clear();

        // Main, Favorites and Search come first in every site version, followed by a divider; the
        // site-specific sections come after.
        NavDrawerItem mainItem = new NavDrawerItem(NavDrawerType.SECTION);
        mainItem.title = getResources().getString(R.string.section_main);
        mainItem.fragmentType = ContentFragmentType.MAIN;
        mNavDrawerListItems.add(mainItem);

        NavDrawerItem favoritesItem = new NavDrawerItem(NavDrawerType.SECTION);
        favoritesItem.title = getResources().getString(R.string.section_favorites);
        favoritesItem.fragmentType = ContentFragmentType.FAVORITES;
        mNavDrawerListItems.add(favoritesItem);

        NavDrawerItem searchItem = new NavDrawerItem(NavDrawerType.SECTION);
        searchItem.title = getResources().getString(R.string.section_search);
        searchItem.fragmentType = ContentFragmentType.SEARCH;
        mNavDrawerListItems.add(searchItem);

        // DIVIDER
        mNavDrawerListItems.add(new NavDrawerItem(NavDrawerType.DIVIDER));

        // ========== Create nav drawer site version entries ========== //

        if (mPrefManager.getSiteVersion() == PrefManager.SiteVersion.Russian) {
            // The Russian version adds 20 sections. Several of these (SSSR through PRIKOL, ESPORTS
            // and GIRLS) can carry the new badge from shouldShowSectionAsNew.
            NavDrawerItem autoItem = new NavDrawerItem(NavDrawerType.SECTION);
            autoItem.title = getResources().getString(R.string.section_auto);
            autoItem.fragmentType = ContentFragmentType.AUTO;
            mNavDrawerListItems.add(autoItem);

            NavDrawerItem demotivationItem = new NavDrawerItem(NavDrawerType.SECTION);
            demotivationItem.title = getResources().getString(R.string.section_demotivation);
            demotivationItem.fragmentType = ContentFragmentType.DEMOTIVATION;
            mNavDrawerListItems.add(demotivationItem);

            NavDrawerItem photoItem = new NavDrawerItem(NavDrawerType.SECTION);
            photoItem.title = getResources().getString(R.string.section_photo);
            photoItem.fragmentType = ContentFragmentType.PHOTO;
            mNavDrawerListItems.add(photoItem);

            NavDrawerItem cardsItem = new NavDrawerItem(NavDrawerType.SECTION);
            cardsItem.title = getResources().getString(R.string.section_cards);
            cardsItem.fragmentType = ContentFragmentType.CARDS;
            mNavDrawerListItems.add(cardsItem);

            NavDrawerItem anekdotItem = new NavDrawerItem(NavDrawerType.SECTION);
            anekdotItem.title = getResources().getString(R.string.section_anekdot);
            anekdotItem.fragmentType = ContentFragmentType.ANEKDOT;
            mNavDrawerListItems.add(anekdotItem);

            NavDrawerItem statusItem = new NavDrawerItem(NavDrawerType.SECTION);
            statusItem.title = getResources().getString(R.string.section_status);
            statusItem.fragmentType = ContentFragmentType.STATUS;
            mNavDrawerListItems.add(statusItem);

            NavDrawerItem videoItem = new NavDrawerItem(NavDrawerType.SECTION);
            videoItem.title = getResources().getString(R.string.section_video);
            videoItem.fragmentType = ContentFragmentType.VIDEO;
            mNavDrawerListItems.add(videoItem);

            NavDrawerItem gifItem = new NavDrawerItem(NavDrawerType.SECTION);
            gifItem.title = getResources().getString(R.string.section_gif);
            gifItem.fragmentType = ContentFragmentType.GIF;
            mNavDrawerListItems.add(gifItem);

            NavDrawerItem kinoItem = new NavDrawerItem(NavDrawerType.SECTION);
            kinoItem.title = getResources().getString(R.string.section_kino);
            kinoItem.fragmentType = ContentFragmentType.KINO;
            mNavDrawerListItems.add(kinoItem);

            NavDrawerItem girlsItem = new NavDrawerItem(NavDrawerType.SECTION);
            girlsItem.title = getResources().getString(R.string.section_girls);
            girlsItem.fragmentType = ContentFragmentType.GIRLS;
            mNavDrawerListItems.add(girlsItem);

            NavDrawerItem antiItem = new NavDrawerItem(NavDrawerType.SECTION);
            antiItem.title = getResources().getString(R.string.section_anti);
            antiItem.fragmentType = ContentFragmentType.ANTI;
            mNavDrawerListItems.add(antiItem);

            NavDrawerItem sssrItem = new NavDrawerItem(NavDrawerType.SECTION);
            sssrItem.title = getResources().getString(R.string.section_sssr);
            sssrItem.fragmentType = ContentFragmentType.SSSR;
            mNavDrawerListItems.add(sssrItem);

            NavDrawerItem kubikiItem = new NavDrawerItem(NavDrawerType.SECTION);
            kubikiItem.title = getResources().getString(R.string.section_kubiki);
            kubikiItem.fragmentType = ContentFragmentType.KUBIKI;
            mNavDrawerListItems.add(kubikiItem);

            NavDrawerItem jumorItem = new NavDrawerItem(NavDrawerType.SECTION);
            jumorItem.title = getResources().getString(R.string.section_jumor);
            jumorItem.fragmentType = ContentFragmentType.JUMOR;
            mNavDrawerListItems.add(jumorItem);

            NavDrawerItem faktyItem = new NavDrawerItem(NavDrawerType.SECTION);
            faktyItem.title = getResources().getString(R.string.section_fakty);
            faktyItem.fragmentType = ContentFragmentType.FAKTY;
            mNavDrawerListItems.add(faktyItem);

            NavDrawerItem zhivotnyeItem = new NavDrawerItem(NavDrawerType.SECTION);
            zhivotnyeItem.title = getResources().getString(R.string.section_zhivotnye);
            zhivotnyeItem.fragmentType = ContentFragmentType.ZHIVOTNYE;
            mNavDrawerListItems.add(zhivotnyeItem);

            NavDrawerItem prikolItem = new NavDrawerItem(NavDrawerType.SECTION);
            prikolItem.title = getResources().getString(R.string.section_prikol);
            prikolItem.fragmentType = ContentFragmentType.PRIKOL;
            mNavDrawerListItems.add(prikolItem);

            NavDrawerItem esportsItem = new NavDrawerItem(NavDrawerType.SECTION);
            esportsItem.title = getResources().getString(R.string.section_esports);
            esportsItem.fragmentType = ContentFragmentType.ESPORTS;
            mNavDrawerListItems.add(esportsItem);

            NavDrawerItem smsItem = new NavDrawerItem(NavDrawerType.SECTION);
            smsItem.title = getResources().getString(R.string.section_sms);
            smsItem.fragmentType = ContentFragmentType.SMS;
            mNavDrawerListItems.add(smsItem);

            NavDrawerItem memItem = new NavDrawerItem(NavDrawerType.SECTION);
            memItem.title = getResources().getString(R.string.section_mem);
            memItem.fragmentType = ContentFragmentType.MEM;
            mNavDrawerListItems.add(memItem);
        } else if (mPrefManager.getSiteVersion() == PrefManager.SiteVersion.English) {
            // The English version adds 7 sections. GIRLS appears here as well, so its badge and
            // tracking rules apply in both versions; with any other version only the four common
            // rows are built.
            NavDrawerItem sexyItem = new NavDrawerItem(NavDrawerType.SECTION);
            sexyItem.title = getResources().getString(R.string.section_sexy);
            sexyItem.fragmentType = ContentFragmentType.SEXY;
            mNavDrawerListItems.add(sexyItem);

            NavDrawerItem animalsItem = new NavDrawerItem(NavDrawerType.SECTION);
            animalsItem.title = getResources().getString(R.string.section_animals);
            animalsItem.fragmentType = ContentFragmentType.ANIMALS;
            mNavDrawerListItems.add(animalsItem);

            NavDrawerItem sportsItem = new NavDrawerItem(NavDrawerType.SECTION);
            sportsItem.title = getResources().getString(R.string.section_sports);
            sportsItem.fragmentType = ContentFragmentType.SPORTS;
            mNavDrawerListItems.add(sportsItem);

            NavDrawerItem coolItem = new NavDrawerItem(NavDrawerType.SECTION);
            coolItem.title = getResources().getString(R.string.section_cool);
            coolItem.fragmentType = ContentFragmentType.COOL;
            mNavDrawerListItems.add(coolItem);

            NavDrawerItem lolpicsItem = new NavDrawerItem(NavDrawerType.SECTION);
            lolpicsItem.title = getResources().getString(R.string.section_lolpics);
            lolpicsItem.fragmentType = ContentFragmentType.LOLPICS;
            mNavDrawerListItems.add(lolpicsItem);

            NavDrawerItem newsItem = new NavDrawerItem(NavDrawerType.SECTION);
            newsItem.title = getResources().getString(R.string.section_news);
            newsItem.fragmentType = ContentFragmentType.NEWS;
            mNavDrawerListItems.add(newsItem);

            NavDrawerItem girlsItem = new NavDrawerItem(NavDrawerType.SECTION);
            girlsItem.title = getResources().getString(R.string.section_girls);
            girlsItem.fragmentType = ContentFragmentType.GIRLS;
            mNavDrawerListItems.add(girlsItem);
        }

        // ========== Add items to drawer ========== //

        mDrawerList.removeAllViews();
        // Holders are rebuilt in the same order as the items, keeping the two lists index-aligned
        // for updateMenuItems.
        mNavDrawerListViews.clear();
        for (NavDrawerItem navDrawerItem : mNavDrawerListItems)
            mNavDrawerListViews.add(makeNavDrawerItemView(navDrawerItem, mDrawerList));
    }

    /**
     * Inflated without attaching, decorated, then added explicitly, so each row is appended in
     * list order and its holder is returned for later redecoration.
     */
    private NavDrawerItemView makeNavDrawerItemView(NavDrawerItem navDrawerItem, ViewGroup container) {
        View itemView = getLayoutInflater().inflate(R.layout.item_nav_drawer, container, false);

        NavDrawerItemView navDrawerItemView = new NavDrawerItemView(itemView);

        decorateNavDrawerItemView(navDrawerItemView, navDrawerItem);

        container.addView(itemView);

        return navDrawerItemView;
    }

    /**
     * Selecting the section already shown reloads nothing, but the drawer still closes.
     */
    private void onNavDrawerItemClicked(final NavDrawerItem drawerItem) {
        final ContentFragmentType newFragmentType = drawerItem.fragmentType;

        if (mContentFragmentType != newFragmentType) {

            // Delayed so the fragment swap does not compete with the drawer's closing animation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUI(newFragmentType, true);
                }
            }, NAVDRAWER_LAUNCH_DELAY);

            // Hide keyboard when leaving search
            if (newFragmentType != ContentFragmentType.SEARCH)
                Utils.hideShowKeyboardDelayed(mEditSearch, Vars.KEYBOARD_SHOW_HIDE_DELAY, false);

            // Opening a section marks it as seen, which clears its new badge the next time rows
            // are decorated; GIRLS is not marked when the do-not-track-girls preference is on.
            if (newFragmentType != ContentFragmentType.GIRLS || !mPrefManager.getDoNotTrackGirls())
                mPrefManager.setSectionShowed(newFragmentType.toString(), true);
        }

        mDrawerLayout.closeDrawer(RuntimeVars.GRAVITY_START);
    }

    /**
     * Only these eight sections can show the new badge, and each shows it until it has been opened
     * once (see onNavDrawerItemClicked); all other sections return false.
     */
    private boolean shouldShowSectionAsNew(ContentFragmentType fragmentType) {
        switch (fragmentType) {
            case GIRLS:
            case ESPORTS:
            case SSSR:
            case KUBIKI:
            case JUMOR:
            case FAKTY:
            case ZHIVOTNYE:
            case PRIKOL:
                return !mPrefManager.getSectionShowed(fragmentType.toString());
            default:
                return false;
        }
    }

    /**
     * Offers the rating dialog at most twice. On the first run only today's date is stored. At
     * least 2 whole days later the count goes 0 to 1 and the dialog shows with a Later button; at
     * least 7 days after that the count goes to 2, don't-show is set and the dialog shows with a
     * Never button.
     */
    private void checkRateSuggestion() {
        int rateShowedCount = mPrefManager.getRateShowedCount();
        Date rateLastShow = mPrefManager.getRateLastShow();
        // Nothing happens once don't-show is set or two prompts have been shown.
        if (!mPrefManager.getRateDontShow() && rateShowedCount < 2) {
            final Date currentDate = new Date();
            // A zero timestamp is treated as no start date: today is stored as the start, and
            // nothing is shown on this run.
            if (rateLastShow.getTime() == 0L) {
                mPrefManager.setRateLastShow(currentDate);
            } else {
                // Whole days by integer division, so 47 hours gives 1 day, which is not yet enough
                // for the first prompt.
                long days =
                        (currentDate.getTime() - rateLastShow.getTime()) / (24 * 60 * 60 * 1000);
                switch (rateShowedCount) {
                    case 0:
                        // Suggest at first after at least 2 days
                        if (days >= 2L) {
                            mPrefManager.setRateShowedCount(1);
                            mPrefManager.setRateLastShow(currentDate);

                            showRateDialog(false);
                        }
                        break;
                    case 1:
                        // Suggest second time after at least 7 days
                        if (days >= 7L) {
                            mPrefManager.setRateShowedCount(2);
                            mPrefManager.setRateLastShow(currentDate);
                            // Set before the dialog opens, so a dismissal of this second prompt is
                            // tracked as DO_NOT_REMIND in onDismissDialog.
                            mPrefManager.setRateDontShow(true);

                            showRateDialog(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * A null login, or a null or empty login name, falls back to the default title with no avatar
     * and no sign-out control.
     */
    private void updateNavDrawerUser(UserLogin userLogin) {
        // Set item
        if (userLogin == null ||
                userLogin.login == null ||
                userLogin.login.length() <= 0) {
            // Title
            mDrawerTitleText.setText(R.string.nav_drawer_title_default);
            // Used to show only when login
            mDrawerTitleAvatar.setVisibility(View.GONE);
            // Sign out
            mDrawerSignOut.setVisibility(View.GONE);
        } else {
            // Title
            mDrawerTitleText.setText(userLogin.login);

            // Try load user photo
            if (getEngine() != null && !userLogin.id.isEmpty()) {
                // Loaded only when an engine exists and the stored id is not empty. The URL is
                // built from RuntimeVars.USER_PROFILE_ID with an http scheme; on success the
                // avatar fades in, on failure it is hidden.
                GlideHelper.loadImage(this, "http://" + Utils.getUserAvatarName(RuntimeVars.USER_PROFILE_ID), Priority.HIGH, new GlideHelper.ImageLoaderListener() {
                    @Override
                    public void onLoadOk(Drawable drawable) {
                        mDrawerTitleAvatar.setImageDrawable(drawable);
                        Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mDrawerTitleAvatar);
                    }

                    @Override
                    public void onLoadFailed() {
                        mDrawerTitleAvatar.setVisibility(View.GONE);
                    }
                });

                // Sign out
                mDrawerSignOut.setVisibility(View.VISIBLE);
            } else {
                // Used to show only when login
                mDrawerTitleAvatar.setVisibility(View.GONE);
                // Sign out
                mDrawerSignOut.setVisibility(View.GONE);
            }
        }
        // The alert is reset on every redraw; signInException shows it again only after a matching
        // failure.
        mDrawerTitleAlert.setVisibility(View.GONE);
    }

    /**
     * Shared entry point for every section change. It records the type, then updates the title,
     * the engine section and rubric, optionally the fragment, the search box, and finally the
     * drawer rows and menu.
     */
    private void updateUI(ContentFragmentType fragmentType, boolean replace) {
        mContentFragmentType = fragmentType;

        // Runs after mContentFragmentType is set, because updateTitle switches on that field.
        updateTitle();

        // Change engine settings
        updateEngineSection();

        // When replace is false, as on the resume path, the restored fragment stays and only the
        // surrounding UI is refreshed.
        if (replace) {
            // Replace or add fragment
            updateContentFragment(mContentFragmentType);
        }

        // The container is made invisible and then animated in, so each section change fades in.
        View container = findViewById(R.id.container);
        container.setVisibility(View.INVISIBLE);
        Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, container);

        // Show or hide Search View
        if (fragmentType == ContentFragmentType.SEARCH) {
            // The search box appears, and the keyboard opens only when no query has been entered
            // yet; an existing query is left on screen without popping the keyboard.
            Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mSearch);

            if (mSearchQuery.isEmpty())
                Utils.hideShowKeyboardDelayed(mEditSearch, Vars.KEYBOARD_SHOW_HIDE_DELAY, true);
        } else {
            mSearch.setVisibility(View.GONE);
        }

        // Change menu items settings
        updateMenuItems();
    }

    /**
     * MAIN, FAVORITES and SEARCH each get their own title. Every other section keeps the main
     * title and shows its own name as subtitle. The rubric spinner is hidden for Favorites and
     * Search only.
     */
    private void updateTitle() {
        // Update site section
        switch (mContentFragmentType) {
            case MAIN:
                setToolbarTitle(R.string.title_activity_main);
                mSpinnerRubric.setVisibility(View.VISIBLE);
                break;
            case FAVORITES:
                setToolbarTitle(R.string.section_favorites);
                mSpinnerRubric.setVisibility(View.GONE);
                break;
            case SEARCH:
                setToolbarTitle(R.string.section_search);
                mSpinnerRubric.setVisibility(View.GONE);
                break;
            default:
                // Each remaining ContentFragmentType has a case below; a new type added without
                // one would reach setToolbarTitle with 0.
                int subtitle = 0;
                switch (mContentFragmentType) {
                    case DEMOTIVATION:
                        subtitle = R.string.section_demotivation;
                        break;
                    case PHOTO:
                        subtitle = R.string.section_photo;
                        break;
                    case CARDS:
                        subtitle = R.string.section_cards;
                        break;
                    case SMS:
                        subtitle = R.string.section_sms;
                        break;
                    case ANEKDOT:
                        subtitle = R.string.section_anekdot;
                        break;
                    case STATUS:
                        subtitle = R.string.section_status;
                        break;
                    case VIDEO:
                        subtitle = R.string.section_video;
                        break;
                    case GIF:
                        subtitle = R.string.section_gif;
                        break;
                    case MEM:
                        subtitle = R.string.section_mem;
                        break;
                    case ANTI:
                        subtitle = R.string.section_anti;
                        break;
                    case KINO:
                        subtitle = R.string.section_kino;
                        break;
                    case GIRLS:
                        subtitle = R.string.section_girls;
                        break;
                    case ESPORTS:
                        subtitle = R.string.section_esports;
                        break;
                    case AUTO:
                        subtitle = R.string.section_auto;
                        break;
                    case SEXY:
                        subtitle = R.string.section_sexy;
                        break;
                    case ANIMALS:
                        subtitle = R.string.section_animals;
                        break;
                    case SPORTS:
                        subtitle = R.string.section_sports;
                        break;
                    case COOL:
                        subtitle = R.string.section_cool;
                        break;
                    case LOLPICS:
                        subtitle = R.string.section_lolpics;
                        break;
                    case NEWS:
                        subtitle = R.string.section_news;
                        break;
                    case SSSR:
                        subtitle = R.string.section_sssr;
                        break;
                    case KUBIKI:
                        subtitle = R.string.section_kubiki;
                        break;
                    case JUMOR:
                        subtitle = R.string.section_jumor;
                        break;
                    case FAKTY:
                        subtitle = R.string.section_fakty;
                        break;
                    case ZHIVOTNYE:
                        subtitle = R.string.section_zhivotnye;
                        break;
                    case PRIKOL:
                        subtitle = R.string.section_prikol;
                        break;
                }

                // For example, KINO gives the main title with the kino subtitle and leaves the
                // rubric spinner visible.
                setToolbarTitle(R.string.title_activity_main, subtitle);
                mSpinnerRubric.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Maps the section to the path passed to the engine. Tagged sections use a "tag/" prefix; MAIN
     * and FAVORITES have no case and pass an empty string.
     */
    private void updateEngineSection() {
        String engineSection = "";
        switch (mContentFragmentType) {
            case DEMOTIVATION:
                engineSection = "demotivation";
                break;
            case PHOTO:
                engineSection = "photo";
                break;
            case CARDS:
                engineSection = "cards";
                break;
            case SMS:
                engineSection = "sms";
                break;
            case ANEKDOT:
                engineSection = "anekdot";
                break;
            case STATUS:
                engineSection = "status";
                break;
            case VIDEO:
                engineSection = "video";
                break;
            case GIF:
                engineSection = "gif";
                break;
            case MEM:
                engineSection = "mem";
                break;
            case ANTI:
                engineSection = "anti";
                break;
            case KINO:
                engineSection = "tag/kino";
                break;
            case GIRLS:
                engineSection = "girls";
                break;
            case ESPORTS:
                engineSection = "esports";
                break;
            case AUTO:
                engineSection = "auto";
                break;
            case SEXY:
                engineSection = "sexy";
                break;
            case ANIMALS:
                engineSection = "animals";
                break;
            case SPORTS:
                engineSection = "sports";
                break;
            case COOL:
                engineSection = "cool";
                break;
            case LOLPICS:
                engineSection = "lolpics";
                break;
            case NEWS:
                engineSection = "news";
                break;
            case SSSR:
                engineSection = "tag/sssr";
                break;
            case KUBIKI:
                engineSection = "tag/kubiki";
                break;
            case JUMOR:
                engineSection = "tag/jumor";
                break;
            case FAKTY:
                engineSection = "tag/fakty";
                break;
            case ZHIVOTNYE:
                engineSection = "tag/zhivotnye";
                break;
            case PRIKOL:
                engineSection = "tag/prikol";
                break;
            case SEARCH:
                engineSection = "search";
                break;
        }

        // Hands the section and preferences to Utils, which applies them to the current engine.
        Utils.updateEngineSection(getEngine(), mPrefManager, engineSection);

        // Select rubric
        String rubric = "";
        // The rubric follows the spinner: position 0, or any other position, gives an empty
        // rubric.
        int selectedPosition = mSpinnerRubric.getSelectedItemPosition();
        switch (selectedPosition) {
            case 1:
                rubric = "best";
                break;
            case 2:
                rubric = "recent";
                break;
        }

        // Requires an engine; updateUI is reached only after startApp or the resume path has
        // called setEngine.
        getEngine().setRubric(rubric);
    }

    /**
     * Builds the fragment for a section. Search without a query gets SearchWelcomeFragment,
     * Favorites gets FavoritesArticleListFragment, and every other case, including MAIN and a
     * search with a query, gets MainArticleListFragment with a view mode argument.
     */
    private void updateContentFragment(ContentFragmentType fragmentType) {
        Fragment newFragment;
        BaseArticleListFragment.ViewMode viewMode;

        if (fragmentType == ContentFragmentType.SEARCH && mSearchQuery.isEmpty()) {
            newFragment = new SearchWelcomeFragment();
        } else if (fragmentType == ContentFragmentType.FAVORITES) {
            newFragment = new FavoritesArticleListFragment();
        } else {
            // Six picture-based sections use IMAGE, ANEKDOT and STATUS use TEXT, and everything
            // else, MAIN and SEARCH included, uses STANDART.
            switch (fragmentType) {
                case DEMOTIVATION:
                case PHOTO:
                case CARDS:
                case SMS:
                case GIF:
                case MEM:
                    viewMode = BaseArticleListFragment.ViewMode.IMAGE;
                    break;
                case ANEKDOT:
                case STATUS:
                    viewMode = BaseArticleListFragment.ViewMode.TEXT;
                    break;
                default:
                    viewMode = BaseArticleListFragment.ViewMode.STANDART;
                    break;
            }

            newFragment = new MainArticleListFragment();

            // Set view mode
            Bundle args = new Bundle();
            // Read by the list fragment under the "viewMode" key as a serializable enum.
            args.putSerializable("viewMode", viewMode);
            newFragment.setArguments(args);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The support library may return null from getFragments, so the transaction adds into the
        // container when no fragment is present and replaces otherwise; either way the new one
        // carries CONTENT_FRAGMENT.
        boolean replace = fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!replace)
            transaction.add(R.id.container, newFragment, CONTENT_FRAGMENT);
        else
            transaction.replace(R.id.container, newFragment, CONTENT_FRAGMENT);
        // commitAllowingStateLoss lets the commit go through even if it runs after the state has
        // been saved, as a delayed runnable may; such a change is not kept in the saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Menu actions depend on an engine existing. Every drawer row is then decorated again so its
     * selection, text color and new badge match the current section.
     */
    private void updateMenuItems() {
        boolean visible = getEngine() != null;
        if (mChooseSiteVersionItem != null)
            mChooseSiteVersionItem.setVisible(visible);
        if (mSettingsItem != null)
            mSettingsItem.setVisible(visible);
        // Indexes into both drawer lists together, which assumes they have equal sizes as
        // updateNavDrawer builds them.
        for (int i = 0; mNavDrawerListItems.size() > i; ++i) {
            NavDrawerItem drawerItem = mNavDrawerListItems.get(i);
            decorateNavDrawerItemView(mNavDrawerListViews.get(i), drawerItem);
        }
    }

    /**
     * On Honeycomb and later recreate() rebuilds the activity in place. Earlier versions start a
     * new MainActivity carrying the same data and extras, then finish this one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void recreateActivity() {
        if (Versions.isHoneycomb())
            recreate();
        else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setData(getIntent().getData());
            if (getIntent().getExtras() != null)
                intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
        }
    }

    /**
     * The three-argument Utils.getEngine variant is used here with true, unlike the two-argument
     * call on the resume path; the new engine is set before updateUI reads it.
     */
    private void startApp(ContentFragmentType fragmentType) {
        setEngine(Utils.getEngine(this, mPrefManager, true));

        updateUI(fragmentType, true);
    }

    /**
     * The result arrives through OnSiteVersionChoosedListener.onSiteVersionChoosed.
     */
    private void showChooseSiteVersionDialog() {
        ChooseSiteVersionDialog dialog = new ChooseSiteVersionDialog();

        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * showNever picks the cancel label: Later for the first prompt, Never for the second. RATE_APP
     * routes confirmation to onConfirmDialog and dismissal to onDismissDialog.
     */
    private void showRateDialog(boolean showNever) {
        RateDialog dialog = new RateDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", Vars.RATE_APP);
        args.putString("dialogCancel",
                getResources().getString(!showNever ? R.string.rate_later : R.string.rate_never));
        args.putString("dialogOk",
                getResources().getString(R.string.rate_now));
        args.putString("dialogMessage",
                getResources().getString(R.string.confirm_rate_app));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Carries the SIGN_IN request code in its arguments, as the other dialogs here do with theirs.
     */
    private void showSignInDialog() {
        SignInDialog dialog = new SignInDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", Vars.SIGN_IN);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Confirming runs the SIGN_OUT case of onConfirmDialog, which clears the stored login.
     */
    private void showSignOutDialog() {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", Vars.SIGN_OUT);
        args.putString("dialogCancel",
                getResources().getString(R.string.cancel));
        args.putString("dialogOk", getResources().getString(R.string.reset));
        args.putString("dialogMessage",
                getResources().getString(R.string.confirm_sign_out));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Confirming runs the EXIT_APP case, which finishes the activity.
     */
    private void showConfirmExit() {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", Vars.EXIT_APP);
        args.putString("dialogCancel", getResources().getString(R.string.no));
        args.putString("dialogOk", getResources().getString(R.string.exit));
        args.putString("dialogMessage", getResources().getString(R.string.confirm_exit));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Picks the row's appearance from the item type; divider items carry no title or section.
     */
    private void decorateNavDrawerItemView(NavDrawerItemView navDrawerItemView, NavDrawerItem drawerItem) {
        switch (drawerItem.type) {
            case DIVIDER:
                navDrawerItemView.showAsDivider();
                break;
            case SECTION:
                navDrawerItemView.showAsSection(drawerItem);
                break;
        }
    }

    /**
     * Opens the store listing through a market: URI built from the app's package name.
     */
    private void showAppInPlay() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                RuntimeVars.PACKAGE_NAME)));
    }

    private void showWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    /**
     * Restores the pair written by saveInstanceState; onCreate calls it only when a saved bundle
     * exists.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        mContentFragmentType = (ContentFragmentType)
                savedInstanceState.getSerializable(CONTENT_FRAGMENT_TYPE);

        mSearchQuery = savedInstanceState.getString(SEARCH_QUERY);
    }

    /**
     * Both values are needed by the resume path in onCreate, which calls updateUI with the saved
     * type and passes the saved query to the engine.
     */
    private void saveInstanceState(Bundle outState) {
        outState.putSerializable(CONTENT_FRAGMENT_TYPE, mContentFragmentType);

        outState.putString(SEARCH_QUERY, mSearchQuery);
    }

    /**
     * SECTION rows are clickable entries; DIVIDER rows only separate the common sections from the
     * site-specific ones.
     */
    private enum NavDrawerType {
        SECTION,
        DIVIDER,
    }

    /**
     * Content section shown in the container; kept in the saved instance state.
     */
    private enum ContentFragmentType {
        /**
         * toString() of these constants is used as the preference key in setSectionShowed and
         * getSectionShowed, so renaming a constant resets its seen state.
         */
        MAIN,
        FAVORITES,
        SEARCH,
        GIRLS,
        ESPORTS,
        AUTO,
        DEMOTIVATION,
        PHOTO,
        CARDS,
        SMS,
        ANEKDOT,
        STATUS,
        VIDEO,
        GIF,
        MEM,
        ANTI,
        KINO,
        SSSR,
        KUBIKI,
        JUMOR,
        FAKTY,
        ZHIVOTNYE,
        PRIKOL,
        SEXY,
        ANIMALS,
        SPORTS,
        COOL,
        LOLPICS,
        NEWS
    }

    // ========== Navigation drawer ========== //

    private class NavDrawerItem {
        /**
         * title and fragmentType are set only for SECTION items; DIVIDER items leave them null.
         */
        public NavDrawerType type;
        public String title;
        public ContentFragmentType fragmentType;

        public NavDrawerItem(NavDrawerType type) {
            this.type = type;
        }
    }

    /**
     * Holds one inflated drawer row that can be shown either as a divider or as a section;
     * decorate calls may switch it between the two.
     */
    private class NavDrawerItemView {
        private View itemView;

        private View mDivider;

        private View mItem;
        private ImageView mIcon;
        private TextView mTitle;
        private View mNewIndicator;

        /**
         * Title color for unselected rows, read once from the Body2 text appearance when the
         * holder is created.
         */
        private int TEXT_COLOR_BODY2;

        public NavDrawerItemView(View itemView) {
            this.itemView = itemView;

            // Divider
            mDivider = this.itemView.findViewById(R.id.divider);

            // Normal items
            mItem = this.itemView.findViewById(R.id.item);
            mIcon = (ImageView) this.itemView.findViewById(R.id.icon);
            mTitle = (TextView) this.itemView.findViewById(R.id.title);
            mNewIndicator = this.itemView.findViewById(R.id.newIndicator);

            TEXT_COLOR_BODY2 = Utils.getStyleTextColor(
                    MainActivity.this, R.style.TextAppearance_AppCompat_Body2);
        }

        /**
         * Resets both parts of the row and its selection, so a redecorated row keeps nothing of
         * its previous look.
         */
        private void hide() {
            // Divider
            mDivider.setVisibility(View.GONE);

            // Normal items
            mItem.setVisibility(View.GONE);

            itemView.setSelected(false);
        }

        /**
         * Shows the item as a divider
         */
        public void showAsDivider() {
            hide();

            // Divider
            mDivider.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the item as a section entry
         *
         * @param item NavDrawer section
         */
        public void showAsSection(final NavDrawerItem item) {
            // The icon is kept hidden. The row is selected and colored with the brand color only
            // when its section is the current one, and the new badge follows
            // shouldShowSectionAsNew.
            hide();

            // Normal items
            mItem.setVisibility(View.VISIBLE);
            mIcon.setVisibility(View.GONE);

            mTitle.setText(item.title);
            itemView.setSelected(item.fragmentType == mContentFragmentType);
            mTitle.setTextColor(item.fragmentType == mContentFragmentType ? ContextCompat.getColor
                    (MainActivity.this,
                            R.color.brand_color1_dark) : TEXT_COLOR_BODY2);

            mNewIndicator.setVisibility(shouldShowSectionAsNew(item.fragmentType) ? View.VISIBLE :
                    View.GONE);

            // A new listener replaces the old one on each decoration, so the click always reports
            // the item this row now shows.
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrawerItemClicked(item);
                }
            });
        }
    }

    // ========== Adapters ========== //

    public class RubricAdapter extends ArrayAdapter<String> {
        /**
         * Entries come from the rubric array resource; their order must match the position mapping
         * in updateEngineSection. onCreate sets this adapter only below Marshmallow.
         */
        public RubricAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_dropdown_item, getResources()
                    .getStringArray(R.array.rubric_entries));
        }

        /**
         * Drop-down rows in the light theme use the light-theme primary text color; the closed
         * spinner view, and every row in the dark theme, use the dark-theme color.
         */
        public View formatItem(View view, boolean dropDown) {
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setTextColor(ContextCompat.getColor(getContext(),
                    dropDown && !RuntimeVars.USE_DARK_THEME ? android.R.color
                            .primary_text_light : android.R.color.primary_text_dark));
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return formatItem(super.getDropDownView(position, convertView, parent), true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return formatItem(super.getView(position, convertView, parent), false);
        }
    }
}
