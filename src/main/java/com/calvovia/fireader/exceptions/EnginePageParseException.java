/*
 * Page parse failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EnginePageParseException extends EnginePageException {
	
	private String baseExceptionMessage;
	
	public EnginePageParseException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the parsing prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while parsing page: "+baseExceptionMessage;
	}
}
