/*
 * Receives a page result along with the page number that was requested, or the page with an
 * EnginePageException.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.Page;
import com.calvovia.fireader.exceptions.EnginePageException;

public interface IEnginePageListener extends IEngineListener {

    public void pageReady(Page page, int requestedPageNumber);

    public void pageException(Page page, EnginePageException ex);
}
