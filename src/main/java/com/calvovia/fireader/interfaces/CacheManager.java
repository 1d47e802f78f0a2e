/*
 * Keyed byte-array store with clear, availability, activity and size queries; get, has and put
 * take a web flag, which FileLoader sets true for pages and false for articles and profiles.
 */
package com.calvovia.fireader.interfaces;

public interface CacheManager {

    public void clear();

    public boolean isAvailable();

    public boolean isActive();

    public long getSize();

    public long getCurrentSize();

    public byte[] get(String key, boolean web);

    public boolean has(String key, boolean web);

    public void put(String key, byte[] data, boolean web);
}
