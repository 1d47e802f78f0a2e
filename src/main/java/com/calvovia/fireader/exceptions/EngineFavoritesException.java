/*
 * Base for favorites failures; it adds no message or fields.
 */
package com.calvovia.fireader.exceptions;

public class EngineFavoritesException extends EngineException {
}
