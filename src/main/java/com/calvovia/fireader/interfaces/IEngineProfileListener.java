/*
 * Receives profile results keyed by author id: the profile with a from-cache flag, or an
 * EngineProfileException for that id.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.Profile;
import com.calvovia.fireader.exceptions.EngineProfileException;

public interface IEngineProfileListener extends IEngineListener {

    public void profileReady(long id, Profile profile, boolean fromCache);

    public void profileException(long id, EngineProfileException ex);
}
