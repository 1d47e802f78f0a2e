package com.calvovia.fireader.interfaces;

/**
 * Adds a dismissal callback, also given the requestCode, to the confirm callback.
 */
public interface OnConfirmDismissDialogListener extends OnConfirmDialogListener {

    public void onDismissDialog(int requestCode);
}
