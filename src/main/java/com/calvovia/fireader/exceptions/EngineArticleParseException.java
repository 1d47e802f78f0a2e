/*
 * Article parse failure that stores a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineArticleParseException extends EngineArticleException {
	
	private String baseExceptionMessage;
	
	/**
	 * Nothing is passed to Exception, so only getMessage supplies the text.
	 */
	public EngineArticleParseException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	@Override
	public String getMessage() {
		return "Exception occurred while parsing article: "+baseExceptionMessage;
	}
}
