/*
 * Article parse failure; getMessage is inherited, so the parse prefix applies.
 */
package com.calvovia.fireader.exceptions;

public class EngineArticleHasUnsupportedElements extends EngineArticleParseException {
	
	public EngineArticleHasUnsupportedElements(String baseExceptionMessage) {
		super(baseExceptionMessage);
	}
	
}
