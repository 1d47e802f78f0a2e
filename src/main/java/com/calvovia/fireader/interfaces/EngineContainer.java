/*
 * Exposes a FishkiEngine, a tag string for it, and a call to stop tasks.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.FishkiEngine;

public interface EngineContainer {

    public String getEngineTag();

    public FishkiEngine getEngine();

    public void stopTasks();
}
