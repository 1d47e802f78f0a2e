/*
 * Drives a login form. The constructor wires the text fields and status views, prefills a saved
 * login with a password placeholder, and keeps the sign-in button enabled only while both fields
 * are non-empty. setButtonSignIn must be called to attach the button. Its click registers this
 * helper as an engine listener and starts signIn, and the result comes back through
 * signInException or signInReady. saveInstanceState and restoreInstanceState carry the in-progress
 * flag across recreation so start() can resubmit, and dispose detaches from the engine.
 */
package com.calvovia.fireader.classes;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.R;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.exceptions.EngineSignInWrongDataException;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.IEngineSignInListener;
import com.calvovia.fireader.interfaces.OnSignInListener;

public class SignInHelper implements IEngineSignInListener {

    /**
     * Bundle key for mIsSigningIn.
     */
    final private String IS_SIGNING_IN = "isSigningIn";

    // Placeholder shown in the password field instead of the stored password
    private static final String SAVED_PASSWORD = "*FiReader*Saved*Pwd*";

    protected EngineContainer mContainer;

    private OnSignInListener mListener;

    private EditText mEditLogin;
    private EditText mEditPassword;
    private View mProgress;
    private TextView mText;
    private View mCheck;
    private Button mButtonSignIn;

    private PrefManager mPrefManager;

    /**
     * Task tag passed to signIn: this helper's Object.toString(), i.e. class name plus identity
     * hash.
     */
    private String mEngineTask;
    /**
     * Set true when a request is sent and false in either callback. It is saved in the state
     * bundle so start() can resubmit.
     */
    private boolean mIsSigningIn = false;

    public SignInHelper(OnSignInListener listener, EngineContainer container, PrefManager pref, EditText loginEdit, EditText passwordEdit, View progressView, TextView textView, View checkView) {

        mListener = listener;
        mContainer = container;
        mPrefManager = pref;
        mEditLogin = loginEdit;
        mEditPassword = passwordEdit;
        mProgress = progressView;
        mText = textView;
        mCheck = checkView;

        mEngineTask = toString();

        // Status views start hidden; the click handler and the callbacks fade them in and out.
        mProgress.setVisibility(View.INVISIBLE);
        mText.setVisibility(View.INVISIBLE);
        mCheck.setVisibility(View.INVISIBLE);

        UserLogin user = mPrefManager.getUserLogin(false);

        mEditLogin.setText(user.login);
        // The placeholder is filled in only for a non-empty saved login. The real password never
        // appears in the field, and the button can be enabled without retyping it.
        if (user.login != null && user.login.length() > 0)
            mEditPassword.setText(SAVED_PASSWORD);

        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // The button may not be attached yet, since setButtonSignIn is a separate call.
                if (mButtonSignIn != null)
                    mButtonSignIn.setEnabled(isFilled());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing clears only the untouched placeholder, so the user types a fresh
                // password; any other text is kept.
                if (hasFocus && mEditPassword.getText() != null && mEditPassword.getText().toString().equals(SAVED_PASSWORD))
                    mEditPassword.setText("");
            }
        });

        mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done hides the keyboard and clicks the button only when it is enabled. Returning
                // true consumes the action; other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideShowKeyboardDelayed(mEditPassword, Vars.KEYBOARD_SHOW_HIDE_DELAY, false);
                    if (mButtonSignIn != null && mButtonSignIn.isEnabled())
                        mButtonSignIn.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        mEditLogin.addTextChangedListener(textWatcher);
        mEditPassword.addTextChangedListener(textWatcher);
    }

    /**
     * Both fields must be non-empty; the placeholder counts as a password.
     */
    private boolean isFilled() {
        return mEditLogin.getText() != null && mEditLogin.getText().length() > 0 && mEditPassword.getText() != null && mEditPassword.getText().length() > 0;
    }

    /**
     * Relies on setButtonSignIn having run, since mButtonSignIn is used without a null check.
     */
    private void toggleEnable(boolean enabled) {

        mEditLogin.setEnabled(enabled);
        mEditPassword.setEnabled(enabled);
        mButtonSignIn.setEnabled(enabled);
    }

    public void dispose() {

        // Removes this helper from the engine so later sign-in callbacks no longer reach it;
        // nothing happens when there is no engine.
        if (mContainer.getEngine() != null)
            mContainer.getEngine().removeListener(this);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {

        mIsSigningIn = savedInstanceState.getBoolean(IS_SIGNING_IN);
    }

    public void saveInstanceState(Bundle outState) {

        outState.putBoolean(IS_SIGNING_IN, mIsSigningIn);
    }

    public void setButtonSignIn(Button buttonSignIn) {

        mButtonSignIn = buttonSignIn;
        // Inside the anonymous listener, this refers to the listener, so the helper is captured
        // here for addListener.
        SignInHelper helper = this;
        mButtonSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isFilled()) {

                    // Fields and button stay disabled until a callback re-enables them, which
                    // blocks a second submit.
                    toggleEnable(false);

                    Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
                    Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mText);
                    Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mCheck);

                    UserLogin newUser = new UserLogin();

                    newUser.login = mEditLogin.getText().toString();
                    newUser.password = mEditPassword.getText().toString();

                    // The placeholder is swapped for the stored password from getUserLogin(true)
                    // before sending.
                    if (newUser.password.equals(SAVED_PASSWORD))
                        newUser.password = mPrefManager.getUserLogin(true).password;

                    // The listener is added before signIn so an immediate result is not missed. It
                    // stays registered until dispose.
                    mContainer.getEngine().addListener(helper);
                    mIsSigningIn = true;

                    mContainer.getEngine().signIn(mEngineTask, newUser);
                }
            }
        });

        mButtonSignIn.setEnabled(isFilled());
    }

    @Override
    public void signInException(UserLogin login, EngineSignInException e) {

        mIsSigningIn = false;

        toggleEnable(true);
        Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
        // Wrong-data errors get their own message; any other sign-in failure shows the generic
        // one.
        mText.setText((e instanceof EngineSignInWrongDataException) ? R.string.sign_in_error_wrong_data : R.string.sign_in_error);
        Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mText);

        // Clearing also removes the placeholder, so the next attempt needs a typed password.
        mEditPassword.setText("");
        mEditPassword.requestFocus();
    }

    @Override
    public void signInReady(final UserLogin login) {

        mIsSigningIn = false;

        // The accepted login is stored in preferences before the status views change and before
        // onSignIn runs.
        mPrefManager.setUserLogin(login);

        toggleEnable(true);

        Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mProgress);
        Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mCheck);

        mListener.onSignIn(false);
    }

    public void start() {

        // Resubmits when the restored state recorded a pending sign-in. It needs the button
        // attached and enabled, and isFilled decides the enabled state.
        if (mIsSigningIn && mButtonSignIn != null && mButtonSignIn.isEnabled())
            mButtonSignIn.performClick();
    }
}
