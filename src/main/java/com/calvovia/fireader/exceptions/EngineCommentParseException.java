/*
 * Comment parse failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineCommentParseException extends EngineCommentException {
	
	private String baseExceptionMessage;
	
	public EngineCommentParseException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the parsing prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while parsing comments: "+baseExceptionMessage;
	}
}
