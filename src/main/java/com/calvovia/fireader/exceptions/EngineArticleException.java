/*
 * Groups article errors under EngineException; it sets no message itself.
 */
package com.calvovia.fireader.exceptions;

public class EngineArticleException extends EngineException {
}
