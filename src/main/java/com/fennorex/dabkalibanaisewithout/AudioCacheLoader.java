/*
 * Each request runs on the IntentService's worker thread. The saved file becomes an AudioCacheMap
 * again by unmarshalling its bytes into a Parcel and reading that with AudioCacheMap.CREATOR, the
 * reverse of AudioCacheSaver. The reply is a broadcast that always carries the requested filename.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache records from the named file in the app's files dir and answers with LOADED and
 * the records, or ERROR. A file that was never saved loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        // The name only labels the worker thread the IntentService creates.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
        final Intent broadcast = new Intent("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.LOADED");
        final File file = new File(getFilesDir(), filename);
        // Obtained before the try so the finally block recycles it on success and on failure
        // alike.
        final Parcel parcel = Parcel.obtain();
        try
        {
            AudioCacheMap cache = new AudioCacheMap();
            // A missing file is not an error: the reply is LOADED with an empty cache.
            if (file.exists())
            {
                byte[] data;
                try (FileInputStream in = new FileInputStream(file))
                {
                    // data holds the bytes AudioCacheSaver wrote from Parcel.marshall.
                    data = Playlist.readAll(in);
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data; without rewinding,
                // the first readInt would read past it.
                parcel.setDataPosition(0);
                // Can throw for a malformed file, such as a status name that valueOf does not
                // know; the catch below turns that into ERROR.
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | RuntimeException e)
        {
            // Switching the action keeps the filename extra but leaves the cache extra out.
            broadcast.setAction("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.ERROR");
        }
        finally
        {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the filename lets a receiver match the reply to its request.
        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
