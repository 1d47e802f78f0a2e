/*
 * Hosts the sign-in form and passes its login and password fields, progress bar, error text and
 * sign-in button to a SignInHelper, which it starts after restoring any saved state. The result
 * reaches the host activity, which must implement OnSignInListener, through signedIn. The Skip
 * button reports cancelled as true, and the helper reports through this fragment's own onSignIn.
 * The helper lives only as long as the view: it is disposed and cleared in onDestroyView.
 */
package com.calvovia.fireader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.SignInHelper;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.interfaces.OnSignInListener;

public class SignInFragment extends BaseEngineFragment implements View.OnClickListener, OnSignInListener
{

	private SignInHelper mHelper;

	/**
	 * The host activity, set in onAttach; the cast there throws if the activity lacks the
	 * interface.
	 */
	private OnSignInListener mCallback;

	private void signedIn(boolean cancelled)
	{
		// cancelled is true when the user skipped sign-in with the Skip button.
		mCallback.onSignIn(cancelled);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mCallback = (OnSignInListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement " + OnSignInListener.class.getSimpleName());
		}
	}

	// Public
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.buttonSkip:
				signedIn(true);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

		final View topShadowView = view.findViewById(R.id.top_shadow);
		final EditText editLogin = (EditText) view.findViewById(R.id.editLogin);
		final EditText editPassword = (EditText) view.findViewById(R.id.editPassword);
		final View progressBar = view.findViewById(R.id.progress);
		final TextView textError = (TextView) view.findViewById(R.id.text);
		final View signInItem = view.findViewById(R.id.check);
		final Button buttonSkip = (Button) view.findViewById(R.id.buttonSkip);
		final Button buttonSignIn = (Button) view.findViewById(R.id.buttonSignIn);

		if (Versions.isLollipop())
			topShadowView.setVisibility(View.GONE);

		buttonSkip.setOnClickListener(this);

		final PrefManager prefManager = new PrefManager(getActivity());
		mHelper = new SignInHelper(this, this, prefManager, editLogin, editPassword, progressBar, textError, signInItem);
		// Saved state is restored before setButtonSignIn and start, so both run on the restored
		// state.
		if (savedInstanceState != null)
			mHelper.restoreInstanceState(savedInstanceState);
		mHelper.setButtonSignIn(buttonSignIn);
		mHelper.start();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// After onDestroyView there is no helper, so nothing is saved then.
		if (mHelper != null)
			mHelper.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSignIn(boolean skip)
	{
		// The helper's result is passed on unchanged as the cancelled flag.
		signedIn(skip);
	}
}
