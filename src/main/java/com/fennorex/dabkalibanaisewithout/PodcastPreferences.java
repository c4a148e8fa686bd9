/*
 * Reads the user's podcast playback choice from the default shared preferences.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    static final String KEY_STREAM_TYPE = "podcast_stream_type";

    /** How podcast episodes are played, STREAM unless the user chose otherwise. */
    public static StreamType getStreamType(Context context)
    {
        // The stored string must be a StreamType name; any other value makes valueOf throw
        // IllegalArgumentException.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
