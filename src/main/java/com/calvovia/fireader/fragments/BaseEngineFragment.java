/*
 * Base for fragments that register with an engine supplied by their host activity and may delegate
 * image saving and text or image sharing to it. onAttach takes the activity as a required
 * EngineContainer and an optional SaveShareController. Subclasses call startEngine to add
 * themselves as listeners, and onDestroyView always calls finishEngine to remove them.
 */
package com.calvovia.fireader.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.IEngineListener;
import com.calvovia.fireader.interfaces.SaveShareController;

public abstract class BaseEngineFragment extends Fragment implements IEngineListener, EngineContainer {
	
	/**
	 * Host activity; engine, tag and stopTasks calls are forwarded to it.
	 */
	private EngineContainer mContainer;
	
	/**
	 * Stays null when the host lacks SaveShareController, since that case only logs a warning.
	 */
	private SaveShareController mSaveShareController;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
            // A host without EngineContainer fails at attach time, with a clearer message than the
            // default cast error.
            mContainer = (EngineContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EngineContainer");
        }

        try {
            mSaveShareController = (SaveShareController) activity;
        } catch (ClassCastException e) {
            Log.w("FiReader", activity.toString() + " not implement SaveShareController");
        }
	}
	
	protected void saveImage(ArticleImage articleImage, String prefix) {
		mSaveShareController.saveImage(articleImage, prefix);
	}
	
	/**
	 * Does nothing when the container has no engine yet, so subclasses can call it before one
	 * exists.
	 */
	protected void startEngine() {
		FishkiEngine engine = getEngine();
		if (engine == null) return;
		
		engine.addListener(this);
	}
	
	protected void finishEngine() {
		FishkiEngine engine = getEngine();
		if (engine == null) return;
		
		engine.removeListener(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super so that listener removal happens on every view teardown, matching any
		// earlier startEngine.
		finishEngine();
	}
	
	@Override
	public FishkiEngine getEngine() {
		// Valid only after onAttach has set mContainer.
		return mContainer.getEngine();
	}
	
	@Override
	public String getEngineTag() {
		return mContainer.getEngineTag();
	}
	
	@Override
	public void stopTasks() {
		mContainer.stopTasks();
	}

	/**
	 * Goes through the host's SaveShareController, like saveImage and shareImage.
	 */
	protected void shareText(String text, String title) {
		mSaveShareController.shareText(text, title);
	}
	
	protected void shareImage(ArticleImage articleImage, String subject) {
		mSaveShareController.shareImage(articleImage, subject);
	}
}
