/*
 * Shows a sign-in form inside the ConfirmDialog frame and leaves the form's behaviour to a
 * SignInHelper. build inflates the layout, checks that the host activity is an EngineContainer,
 * adjusts text colours and creates the helper. onShow gives the helper the positive button and
 * starts it. When the helper reports back through onSignIn, the dialog accepts and closes. The
 * helper's state goes through the instance Bundle, and the helper is disposed when the view is
 * destroyed.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.SignInHelper;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.OnSignInListener;

public class SignInDialog extends ConfirmDialog implements OnSignInListener {
	
	/**
	 * Created in build and set to null in onDestroyView. The null checks in onDestroyView and
	 * onSaveInstanceState rely on that.
	 */
	private SignInHelper mHelper;
	
	@Override
	protected AlertDialog.Builder build(Bundle savedInstanceState) {
		
		// Starting from the parent's builder keeps whatever ConfirmDialog configures; this method
		// only adds the custom view and the helper.
		AlertDialog.Builder builder=super.build(savedInstanceState);
		
		final FragmentActivity activity=getActivity();
		
		EngineContainer engineContainer;
		// Rethrows a failed cast with the activity's description, so a host that is not an
		// EngineContainer fails here with a readable message.
		try {
			engineContainer=(EngineContainer) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement EngineContainer");
		}
		
		PrefManager prefManager=new PrefManager(activity);
		
		// The parent is null because AlertDialog attaches the view itself through setView.
		View dialogView=activity.getLayoutInflater().inflate(R.layout.dialog_sign_in,null);
		builder.setView(dialogView);
		
		EditText editLogin=(EditText) dialogView.findViewById(R.id.editLogin);
		EditText editPassword=(EditText) dialogView.findViewById(R.id.editPassword);
		View progress=dialogView.findViewById(R.id.progress);
		TextView text=(TextView) dialogView.findViewById(R.id.text);
		View check=dialogView.findViewById(R.id.check);
		
		// Below Honeycomb with the light theme, text and hint colours are set to the theme's
		// inverse colours. In every other case the layout's own colours stay.
		if(!Versions.isHoneycomb() && !RuntimeVars.USE_DARK_THEME) {
		    TextView info = (TextView) dialogView.findViewById(R.id.info);
		    int colorPrimary = Utils.getAttrColor(activity, android.R.attr.textColorPrimaryInverse);
		    info.setTextColor(colorPrimary);
		    editLogin.setTextColor(colorPrimary);
		    editPassword.setTextColor(colorPrimary);
		    int colorSecondary = Utils.getAttrColor(activity, android.R.attr.textColorSecondaryInverse);
		    editLogin.setHintTextColor(colorSecondary);
		    editPassword.setHintTextColor(colorSecondary);
		}
		
		// This dialog is passed as the helper's OnSignInListener. The helper must exist before
		// restoreInstanceState can be called on it.
		mHelper=new SignInHelper(this,engineContainer,prefManager,
				editLogin,editPassword,progress,text,check);
		
		// Only on recreation; a new dialog starts with whatever state the helper begins with.
		if(savedInstanceState!=null)
			mHelper.restoreInstanceState(savedInstanceState);
		
		return builder;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Guarded so that a call after mHelper was cleared does nothing.
		if(mHelper!=null)
			mHelper.dispose();
		
		mHelper=null;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		super.onShow(dialog);
		
		// mHelper is used without a null check, so this relies on build having run before the
		// dialog is shown.
		mHelper.setButtonSignIn(buttonPositive);
		mHelper.start();
	}
	
	@Override
	public void onSignIn(boolean skip) {
		// Runs for any result; skip is not checked. Accepting before dismissing lets the
		// listener run while the fragment is still attached.
		onAccept();
		dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The helper writes into outState before the parent saves. It is skipped once the view is
		// gone and mHelper is null.
		if(mHelper!=null)
			mHelper.saveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}
}
