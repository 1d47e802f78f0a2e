/*
 * Receives the outcome of a sign-in along with the UserLogin used: success, or that login with an
 * EngineSignInException.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.exceptions.EngineSignInException;

public interface IEngineSignInListener extends IEngineListener {

    public void signInReady(UserLogin login);

    public void signInException(UserLogin login, EngineSignInException ex);
}
