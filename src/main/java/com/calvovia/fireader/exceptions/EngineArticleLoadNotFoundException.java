/*
 * Not-found case of an article load; it reports the article loading prefix.
 */
package com.calvovia.fireader.exceptions;

public class EngineArticleLoadNotFoundException extends EngineArticleLoadException {
	
	public EngineArticleLoadNotFoundException(String baseExceptionMessage) {
		super(baseExceptionMessage);
	}
}
