/*
 * Shared tag reading for background track-info tasks: a subclass sets a retriever's source, then
 * hands it to readTags.
 */
package com.fennorex.dabkalibanaisewithout;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background for the track info dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /** Reads the tags of the retriever's source and releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        // Each missing tag becomes "" through orEmpty, so the fields of the result are never null.
        try
        {
            return new TrackInfo(orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        }
        finally
        {
            // Release runs even when extraction throws; its own failure is dropped so it cannot
            // replace the result or the first exception.
            try
            {
                retriever.release();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    private static String orEmpty(String tag)
    {
        return tag != null ? tag : "";
    }
}
