/*
 * Keeps a single analytics Tracker for the whole process, created on the first call of
 * getDefaultTracker and then returned to every caller; the method is synchronized so two threads
 * asking at once still share one instance.
 */
package com.calvovia.fireader;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics Tracker that every activity reports to.
 */
public class FiReaderApplication extends Application {
    private Tracker mTracker;

    /**
     * Created on first use and then shared.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
