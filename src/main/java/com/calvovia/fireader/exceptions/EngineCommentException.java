/*
 * Base for comment failures; it adds no message or fields.
 */
package com.calvovia.fireader.exceptions;

public class EngineCommentException extends EngineException {
}
