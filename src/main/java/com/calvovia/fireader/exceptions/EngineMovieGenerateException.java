/*
 * Movie generation failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineMovieGenerateException extends EngineMovieException {
	
	private String baseExceptionMessage;
	
	public EngineMovieGenerateException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the generating prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while generating movie: "+baseExceptionMessage;
	}
}
