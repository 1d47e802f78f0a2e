/*
 * Confirmation dialog that keeps ConfirmDialog's message, buttons and callbacks, adding the rate
 * layout as its content view.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Versions;

public class RateDialog extends ConfirmDialog {

    @Override
    protected AlertDialog.Builder build(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = super.build(savedInstanceState);

        // AlertDialog.Builder.setView(int) exists only from Lollipop (API 21), so older versions
        // inflate the layout themselves and pass the view.
        if (Versions.isLollipop())
            builder.setView(R.layout.dialog_rate);
        else
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_rate, null));

        return builder;
    }

}
