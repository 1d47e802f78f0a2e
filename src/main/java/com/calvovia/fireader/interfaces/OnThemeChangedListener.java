/*
 * No-argument callback for a theme change; it carries no theme value.
 */
package com.calvovia.fireader.interfaces;

public interface OnThemeChangedListener {

    public void onThemeChanged();
}
