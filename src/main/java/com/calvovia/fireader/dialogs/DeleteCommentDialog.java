/*
 * Asks the user to confirm deleting a comment of the current article, then runs the deletion
 * through the engine while the dialog stays open. build adds a layout with progress, status text
 * and a check mark, all hidden at first. It also registers the dialog as an engine listener and
 * keeps toString() as the task key. onShow replaces the OK button's handler, so pressing OK
 * disables the button, shows progress and calls deleteComment instead of closing. The engine then
 * calls commentDeleted, which confirms and dismisses, or commentException, which shows an error
 * and re-enables OK. The listener is removed in onDestroyView.
 */
package com.calvovia.fireader.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.exceptions.EngineCommentException;
import com.calvovia.fireader.exceptions.EngineCommentMessagedException;
import com.calvovia.fireader.interfaces.ArticleContainer;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.IEngineCommentDeleteListener;

public class DeleteCommentDialog extends ConfirmDialog implements IEngineCommentDeleteListener {

    protected EngineContainer mEngineContainer;
    protected ArticleContainer mArticleContainer;

    private View mProgress;
    private TextView mText;
    private View mCheck;

    /**
     * Read from the "commentId" argument; a missing key gives 0.
     */
    private long mCommentId;

    /**
     * Passed with every delete request as the task key; it is derived from this instance's
     * toString().
     */
    private String mEngineTask;

    private void toggleEnable(boolean enabled) {

        // Only valid after onShow has filled buttonPositive.
        buttonPositive.setEnabled(enabled);

    }

    @Override
    protected AlertDialog.Builder build(Bundle savedInstanceState) {

        AlertDialog.Builder builder = super.build(savedInstanceState);

        FragmentActivity activity = getActivity();

        try {
            mEngineContainer = (EngineContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EngineContainer");
        }

        try {
            mArticleContainer = (ArticleContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleContainer");
        }

        mCommentId = getArguments().getLong("commentId");

        final View customView = activity.getLayoutInflater().inflate(R.layout.dialog_delete_comment, null);

        builder.setView(customView);

        mProgress = customView.findViewById(R.id.progress);
        mText = (TextView) customView.findViewById(R.id.text);
        mCheck = customView.findViewById(R.id.check);

        mEngineTask = toString();

        // Registered during build, so engine callbacks can arrive for as long as the view lives.
        mEngineContainer.getEngine().addListener(this);

        // All three status views start hidden and only appear once a delete is under way or has
        // finished.
        mProgress.setVisibility(View.INVISIBLE);
        mText.setVisibility(View.INVISIBLE);
        mCheck.setVisibility(View.INVISIBLE);

        return builder;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        // Setting a listener on the button itself replaces AlertDialog's own handler, so OK no
        // longer closes the dialog or calls the builder's onAccept. Confirmation happens in
        // commentDeleted instead.
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OK stays disabled until the engine answers, which blocks a second delete request
                // for the same comment.
                toggleEnable(false);

                Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
                Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mText);
                Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mCheck);

                Article article = mArticleContainer.getArticle();

                // If the comment is no longer in the article's list, there is nothing to delete,
                // and the dialog just closes without calling onAccept.
                final ArticleComment comment = article.comments.getCommentById(mCommentId, true);

                if (comment != null) {

                    mEngineContainer.getEngine().deleteComment(mEngineTask, article, comment);

                } else {

                    dismiss();

                }
            }
        });

    }

    @Override
    public void commentDeleted(ArticleCommentList comments, ArticleComment comment) {

        // On success the check mark replaces the progress view, then the activity is notified and
        // the dialog closes.
        toggleEnable(true);

        Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
        Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mCheck);

        onAccept();

        dismiss();
    }

    @Override
    public void commentException(ArticleCommentList comments, EngineCommentException exception) {

        toggleEnable(true);

        Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);

        // An EngineCommentMessagedException shows its own message text; any other failure shows
        // the generic delete error. The dialog stays open so OK can be pressed again.
        if (exception instanceof EngineCommentMessagedException)
            mText.setText(exception.getMessage());
        else
            mText.setText(R.string.error_while_deleting_comment);

        Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mText);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The engine may already be gone at teardown, so the listener is only removed when
        // getEngine() still returns one.
        if (mEngineContainer.getEngine() != null)
            mEngineContainer.getEngine().removeListener(this);
    }
}
