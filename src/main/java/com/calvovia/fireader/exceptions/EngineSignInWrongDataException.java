/*
 * Sign-in failure variant that reports the inherited sign-in prefix.
 */
package com.calvovia.fireader.exceptions;

public class EngineSignInWrongDataException extends EngineSignInException {
	
	public EngineSignInWrongDataException(String baseExceptionMessage) {
		super(baseExceptionMessage);
	}
}
