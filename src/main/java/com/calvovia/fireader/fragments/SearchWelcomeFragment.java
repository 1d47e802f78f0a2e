/*
 * Shows the search welcome screen and sizes its text from RuntimeVars.TEXT_SIZE_SUBHEAD in pixels,
 * both when the view is created and whenever settings change.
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
import com.calvovia.fireader.interfaces.OnSettingsChangedListener;

public class SearchWelcomeFragment extends Fragment implements OnSettingsChangedListener
{
	private TextView mWelcomeText;

	/**
	 * Does nothing while the fragment is detached. It relies on onCreateView having set
	 * mWelcomeText first.
	 */
	private void calcSizes()
	{
		if (getActivity() != null)
		{
			mWelcomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_search_welcome, container, false);
		mWelcomeText = (TextView) v.findViewById(R.id.welcomeText);
		calcSizes();

		return v;
	}

	@Override
	public void onSettingsChanged()
	{
		final FragmentActivity activity = getActivity();
		// Setting changes are ignored once the activity is finishing.
		if (activity != null && !activity.isFinishing())
		{
			calcSizes();
		}
	}
}
