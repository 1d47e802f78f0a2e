/*
 * A base for activities that use a shared engine. onCreate prepares the preferences unless a
 * subclass already has, tags this instance with its toString, and obtains the engine through
 * Utils.getEngine when mAutoInitEngine is true. setEngine stores an engine and registers this
 * activity as its listener. onDestroy stops the engine work tagged with this activity and removes
 * the listener.
 */
package com.calvovia.fireader;

import android.os.Bundle;

import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.IEngineSignInListener;

public abstract class BaseEngineActivity extends BaseActivity
        implements IEngineSignInListener, EngineContainer {

    private FishkiEngine mEngine;

    protected PrefManager mPrefManager;
    /**
     * This flag lets a subclass call preparePrefs before super.onCreate without a second
     * PrefManager being created.
     */
    private boolean mPrefsPrepared;

    private String mEngineTag;

    /**
     * A subclass can clear this flag before super.onCreate and supply the engine later through
     * setEngine.
     */
    protected boolean mAutoInitEngine = true;

    protected void finishEngine() {
        if (mEngine != null) {
            mEngine.removeListener(this);
        }
    }

    @Override
    public FishkiEngine getEngine() {
        return mEngine;
    }

    @Override
    public String getEngineTag() {
        return mEngineTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!mPrefsPrepared) {
            preparePrefs();
        }

        // The tag is what stopTasks passes to the engine's stop method.
        mEngineTag = toString();

        if (mAutoInitEngine) {
            // This path does not register a listener, because only setEngine calls startEngine.
            mEngine = Utils.getEngine(this, mPrefManager);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTasks();
        finishEngine();
    }

    protected void preparePrefs() {
        mPrefManager = new PrefManager(this);

        RuntimeVars.init(this, mPrefManager);

        mPrefsPrepared = true;
    }

    /**
     * Set Engine instance
     */
    public void setEngine(FishkiEngine engine) {
        mEngine = engine;
        startEngine();
    }

    @Override
    public void signInException(UserLogin user, EngineSignInException exception) {
        // To override
    }

    @Override
    public void signInReady(UserLogin user) {
        trackEventSignIn(true);

        // The authorization state is updated before the user id is handed to the engine, if one is
        // present.
        RuntimeVars.initHasAuthorization(user);
        if (mEngine != null) {
            mEngine.setUserId(user.id);
        }
    }

    protected void startEngine() {
        if (mEngine != null) {
            mEngine.addListener(this);
        }
    }

    @Override
    public void stopTasks() {
        if (mEngine != null) {
            mEngine.stop(mEngineTag);
        }
    }
}
