/*
 * Background worker that loads, expands and saves one playlist, one request at a time on
 * IntentService's worker thread. Each request moves a status through the PlaylistStatus values.
 * setStatus keeps the status in a field and also writes it to a private preferences file, so the
 * static is-loading and is-saving helpers can read it without a reference to the service. Results
 * leave only as broadcasts carrying the filename, playlist id or status; the playlist itself is
 * handed over through the static currentPlaylist. A cancel request is caught in onStartCommand on
 * the main thread, flags the running loader or expander and stops the service.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings("unused")
public class Audio95203_PlaylistManager extends IntentService
{
    /**
     * Broadcast actions report results and request actions name what the service accepts; the
     * extras below use a shorter prefix.
     */
    private static final String                          ACTION_BROADCAST_PLAYLIST_LOADED         = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String                          ACTION_BROADCAST_PLAYLIST_NOT_LOADED     = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String                          ACTION_BROADCAST_PLAYLIST_EXPANDED       = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String                          ACTION_BROADCAST_PLAYLIST_SAVED          = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String                          ACTION_BROADCAST_ERROR                   = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.ERROR";
    private static final String                          ACTION_LOAD                              = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.LOAD";
    private static final String                          ACTION_SAVE                              = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.SAVE";
    private static final String                          ACTION_EXPAND                            = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.EXPAND";
    private static final String                          ACTION_CANCEL                            = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.CANCEL";

    private static final String                          EXTRA_FILENAME                           = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME";
    private static final String                          EXTRA_MAX_AGE                            = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String                          EXTRA_STATUS                             = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.STATUS";
    private static final String                          EXTRA_FILES_RES_ID                       = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILES_RES_ID";
    private static final String                          EXTRA_TITLES_RES_ID                      = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TITLES_RES_ID";
    private static final String                          EXTRA_DESCRIPTIONS_RES_ID                = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String                          EXTRA_TRACK_TYPES_RES_ID                 = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String                          EXTRA_SAVE_AFTER_EXPANDING               = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String                          EXTRA_PLAYLIST_ID                        = "com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.PLAYLIST_ID";

    private static final String                          SETTING_FILE_SAVED_PLAYLIST_MANAGER      = "com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager";
    private static final String                          SETTING_STATUS                           = "STATUS";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, used when a load request carries
     * no max age.
     */
    private static final long                            DEFAULT_MAX_AGE                          = 1000L * 60L * 60L * 24L;

    /**
     * Static, so a loaded or expanded playlist stays reachable after the service instance stops,
     * and an expand request starts from whatever is stored here.
     */
    private static Playlist                              currentPlaylist;

    /**
     * Volatile because these are written on the worker thread during a request and read on the
     * main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader             loader;
    private volatile Playlist.PlaylistExpander           expander;
    private volatile boolean cancelRequested;
    /**
     * Starts as UNKNOWN in each new instance, while the persisted copy keeps the last written
     * value.
     */
    private volatile PlaylistStatus                      status                                   = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when the status ends FRESH; otherwise it returns null with
     * the status set to STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before the load, so age is measured from when the request
                // started.
                long current = System.currentTimeMillis();

                // Start loading worker
                loader.load(this, filename);

                // After a cancelled load the status stays as the caller set it, and null is
                // returned; a failed load reports ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // A max age of zero or less turns off the age check, and any saved playlist
                    // counts as fresh.
                    if(maxAge > 0)
                    {
                        long timeElapsed = current - loader.timestamp;
                        // A negative age, meaning a timestamp in the future, is also stale.
                        // Example: with the one-day default, a file saved 25 hours ago gives
                        // 90,000,000 ms, over 86,400,000, so the status is STALE and no playlist
                        // is returned.
                        if(timeElapsed < 0 || timeElapsed > maxAge)
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(loader.hasFailed())
                {
                    // A failed load that threw no exception is also reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus in any service instance, defaulting to UNKNOWN
     * when none was stored; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(SETTING_FILE_SAVED_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(settings != null)
        {
            if(settings.contains(SETTING_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new loader holding the playlist. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns. A null playlist, a null or empty filename, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Keeping the saving loader in the field lets onDestroy see the SAVING status and
            // leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                // Start saving worker
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // Only the filename is broadcast; in both callers the saved playlist is also
                    // the one held in currentPlaylist.
                    sendBroadcast(intent);

                    return;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public Audio95203_PlaylistManager()
    {
        // The name passed to IntentService becomes the worker thread's name.
        super(Audio95203_PlaylistManager.class.getSimpleName());
    }

    /**
     * commit() writes synchronously, so the status is stored before the request's next step, and
     * readStatus called elsewhere sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Save new status to settings file
        SharedPreferences settings = getSharedPreferences(SETTING_FILE_SAVED_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status, so receivers can tell cancellation
     * from failure; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel the loader if not in the middle of saving, and always cancel the expander
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            // The loader is flagged through its cancelMode field rather than by a cancel call.
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // onHandleIntent can receive a null intent, which is ignored.
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age falls back to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                // A missing or empty filename fails at once, before any loader is made.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast so receivers can fetch
                            // it with getCurrentPlaylist; the broadcast itself carries only the
                            // filename.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfter = false;
                // Expanding works on the stored playlist, so it needs a prior load or
                // setCurrentPlaylist; with none, it ends as ERROR_EXPANDING with no filename or
                // id.
                Playlist p = currentPlaylist;

                String id = null;
                String filename = null;

                Playlist expanded = null;

                if(p == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, id);
                }
                else
                {
                    id = p.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);         // null or "" means no file saving
                    // A null filename does not clear saveAfter; if the flag is set, savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Make sure we haven't been cancelled yet
                    if(cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel noticed before the expander exists returns early, leaving
                        // currentPlaylist untouched.
                        broadcastError(null, p.id);
                        return;
                    }
                    else if(p != null)
                    {
                        Resources r = getResources();
                        if(r != null)
                        {
                            // The expander is kept in the field so a cancel arriving in
                            // onStartCommand can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if(expander != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);

                                // Description, category, author and artwork carry over from the current
                                // playlist; only the tracks come from resources.
                                expander.description = p.description;
                                expander.category = p.category;
                                expander.author = p.author;
                                expander.artwork = p.artwork;

                                //do the work and get the new expanded and updated playlist.
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Don't save or broadcast any results if the worker was cancelled.
                    if(expander != null && expander.isCancelled())
                    {
                        // A cancelled expand discards its result, so currentPlaylist keeps the
                        // unexpanded playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the stored one before the broadcast,
                            // which carries only its id.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            sendBroadcast(broadcast);
                        }

                        // After the expanding work is done, optionally save the playlist
                        if(saveAfter)
                        {
                            // Saving happens after the EXPANDED broadcast; savePlaylist moves the
                            // status on to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        // Reached when resources or the expander were unavailable, or when the
                        // build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist sets SAVING again and, with no stored playlist, ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before an intent is queued, so a cancel reaches
        // the work in progress instead of waiting behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Cancel current work
            cancelRequested = true;
            if(loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if(expander != null)
            {
                expander.cancel();
            }

            // The cancel intent is still passed to super below like any other; onHandleIntent
            // takes no action for it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
