/*
 * Opens the page given by the "resourceUrl" extra inside an in-app WebView with JavaScript on. The
 * view is built in code rather than inflated, Back first walks the WebView's history, and the view
 * is destroyed with the activity.
 */
package com.calvovia.fireader;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvovia.fireader.classes.Vars;

/**
 * Shows the page of the "resourceUrl" extra in a WebView, e.g. an article's test. Links open in
 * the same WebView; Back goes back through its history before closing the screen.
 */
public class InnerBrowserActivity extends BaseActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps every link inside this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        // The whole screen depends on this extra; the starting intent must carry the page to show.
        mWebView.loadUrl(getIntent().getStringExtra(Vars.RESOURCE_URL));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the WebView's native resources once the activity is gone; the view must not be
        // touched after this.
        mWebView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, so coming back to this screen counts as a new screen view.
        trackScreen(Vars.TRACK_SCREEN_INNER_BROWSER);
    }
}
