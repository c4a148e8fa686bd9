/*
 * Reads tags for one source off the UI thread and hands the result, or null when the source cannot
 * be opened, to the listener on the UI thread.
 */
package com.fennorex.dabkalibanaisewithout;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or file path.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final LoadListener listener;

    public UrlTrackInfoTask(LoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first source is read; a leading slash marks a local path, and anything else
            // is opened as a URL with no extra headers.
            if (sources[0].startsWith("/")) retriever.setDataSource(sources[0]);
            else retriever.setDataSource(sources[0], new HashMap<String, String>());
        }
        catch (RuntimeException e)
        {
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onLoaded(trackInfo);
    }
}
