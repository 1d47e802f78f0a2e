/*
 * Extends the load exception, so it reports the article loading prefix.
 */
package com.calvovia.fireader.exceptions;

public class EngineArticleParseNeedsAuthorization extends EngineArticleLoadException {
	
	public EngineArticleParseNeedsAuthorization(String baseExceptionMessage) {
		super(baseExceptionMessage);
	}
	
}
