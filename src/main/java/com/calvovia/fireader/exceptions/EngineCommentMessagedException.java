/*
 * Comment failure whose message is the detail string alone.
 */
package com.calvovia.fireader.exceptions;

public class EngineCommentMessagedException extends EngineCommentException {
	
	private String baseExceptionMessage;
	
	public EngineCommentMessagedException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * No prefix is added, so the text appears as given, including null.
	 */
	@Override
	public String getMessage() {
		return baseExceptionMessage;
	}
}
