/*
 * Shows two buttons for choosing the Russian or English site version. A tap passes the matching
 * PrefManager.SiteVersion to the host activity, which onAttach requires to implement
 * OnSiteVersionChoosedListener. On devices where Versions.isLollipop() is true, the top shadow
 * view is hidden.
 */
package com.calvovia.fireader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.interfaces.OnSiteVersionChoosedListener;

public class ChooseSiteVersionFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Host activity that receives the chosen site version.
	 */
	private OnSiteVersionChoosedListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        mCallback = (OnSiteVersionChoosedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnSiteVersionChoosedListener");
	    }
	}

	private void chooseSiteVersion(PrefManager.SiteVersion siteVersion) {
		mCallback.onSiteVersionChoosed(siteVersion);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks from any view other than R.id.ru or R.id.en are ignored.
		switch (v.getId()) {
		case R.id.ru:
			chooseSiteVersion(PrefManager.SiteVersion.Russian);
			break;
		case R.id.en:
			chooseSiteVersion(PrefManager.SiteVersion.English);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_choose_site_version, container, false);

        View topShadow = rootView.findViewById(R.id.top_shadow);
		View ru = rootView.findViewById(R.id.ru);
		View en = rootView.findViewById(R.id.en);

        // topShadow must exist in the layout, or setVisibility throws here on those devices.
        if (Versions.isLollipop())
            topShadow.setVisibility(View.GONE);

		// Both buttons share this fragment's onClick, which tells them apart by id.
		ru.setOnClickListener(this);
		en.setOnClickListener(this);
		
		return rootView;
	}
}
