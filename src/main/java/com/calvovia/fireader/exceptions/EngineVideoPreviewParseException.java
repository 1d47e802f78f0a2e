/*
 * Video preview parse failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineVideoPreviewParseException extends EngineVideoException {
	
	private String baseExceptionMessage;
	
	public EngineVideoPreviewParseException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the preview parsing prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while parsing video preview: "+baseExceptionMessage;
	}
}
