/*
 * Fetches in doInBackground on a worker thread and reports in onPostExecute on the main thread;
 * source and error are fields so that failure details recorded on the worker reach onPostExecute.
 * A parsed page goes straight to onTrackInfo, and on failure onStatus is called first, then
 * onTrackInfo, so the callback always receives an info object.
 */
package com.fennorex.dabkalibanaisewithout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (/7.html on the stream's host and port) into a
 * ShoutcastInfo. A failure is reported through onStatus with the stream's source and a code, -1
 * when the page could not be read and -3 when it could not be parsed, and then what is known, the
 * empty info, goes to onTrackInfo.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    public static final int ERROR_READING = -1;
    public static final int ERROR_PARSING = -3;

    public interface ItemCallback
    {
        void onTrackInfo(ShoutcastInfo info);

        void onStatus(String source, int code);
    }

    private final ItemCallback callback;
    private String source;
    private int error;

    public RemoteTrackInfoTask(ItemCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... sources)
    {
        // execute needs at least one source; only the first is read.
        source = sources[0];
        String page;
        try
        {
            URL url = new URL(source);
            // Keeps only the scheme, host and port of the stream URL and replaces its path, so a
            // stream on port 8000 at /live is queried at /7.html on port 8000; a URL without a
            // port gives -1, which URL takes as the scheme's default port.
            HttpURLConnection connection = (HttpURLConnection)new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // Stream servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read keep an unresponsive server from
            // holding the task open without end.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream())
            {
                page = new String(Playlist.readAll(in), "UTF-8");
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // Any I/O failure, including a malformed source URL, is reported as ERROR_READING.
            error = ERROR_READING;
            return null;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        // A null from parse is taken as an unparsable page.
        if (info == null) error = ERROR_PARSING;
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null)
        {
            callback.onStatus(source, error);
            info = ShoutcastInfo.empty();
        }
        callback.onTrackInfo(info);
    }
}
