/*
 * Fragment dialog that shows a message with a Cancel button. The message travels in the fragment
 * arguments, so a recreated fragment shows the same text.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.calvovia.fireader.R;

public class WaitDialog extends DialogFragment {
	
	/**
	 * Stores the message under the dialogMessage key. onCreateDialog reads the same key, so both
	 * places must change together.
	 */
	public static WaitDialog createDialog(Context context, String message) {
		WaitDialog dialog=new WaitDialog();
		Bundle args=new Bundle();
		args.putString("dialogMessage",message);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity=getActivity();
		
		Bundle args=getArguments();
		// getArguments is null unless the dialog was made through createDialog.
		String message=args.getString("dialogMessage");
		
		// A null listener on the negative button means Cancel only dismisses the dialog.
		AlertDialog.Builder builder=new AlertDialog.Builder(activity)
				.setMessage(message)
				.setNegativeButton(R.string.cancel,null);
		
		return builder.create();
	}
}
