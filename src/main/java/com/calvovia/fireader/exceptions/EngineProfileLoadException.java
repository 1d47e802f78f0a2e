/*
 * Profile load failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineProfileLoadException extends EngineProfileException {
	
	private String baseExceptionMessage;
	
	public EngineProfileLoadException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the loading prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while loading profile: "+baseExceptionMessage;
	}
}
