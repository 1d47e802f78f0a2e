/*
 * First-run flow on a two-page pager: choose the site version, then sign in or skip. After each
 * step, startApp picks the next page. Once both steps are settled, it marks the welcome as shown,
 * opens MainActivity and closes itself.
 */
package com.calvovia.fireader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.fragments.ChooseSiteVersionFragment;
import com.calvovia.fireader.fragments.SignInFragment;
import com.calvovia.fireader.interfaces.OnSignInListener;
import com.calvovia.fireader.interfaces.OnSiteVersionChoosedListener;

public class WelcomeActivity extends BaseEngineActivity implements OnSiteVersionChoosedListener, OnSignInListener {

    private static final int PAGE_INDEX_SITE_VERSION = 0;
    private static final int PAGE_INDEX_SIGN_IN = 1;

    private ViewPager mPager;
    private boolean mSignInSkipped;

    private void startApp() {
        // Checks in order: an unknown site version goes to page 0, and an empty login id goes to
        // page 1 unless sign-in was skipped. Otherwise the main app starts. Example: after picking
        // a version with no saved login, the pager moves to the sign-in page.
        if (mPrefManager.getSiteVersion() == PrefManager.SiteVersion.Unknown)
            mPager.setCurrentItem(PAGE_INDEX_SITE_VERSION);
        else if (mPrefManager.getUserLogin(false).id.isEmpty() && !mSignInSkipped)
            mPager.setCurrentItem(PAGE_INDEX_SIGN_IN);
        else {
            mPrefManager.setWelcomeShowed(true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page and closes the activity only from the first page.
        int index = mPager.getCurrentItem();
        if (index > 0)
            mPager.setCurrentItem(index - 1);
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preparePrefs();

        if (RuntimeVars.USE_DARK_THEME) {
            setTheme(R.style.Theme_Fishki_Dark_Welcome);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Welcome");
    }


    @Override
    public void onSignIn(boolean skip) {
        // Remembered so startApp doesn't send the user back to sign-in after a skip.
        mSignInSkipped = skip;

        startApp();
    }

    @Override
    public void onSiteVersionChoosed(PrefManager.SiteVersion siteVersion) {
        // The version is saved first, then the engine is rebuilt from the updated preferences and
        // startApp advances.
        mPrefManager.setSiteVersion(siteVersion);

        setEngine(Utils.getEngine(this, mPrefManager, true));

        startApp();
    }


    /**
     * Position 0 gives the site-version page; any other position gives the sign-in page.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        private final int NUM_ITEMS = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            switch (position) {
                case PAGE_INDEX_SITE_VERSION:{
                    result = new ChooseSiteVersionFragment();
                    break;
                }
                default:
                    result = new SignInFragment();
            }

            return result;
        }
    }
}
