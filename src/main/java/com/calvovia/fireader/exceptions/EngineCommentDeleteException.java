/*
 * Comment delete failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineCommentDeleteException extends EngineCommentException {
	
	private String baseExceptionMessage;
	
	public EngineCommentDeleteException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the delete prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while deleting comment: "+baseExceptionMessage;
	}
}
