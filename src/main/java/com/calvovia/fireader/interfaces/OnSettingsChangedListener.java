/*
 * No-argument callback for a settings change; it carries no details of what changed.
 */
package com.calvovia.fireader.interfaces;

public interface OnSettingsChangedListener {

    public void onSettingsChanged();
}
