/*
 * Page parse failure; its message uses the inherited page parsing prefix.
 */
package com.calvovia.fireader.exceptions;

public class EnginePageParseNeedsAuthorization extends EnginePageParseException {
	
	public EnginePageParseNeedsAuthorization(String baseExceptionMessage) {
		super(baseExceptionMessage);
	}
	
}
