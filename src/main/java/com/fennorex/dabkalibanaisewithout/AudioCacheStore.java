/*
 * Lets code read and update cache records by source URI without depending on AudioCacheMap, the
 * implementation shown.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * The records of the audio cache, keyed by source URI.
 */
public interface AudioCacheStore
{
    /**
     * AudioCacheMap calls this listener only when a record's status actually changes.
     */
    void setOnStatusChangeListener(OnStatusChangeListener listener);

    CacheItem getItem(String uri);

    void setProgress(String uri, int progress, CacheItem.Status status);

    /**
     * Unlike the three-argument form, this reports nothing to the listener in AudioCacheMap.
     */
    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setPath(String uri, String path);

    String getCacheDirectory();

    boolean contains(String uri);

    /** True when the URI has a record in the cache, downloaded or not. */
    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    void setDownloaded(String uri, boolean value);

    /**
     * AudioCacheMap answers "" for a URI without a record.
     */
    String getFilePath(String uri);

    String getFileName(String uri);

    /** The path the URI's file gets in the cache directory. */
    String createPath(String uri);
}
