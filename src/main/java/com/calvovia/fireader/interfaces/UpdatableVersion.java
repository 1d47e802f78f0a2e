/*
 * Exposes an integer version number and a method that replaces it with a new one.
 */
package com.calvovia.fireader.interfaces;

public interface UpdatableVersion {
    int getVersion();

    void updateVersion(int newVersion);
}
