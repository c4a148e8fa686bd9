/*
 * As an IntentService it queues download requests and handles them one at a time on a worker
 * thread, while cancel requests are caught earlier in onStartCommand on the main thread. A
 * download is written into path + ".part", which is checked against cancelledUri after every
 * buffer read. The part file is renamed to TO_PATH only once the whole body is in, so a
 * half-written file never sits at the target path. Every outcome goes out through message, which
 * tags the broadcast with the URI and path so receivers can tell downloads apart.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A response whose MIME type is listed in
 * UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the running download of its URI.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.fennorex.dabkalibanaisewithout.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Written on the main thread by onStartCommand and read by the worker's copy loop; volatile
     * makes the write visible to the loop without locking.
     */
    private volatile String cancelledUri;

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Acted on here, on the main thread, so it reaches the download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelledUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents are still queued by super.onStartCommand and arrive here, where they are
        // dropped because onStartCommand has already acted on them.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        final String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        final File part = new File(path + ".part");
        // Cleared for each request, so an earlier cancel of the same URI does not stop this
        // download.
        cancelledUri = null;
        sendBroadcast(message("DOWNLOADING", uri, path));
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try
            {
                int code = connection.getResponseCode();
                // Error statuses become IOExceptions, so the single catch below turns them into an
                // ERROR broadcast with a message such as "HTTP 404 Not Found".
                if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
                // charset=x" is looked up as "audio/mpeg", so the list must hold lower-case
                // entries.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                {
                    throw new IOException("Unacceptable content type " + type);
                }
                // The part file sits beside the target, so the target's folder is created first.
                part.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        // Checked once per 8 KB buffer, so a cancel stops the copy within one
                        // read; the bytes already written are deleted below.
                        if (uri.equals(cancelledUri)) break;
                        out.write(buffer, 0, n);
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            // Cancellation wins over a finished copy: a cancel for this URI that arrives after the
            // last read still deletes the part file and reports CANCELLED.
            if (uri.equals(cancelledUri))
            {
                part.delete();
                sendBroadcast(message("CANCELLED", uri, path));
            }
            else if (part.renameTo(new File(path)))
            {
                // AUTOPLAY is copied from the request onto the success broadcast only, defaulting
                // to false.
                Intent done = message("DOWNLOADED", uri, path);
                done.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
                sendBroadcast(done);
            }
            else
            {
                // A failed rename is handled like a network failure, so the catch deletes the part
                // file and reports ERROR.
                throw new IOException("Unable to write " + path);
            }
        }
        catch (IOException e)
        {
            // Removes any partial data, whether the failure came from the connection, the
            // content-type check, the copy or the rename.
            part.delete();
            Intent error = message("ERROR", uri, path);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        }
    }

    private Intent message(String name, String uri, String path)
    {
        // The action is PREFIX + "FileDownloader.broadcast." + the outcome, e.g.
        // "...FileDownloader.broadcast.DOWNLOADED"; the default category lets intent filters that
        // declare it match.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.TO_PATH", path);
        return intent;
    }
}
