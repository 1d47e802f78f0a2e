/*
 * Sign-in failure that extends the article exception, so article handlers also catch it.
 */
package com.calvovia.fireader.exceptions;

public class EngineSignInException extends EngineArticleException {
	
	private String baseExceptionMessage;
	
	/**
	 * The detail text is kept only for getMessage.
	 */
	public EngineSignInException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	@Override
	public String getMessage() {
		return "Exception occured while signing in: "+baseExceptionMessage;
	}
}
