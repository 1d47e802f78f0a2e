/*
 * Base for page failures; it adds no message or fields.
 */
package com.calvovia.fireader.exceptions;

public class EnginePageException extends EngineException {
}
