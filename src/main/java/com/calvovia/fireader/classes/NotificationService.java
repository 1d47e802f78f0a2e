/*
 * Checks for a new article in the background. On each start it loads the first list page through
 * the engine, picks the first article not yet visited and posts a notification for it. Its name is
 * then stored, so the same article is not announced twice. Any failure to load simply ends the run
 * without notifying.
 */
package com.calvovia.fireader.classes;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvovia.fireader.exceptions.EnginePageException;

/**
 * Started by the daily alarm of BaseMainActivity.initNotification. Loads the first page of the
 * site and notifies about its newest article that is not visited yet, once per article: the name
 * of the last notified one is kept in the default SharedPreferences.
 */
public class NotificationService extends IntentService {

    private static final String LAST_NOTIFIED_ARTICLE = "lastNotifiedArticle";

    /**
     * Built in onCreate from the same PrefManager settings the activities use, and kept for every
     * intent the service handles.
     */
    private FishkiEngine mEngine;

    public NotificationService() {
        super("NotificationService");
    }

    /**
     * Runs on the main thread, like the activities that share RuntimeVars and the engine.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PrefManager prefManager = new PrefManager(this);
        RuntimeVars.init(this, prefManager);
        mEngine = Utils.getEngine(this, prefManager);
    }

    /**
     * Runs on the worker thread: loadFirstPage blocks until the page is loaded and parsed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Page page;
        try {
            // IntentService hands intents to one worker thread in turn, so only one check runs at
            // a time.
            page = mEngine.loadFirstPage();
        } catch (EnginePageException e) {
            Log.e("FiReader", "Exception occured while checking new articles: " + e.getMessage());
            return;
        }
        if (page == null) {
            return;
        }

        Article newArticle = null;
        // The page lists articles in site order, so the first unvisited one is taken as the
        // newest.
        for (Article article : page.articles) {
            if (!article.isVisited) {
                newArticle = article;
                break;
            }
        }
        if (newArticle == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Compared ignoring case, so a name stored with different letter case still counts as
        // already notified.
        if (newArticle.name.equalsIgnoreCase(prefs.getString(LAST_NOTIFIED_ARTICLE, ""))) {
            return;
        }
        NotificationHelper.showNotification(this, newArticle);
        // Written only after the notification is posted, so a run that fails before this point
        // will try the same article again next time.
        prefs.edit().putString(LAST_NOTIFIED_ARTICLE, newArticle.name).apply();
    }
}
