/*
 * Shows a static "back to articles" screen whose status-bar and action-bar placeholders are hidden
 * but still take up space. Its text size comes from RuntimeVars, applied by calcSizes when the
 * view is created and again when settings change through OnSettingsChangedListener.
 */
package com.calvovia.fireader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.interfaces.OnSettingsChangedListener;

public class BackToArticlesFragment extends Fragment implements OnSettingsChangedListener {
	
	private TextView mText;
	
	/**
	 * Optional view: the layout may lack R.id.statusBar, so each use is null-checked.
	 */
	private View mStatusBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_back_to_articles, container, false);

        mStatusBar = rootView.findViewById(R.id.statusBar);
        View actionBar = rootView.findViewById(R.id.actionBar);
		
		mText = (TextView)rootView.findViewById(R.id.text);
		
		// Sizing runs before hiding because INVISIBLE keeps the view's measured space, so the
		// placeholder still pushes content down by the status bar height.
		if (mStatusBar != null) {
            initStatusBar();
        }

        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.INVISIBLE);
        }
        if (actionBar != null) {
            actionBar.setVisibility(View.INVISIBLE);
        }
		
		calcSizes();
		
		return rootView;
	}

    private void initStatusBar() {
        // The cast requires the parent layout to give the status bar MarginLayoutParams; other
        // params would throw ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mStatusBar.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = Utils.getStatusBarHeight(getActivity());
        mStatusBar.setLayoutParams(params);
    }
	
	protected void calcSizes() {
		// COMPLEX_UNIT_PX means the RuntimeVars value is used as raw pixels, with no sp scaling.
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
	}

	@Override
	public void onSettingsChanged() {
		FragmentActivity activity = getActivity();
		// Settings may change after the fragment is detached or while the activity closes;
		// skipping then leaves mText untouched.
		if (activity == null || activity.isFinishing()) return;
		
		calcSizes();
	}

}
