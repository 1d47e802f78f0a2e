/*
 * Video preview load failure that holds a detail string for its message.
 */
package com.calvovia.fireader.exceptions;

public class EngineVideoPreviewLoadException extends EngineVideoException {
	
	private String baseExceptionMessage;
	
	public EngineVideoPreviewLoadException(String baseExceptionMessage) {
		this.baseExceptionMessage=baseExceptionMessage;
	}
	
	/**
	 * Prepends the preview loading prefix; a null detail appears as "null".
	 */
	@Override
	public String getMessage() {
		return "Exception occured while loading video preview: "+baseExceptionMessage;
	}
}
