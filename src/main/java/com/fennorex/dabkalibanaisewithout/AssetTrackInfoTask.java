/*
 * Runs the tag read for one bundled track: the first descriptor given becomes the
 * MediaMetadataRetriever's data source, and readTags turns it into a TrackInfo that is handed to
 * the listener.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track through its asset file descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final LoadListener listener;

    public AssetTrackInfoTask(LoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first descriptor is read; its start offset and length restrict the
            // retriever to the track's own bytes inside the app package.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        }
        catch (RuntimeException e)
        {
            // An unreadable track gives null, which onPostExecute passes on to the listener as it
            // is.
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // The listener has to cope with a null TrackInfo.
        listener.onLoaded(trackInfo);
    }
}
