/*
 * Base confirmation dialog whose build method returns an AlertDialog.Builder with a message and
 * Cancel/OK buttons, so subclasses can call super.build and then customise it. OK calls onAccept
 * and Cancel calls onDismiss. Each reports the "requestCode" argument to the hosting activity, if
 * it implements the matching listener interface. onCreateDialog registers this as the show
 * listener. onShow then captures both buttons for subclasses that need to change them after the
 * dialog appears.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Button;

import com.calvovia.fireader.interfaces.OnConfirmDialogListener;
import com.calvovia.fireader.interfaces.OnConfirmDismissDialogListener;

public class ConfirmDialog extends  DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Stays null when the activity does not implement OnConfirmDialogListener, and then both
     * callbacks are skipped.
     */
    private OnConfirmDialogListener mListener;
    private int mRequestCode;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = build(savedInstanceState).create();

        dialog.setOnShowListener(this);

        return dialog;
    }

    protected AlertDialog.Builder build(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        try {
            mListener = (OnConfirmDialogListener) activity;
        } catch (ClassCastException e) {
            // Unlike the subclasses' checks, a missing interface is only logged, so a bare confirm
            // dialog still works.
            Log.w("FiReader", activity.toString() + " not implement OnConfirmDialogListener");
        }

        // Arguments must be set before the dialog is shown; a null bundle fails on the next line.
        Bundle args = getArguments();

        // A missing "requestCode" reads as 0.
        mRequestCode = args.getInt("requestCode");

        // Missing labels fall back to the platform's localized cancel and ok strings when the
        // buttons are set.
        String dialogCancel = args.containsKey("dialogCancel") ? args.getString("dialogCancel") : null;
        String dialogOk = args.containsKey("dialogOk") ? args.getString("dialogOk") : null;

        builder.setMessage(args.getString("dialogMessage"))
                .setNegativeButton(dialogCancel == null ? getResources().getString(android.R.string.cancel) : dialogCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                onDismiss();

                            }
                        })
                .setPositiveButton(dialogOk == null ? getResources().getString(android.R.string.ok) : dialogOk,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                onAccept();

                            }
                        });

        return builder;
    }

    protected void onAccept() {

        if (mListener != null)
            mListener.onConfirmDialog(mRequestCode);

    }

    protected void onDismiss() {

        // Cancel is only reported when the listener also implements
        // OnConfirmDismissDialogListener; a plain confirm listener hears only OK.
        if (mListener != null && mListener instanceof OnConfirmDismissDialogListener)
            ((OnConfirmDismissDialogListener) mListener).onDismissDialog(mRequestCode);

    }

    /**
     * Both stay null until onShow runs, so subclasses may only use them from onShow onward.
     */
    protected Button buttonPositive;
    protected Button buttonNegative;

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // The cast holds because this listener is only registered on the AlertDialog created in
        // onCreateDialog.
        AlertDialog alertDialog = (AlertDialog) dialogInterface;
        buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

    }
}
