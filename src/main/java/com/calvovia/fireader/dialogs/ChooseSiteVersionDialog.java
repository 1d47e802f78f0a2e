/*
 * Lets the user pick the Russian or English site version by tapping one of two flag views in a
 * button-less custom dialog. Both flags send their clicks to onClick, which maps the view id to a
 * PrefManager.SiteVersion. That value goes to the hosting activity's OnSiteVersionChoosedListener,
 * and the dialog then dismisses itself. The listener is fetched from the activity in
 * onCreateDialog, so clicks rely on that having run first.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.interfaces.OnSiteVersionChoosedListener;

public class ChooseSiteVersionDialog extends DialogFragment implements View.OnClickListener {

    private OnSiteVersionChoosedListener mCallback;

    private void chooseSiteVersion(PrefManager.SiteVersion siteVersion) {

        // mCallback is set in onCreateDialog, which throws if the activity lacks the interface, so
        // it is non-null once views exist.
        mCallback.onSiteVersionChoosed(siteVersion);
    }

    @Override
    public void onClick(View view) {

        // Any other id chooses nothing, but the dialog is still dismissed below.
        switch (view.getId()) {

            case R.id.ru:

                chooseSiteVersion(PrefManager.SiteVersion.Russian);

                break;

            case R.id.en:

                chooseSiteVersion(PrefManager.SiteVersion.English);

                break;

        }

        dismiss();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        try {
            // A host activity without the interface fails here with a message naming it, instead
            // of later at click time.
            mCallback = (OnSiteVersionChoosedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSiteVersionChoosedListener");
        }

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_site_version_chooser, null);

        View flagRu = dialogView.findViewById(R.id.ru);
        View flagEn = dialogView.findViewById(R.id.en);

        // Both flags share this one listener; the switch on the view id tells them apart.
        flagRu.setOnClickListener(this);
        flagEn.setOnClickListener(this);

        // On versions where Versions.isHoneycomb() is false and the dark theme is off, the title
        // and both labels get the theme's inverse primary text color.
        if (!Versions.isHoneycomb() && !RuntimeVars.USE_DARK_THEME) {

            TextView title = (TextView) dialogView.findViewById(R.id.title);
            TextView textRu = (TextView) dialogView.findViewById(R.id.text_ru);
            TextView textEn = (TextView) dialogView.findViewById(R.id.text_en);

            int color = Utils.getAttrColor(getActivity(), android.R.attr.textColorPrimaryInverse);

            title.setTextColor(color);
            textRu.setTextColor(color);
            textEn.setTextColor(color);

        }

        // No buttons are added, so tapping a flag is the only path that reaches the listener.
        builder.setView(dialogView);

        return builder.create();
    }

}
