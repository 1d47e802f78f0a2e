/*
 * Article load failure that keeps a detail string and builds its message on request.
 */
package com.calvovia.fireader.exceptions;

public class EngineArticleLoadException extends EngineArticleException {
	
	private String baseExceptionMessage;
	
	public EngineArticleLoadException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prefix plus detail; a null detail prints as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while loading article: "+baseExceptionMessage;
	}
}
