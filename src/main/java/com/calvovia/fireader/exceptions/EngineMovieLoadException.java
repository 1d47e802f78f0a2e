/*
 * Movie load failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineMovieLoadException extends EngineMovieException {
	
	private String baseExceptionMessage;

	public EngineMovieLoadException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the loading prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while loading movie: "+baseExceptionMessage;
	}
}
