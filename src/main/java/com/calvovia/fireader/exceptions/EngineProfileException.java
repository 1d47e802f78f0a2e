/*
 * Base for profile failures; it adds no message or fields.
 */
package com.calvovia.fireader.exceptions;

public class EngineProfileException extends EngineException {
}
