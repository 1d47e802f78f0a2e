/*
 * Page failure with a fixed message and no detail string.
 */
package com.calvovia.fireader.exceptions;

public class EnginePageEmptyException extends EnginePageException {
	
	public EnginePageEmptyException() {
	}
	
	@Override
	public String getMessage() {
		return "Page does not contain any article.";
	}
}
