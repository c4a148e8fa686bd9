/*
 * Two kinds of source; isStream is true only for STREAM, so FILE answers false.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * How a source is played: STREAM for a live stream, which has no end and no length, and FILE for
 * anything with a length that can be downloaded or copied.
 */
public enum StreamType
{
    FILE,
    STREAM;

    public boolean isStream()
    {
        return this == STREAM;
    }
}
