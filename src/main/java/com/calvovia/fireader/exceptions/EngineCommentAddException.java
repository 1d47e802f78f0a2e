/*
 * Comment add failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineCommentAddException extends EngineCommentException {
	
	private String baseExceptionMessage;
	
	public EngineCommentAddException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the add prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while adding comment: "+baseExceptionMessage;
	}
}
