/*
 * Is the mutable record AudioCacheMap keeps for each source and writes field by field into its
 * parcel.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * The cache record of one source: where its file goes, whether it has been downloaded, its
 * playback or download status and the saved play position.
 */
public class CacheItem
{
    public enum Status
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * One instance answers every lookup of a source that has no record.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * AudioService stores the play position in milliseconds here on pause and seeks to it when the
     * track is prepared again.
     */
    public int progress;

    /** The shared record of a source that is not in the cache. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
