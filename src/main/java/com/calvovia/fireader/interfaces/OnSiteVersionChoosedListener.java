/*
 * Callback passing the PrefManager.SiteVersion value that was chosen.
 */
package com.calvovia.fireader.interfaces;

import com.calvovia.fireader.classes.PrefManager;

public interface OnSiteVersionChoosedListener {

    public void onSiteVersionChoosed(PrefManager.SiteVersion siteVersion);
}
