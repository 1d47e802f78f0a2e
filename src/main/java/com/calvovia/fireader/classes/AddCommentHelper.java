/*
 * Drives the add-comment form: a text box, a progress view, a status text, a check mark and an OK
 * button that is attached later through setButtonOk. The OK button is enabled only while the text
 * box is non-empty. A click locks the form, shows progress, registers this helper as an engine
 * listener and submits the text as a new comment, or as a reply when a comment id was given. The
 * engine then calls back newCommentAdded or commentException, and each unlocks the form and shows
 * the check mark or an error text. setButtonOk must run before any click or callback, because
 * toggleEnable uses the button.
 */
package com.calvovia.fireader.classes;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.exceptions.EngineCommentException;
import com.calvovia.fireader.exceptions.EngineCommentMessagedException;
import com.calvovia.fireader.interfaces.ArticleContainer;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.IEngineCommentAddListener;
import com.calvovia.fireader.interfaces.OnAddCommentListener;

public class AddCommentHelper implements IEngineCommentAddListener {

	private OnAddCommentListener mListener;
	protected EngineContainer mEngineContainer;

	protected ArticleContainer mArticleContainer;
	private long mCommentId;

	/**
	 * Holds this helper's own toString() text, which is passed to the engine as the task tag of
	 * every submission.
	 */
	private String mEngineTask;

	private EditText mEditText;
	private View mProgress;
	private TextView mText;
	private View mCheck;
	private Button mButtonOk;


	public AddCommentHelper(OnAddCommentListener listener, EngineContainer engineContainer, ArticleContainer articleContainer, long commentId, EditText editText, View progress, TextView text, View check) {
		mListener = listener;
		mEngineContainer = engineContainer;
		mArticleContainer = articleContainer;
		mCommentId = commentId;

		mEditText = editText;
		mProgress = progress;
		mText = text;
		mCheck = check;


		mEngineTask = toString();

		mProgress.setVisibility(View.INVISIBLE);
		mText.setVisibility(View.INVISIBLE);
		mCheck.setVisibility(View.INVISIBLE);
		
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The button may still be unset when typing starts, so it is only updated once
				// setButtonOk has attached it.
				if (mButtonOk != null)
					mButtonOk.setEnabled(isFilled());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private boolean isFilled() {
		return (mEditText.getText() != null && mEditText.getText().length() > 0);
	}

	/**
	 * Both views are switched together, so the text cannot change while a submission is pending.
	 */
	private void toggleEnable(boolean enable) {
		mEditText.setEnabled(enable);
		mButtonOk.setEnabled(enable);
	}


	/**
	 * Detaches this helper from the engine. Only one registration is removed, although each click
	 * adds one before submitting.
	 */
	public void dispose() {
		if (mEngineContainer.getEngine() != null)
			mEngineContainer.getEngine().removeListener(this);
	}


	public void setButtonOk(Button buttonOk) {
		mButtonOk = buttonOk;

		final AddCommentHelper helper = this; 

		mButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFilled()) {                    
					toggleEnable(false);

					Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
					Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mText);
					Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mCheck);

					Article article = mArticleContainer.getArticle();
					// A positive id makes the submission a reply, and the whole answer tree is
					// searched for it. For example, id 42 resolves to whichever comment or answer
					// has id 42. Zero or a negative id submits a top-level comment with a null
					// parent.
					ArticleComment commentToReply = mCommentId > 0 ? article.comments.getCommentById(mCommentId, true) : null;

					// Registered just before submitting, so this submission's result callbacks
					// reach the helper.
					mEngineContainer.getEngine().addListener(helper);

					ArticleComment comment = new ArticleComment();
					comment.text = mEditText.getText().toString();

					mEngineContainer.getEngine().addNewComment(mEngineTask, article, commentToReply, comment);       	        	        	
				}
			}
		});

		mButtonOk.setEnabled(isFilled());
	}

	@Override
	public void newCommentAdded(ArticleCommentList commentList, ArticleComment newComment, boolean isAnswer) {
		toggleEnable(true);

		Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
		Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mCheck);

		mListener.onAddNewComment();
	}

	@Override
	public void commentException(ArticleCommentList commentList, EngineCommentException ex) {
		toggleEnable(true);

		Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
		// An exception that carries its own message shows that message as it is. Any other failure
		// shows the generic error string resource.
		if (ex instanceof EngineCommentMessagedException) {          	
			mText.setText(ex.getMessage());
		} else {
			mText.setText(R.string.error_while_adding_new_comment);
		}
		Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mText);
	}
}
