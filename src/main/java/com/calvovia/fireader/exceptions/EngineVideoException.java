/*
 * Base for video failures; it adds no message or fields.
 */
package com.calvovia.fireader.exceptions;

public class EngineVideoException extends EngineException {
}
