package com.calvovia.fireader.interfaces;

/**
 * requestCode tells the listener which dialog was confirmed.
 */
public interface OnConfirmDialogListener {

    public void onConfirmDialog(int requestCode);
}
