/*
 * Base for movie failures; it adds no message or fields.
 */
package com.calvovia.fireader.exceptions;

public class EngineMovieException extends EngineException {
}
