/*
 * Immutable holder of a track's artist, album and year strings, stored exactly as the constructor
 * gets them.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * Tags read from a track; a tag the track lacks is empty.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
