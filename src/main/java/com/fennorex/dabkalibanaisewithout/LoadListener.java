/*
 * Single-method callback; implementers must treat a null argument as a failed read.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * Told on the main thread when a track's tags are read; trackInfo is null when they could not be.
 */
public interface LoadListener
{
    void onLoaded(TrackInfo trackInfo);
}
