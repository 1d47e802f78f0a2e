/*
 * Checked root type that the engine exception classes extend; it has no message.
 */
package com.calvovia.fireader.exceptions;

public class EngineException extends Exception {
}
