/*
 * Shows a dialog for writing a new comment under the comment whose id arrives in the "commentId"
 * argument. It reuses ConfirmDialog's builder but swaps the plain message for a custom layout with
 * a message, an input field, a progress view, status text and a check mark. All of these go to
 * AddCommentHelper together with the activity, which must act as both the engine and article
 * container. Once the dialog is shown, the helper receives the positive button. When the helper
 * reports a posted comment through onAddNewComment, the confirm callback fires and the dialog
 * closes. The helper is disposed with the view.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.AddCommentHelper;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.interfaces.ArticleContainer;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.OnAddCommentListener;

public class AddCommentDialog extends ConfirmDialog implements OnAddCommentListener {

    private AddCommentHelper mHelper;

    @Override
    protected AlertDialog.Builder build(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = super.build(savedInstanceState);

        // Clears the message that super.build set from "dialogMessage", because that text is shown
        // as HTML in the layout's own message view instead.
        builder.setMessage(null);

        FragmentActivity activity = getActivity();

        // Both casts fail fast, rethrowing with the activity's name, because the helper needs the
        // activity as engine and article source.
        final EngineContainer container;
        try {
            container = (EngineContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EngineContainer");
        }

        final ArticleContainer articleContainer;
        try {
            articleContainer = (ArticleContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleContainer");
        }

        // A missing "commentId" reads as 0.
        final long parentCommentId = getArguments().getLong("commentId");
        final String dialogMessage = getArguments().getString("dialogMessage");

        final View customView = activity.getLayoutInflater().inflate(R.layout.dialog_add_comment, null);

        builder.setView(customView);

        final TextView message = (TextView) customView.findViewById(R.id.message);
        final EditText editText = (EditText) customView.findViewById(R.id.editText);
        final View progress = customView.findViewById(R.id.progress);
        final TextView text = (TextView) customView.findViewById(R.id.text);
        final View check = customView.findViewById(R.id.check);

        // A null or empty message leaves the inflated message view untouched.
        if (dialogMessage != null && !dialogMessage.isEmpty())
            message.setText(Html.fromHtml(dialogMessage));

        //для Lollipop код не нужен
        if (!Versions.isHoneycomb() && !RuntimeVars.USE_DARK_THEME) {

            // Only when Versions.isHoneycomb() is false and the dark theme is off, the theme's
            // inverse primary and secondary text colors are applied to the message, input and
            // hint.
            int color = Utils.getAttrColor(activity, android.R.attr.textColorPrimaryInverse);

            message.setTextColor(color);
            editText.setTextColor(color);
            editText.setHintTextColor(Utils.getAttrColor(activity, android.R.attr.textColorSecondaryInverse));

        }

        // Passing this as the listener is what lets the helper call onAddNewComment later.
        mHelper = new AddCommentHelper(this, container, articleContainer, parentCommentId, editText, progress, text, check);

        return builder;
    }

    @Override
    public void onAddNewComment() {

        // Reports the request code to the activity's confirm listener, if any, before closing.
        onAccept();
        dismiss();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The helper may be null if build never ran; nulling it drops its hold on the destroyed
        // views.
        if (mHelper != null)
            mHelper.dispose();

        mHelper = null;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);

        // buttonPositive is only filled in by super.onShow, so the super call must come first or
        // the helper would receive null.
        mHelper.setButtonOk(buttonPositive);
    }
}
