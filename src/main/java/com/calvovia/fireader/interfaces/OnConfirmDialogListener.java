package com.calvovia.fireader.interfaces;

/**
 * buttonType tells the listener which dialog button was pressed.
 */
public interface OnConfirmDialogListener {

    public void onConfirmDialog(int buttonType);
}
