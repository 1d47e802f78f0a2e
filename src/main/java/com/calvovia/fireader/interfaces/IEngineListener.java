package com.calvovia.fireader.interfaces;

/**
 * Empty marker interface; each IEngine listener here extends it, directly or through another.
 */
public interface IEngineListener {

}
