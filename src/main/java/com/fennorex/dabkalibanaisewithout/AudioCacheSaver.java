/*
 * Each request runs on the IntentService's worker thread. The cache is written with writeToParcel
 * into a Parcel whose marshalled bytes become the whole file, the form AudioCacheLoader reads
 * back. Success or failure goes out as a broadcast that names the file.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache records it is given to the named file in the app's files dir and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
        // Without this extra the null cache fails in writeToParcel, and the catch turns that into
        // ERROR.
        final AudioCacheMap cache = intent.getParcelableExtra("com.fennorex.dabkalibanaisewithout.extra.AUDIO_CACHE");
        String result = "com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.SAVED";
        final Parcel parcel = Parcel.obtain();
        // Opening the stream creates the file or replaces its earlier content.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename)))
        {
            cache.writeToParcel(parcel, 0);
            // The file holds exactly the marshalled parcel with no header, which is what
            // AudioCacheLoader unmarshalls.
            out.write(parcel.marshall());
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, in opening, parcelling or writing, ends in ERROR.
            result = "com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.ERROR";
        }
        finally
        {
            parcel.recycle();
        }
        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back with either result so the sender can match the reply.
        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
