/*
 * A base activity that fetches the application's shared analytics Tracker in onCreate. It provides
 * helper methods, each of which sends one event or screen view. Every event has a fixed category
 * and an action string chosen from the method's arguments. mTracker is only set in onCreate, so
 * subclasses must have called super.onCreate before using any tracking method.
 */
package com.calvovia.fireader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BaseActivity extends AppCompatActivity {
    /**
     * The tracker is null until onCreate assigns it. Any tracking call made before then throws a
     * NullPointerException.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        FiReaderApplication application = (FiReaderApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    /**
     * The event value carries the direction: 1 when the article was added and 0 when it was
     * removed.
     */
    public void trackEventArticleInFavorites(boolean added) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Article in Favorites")
                .setValue(added ? 1 : 0)
                .build());
    }

    /**
     * The action distinguishes a top-level comment from an answer, and both share the "Content"
     * category.
     */
    public void trackEventCommentAdded(boolean isAnswer) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Content")
                .setAction(!isAnswer ? "Comment" : "Comment Answer")
                .build());
    }

    public void trackEventCommentDeleted() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Content")
                .setAction("Comment Delete")
                .build());
    }

    public void trackEventGoingRemoveAds() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Remove Ads")
                .build());
    }

    public void trackEventOpenInBrowser() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Open in Browser")
                .build());
    }

    public void trackEventOpenInInnerBrowser() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Open in Inner Browser")
                .build());
    }

    /**
     * NOW and LATER have their own actions. DO_NOT_REMIND and any other constant fall through to
     * "Do Not Remind". A null source throws a NullPointerException at the switch.
     */
    public void trackEventRate(TrackRateEvent source) {
        String action;
        switch (source) {
            case NOW:
                action = "Now";
                break;
            case LATER:
                action = "Later";
                break;
            default:
                action = "Do Not Remind";
                break;
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Rate")
                .setAction(action)
                .build());
    }

    /**
     * Purchase outcomes go under their own "Purchase" category, separate from the "Action" event
     * sent by trackEventGoingRemoveAds.
     */
    public void trackEventRemoveAds(boolean success) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Purchase")
                .setAction(success ? "Remove Ads Success" : "Remove Ads Fail")
                .build());
    }

    public void trackEventSaveImage() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Save Image")
                .build());
    }

    public void trackEventShareArticle() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share Article")
                .build());
    }

    public void trackEventShareImage() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share Image")
                .build());
    }

    public void trackEventShareText() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share Text")
                .build());
    }

    public void trackEventShowProfile() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Show Profile")
                .build());
    }

    public void trackEventSignIn(boolean isSignIn) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Sign")
                .setAction(isSignIn ? "Sign In" : "Sign Out")
                .build());
    }

    /**
     * Unlike trackEventRate, this method has no fallback action, and an unmapped constant throws
     * IllegalArgumentException. Each of the five current TrackStartEvent constants has its own
     * case, so the default branch is not reached.
     */
    public void trackEventStartFromSource(TrackStartEvent source) {
        String action;
        switch (source) {
            case AS_IMAGE:
                action = "Start as Image";
                break;
            case FROM_URL:
                action = "Start from Url";
                break;
            case FROM_EMAIL:
                action = "Start from Email";
                break;
            case TO_MAIN:
                action = "Start reseted to Main";
                break;
            case FROM_NOTIFICATION:
                action = "Start from Notification";
                break;
            default:
                throw new IllegalArgumentException(String.format("Illegal argument %s in " +
                        "trackEventStartFromSource", source));
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Start")
                .setAction(action)
                .build());
    }

    /**
     * The screen name is set on the shared tracker itself before the hit is built, so it stays
     * there for later hits until another call replaces it.
     */
    public void trackScreen(String pageName) {
        mTracker.setScreenName(pageName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * These are the entry paths reported by trackEventStartFromSource, each mapped to a "Start"
     * action.
     */
    protected enum TrackStartEvent {
        AS_IMAGE, FROM_URL, FROM_EMAIL, TO_MAIN, FROM_NOTIFICATION
    }

    /**
     * These are the answers to the rating prompt, as reported by trackEventRate.
     */
    protected enum TrackRateEvent {
        NOW, LATER, DO_NOT_REMIND
    }
}
