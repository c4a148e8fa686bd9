/*
 * Handles each request on the IntentService worker thread: reads the item, folder and sound type
 * from the intent, picks the public folder for that type and builds the MediaStore columns. From
 * Android 10 the audio is copied through a new media-store entry; before that it is written to a
 * file in the public folder, which is then registered. The resulting content URI is made the
 * default for the type through RingtoneManager. Exactly one broadcast goes out per request, built
 * at the start as RINGTONE_SET and swapped for ERROR with the exception message if any step
 * throws.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies its audio into the
 * public folder of that kind, as a MediaStore entry with the matching flag, and sets it as the
 * default. Answers with RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.fennorex.dabkalibanaisewithout.SetRingtoneService.";

    public SetRingtoneService()
    {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; any type other than alarm or notification uses the
        // ringtones folder, while the IS_ flags below follow the exact type.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try
        {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) throw new IOException("No external storage");
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The name is the last segment of the source's path, e.g. a source ending in
            // /songs/tune.mp3 gives tune.mp3; a bare asset name is its own path.
            String name = new File(Uri.parse(item.source).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Android 10 on, the media store writes the file into the folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the entry in the chosen public folder, e.g.
                // Environment.DIRECTORY_RINGTONES.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) throw new IOException("The media store did not take " + name);
                // The entry is inserted before its data is written; try-with-resources closes both
                // streams even when the copy fails.
                try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri))
                {
                    copy(in, out);
                }
            }
            else
            {
                // Before Android 10 the file is written straight into the public directory,
                // replacing a file of the same name, and only then registered with its absolute
                // path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(kind);
                dir.mkdirs();
                File file = new File(dir, name);
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
                {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the media table of the volume that holds the file.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("The media store did not take " + file);
            }
            // This writes a system setting; a refusal surfaces as a SecurityException, which the
            // catch below turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, so a missing item or an unparsable source also
            // ends in an ERROR broadcast instead of stopping the service.
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always a string.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both outcomes get the default category so filters that declare it match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    /** The item's audio: an asset in the playlist folder, a local file or a URL. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Assets are opened inside the playlist folder, e.g. folder "music" and source "a.mp3"
        // open the asset "music/a.mp3"; without a folder the source is used as is.
        if (item.isAsset()) return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.source : item.source);
        // Order matters: absolute paths and file: URIs are read from local storage, and anything
        // else, such as an http source, goes through URL.openStream.
        if (item.source.startsWith("/")) return new FileInputStream(item.source);
        if (item.source.startsWith("file:")) return new FileInputStream(Uri.parse(item.source).getPath());
        return new URL(item.source).openStream();
    }
}
