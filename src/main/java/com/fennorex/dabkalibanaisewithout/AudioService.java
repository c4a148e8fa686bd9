/*
 * Control comes in two ways. Bound clients get the service object through LocalBinder and call
 * setPlaylist, seekTo and the getters directly, while started intents carry the play, pause, stop,
 * previous and next actions to onStartCommand. play releases any old player, builds a new
 * MediaPlayer, picks its source in setSource and prepares it asynchronously; onPrepared,
 * onCompletion and onError then drive the next step. The state, the prepared flag and the player
 * are shared by all of these, and every state change is copied to the playlist and broadcast. No
 * start command does anything until a playlist has been set.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with the framework MediaPlayer: bundled tracks through their
 * asset file descriptor, a downloaded track from its cache file, URLs and live streams by URL. It
 * takes the actions its getters name, follows the playlist's repeat mode and order at the end of a
 * track, and tells the screens what happens through broadcasts. errorCount counts the tracks that
 * failed in a row; once every track of the playlist has failed, it stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The constant names go out as text in the STATE_CHANGED broadcast, so renaming one changes
     * what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.fennorex.dabkalibanaisewithout.";

    /**
     * Counts failures since the last successful preparation; onPrepared sets it back to 0.
     */
    public int errorCount;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * False from the moment a player is released until onPrepared, and the getters and seekTo
     * check it before touching the player.
     */
    private boolean prepared;
    /**
     * Set in setSource; true only for an http(s) source that has no downloaded copy.
     */
    private boolean streaming;
    private boolean autoPlay;
    private AudioItem currentItem;
    /**
     * Null until the binding made in onCreate connects, and again after a disconnect; every use
     * checks for null.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds only for a LocalBinder returned by AudioCacheService in this process.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    public String getPlayAction()
    {
        return PREFIX + "audio.action.START";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The cache tells which tracks have a downloaded file and where their play position was.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each binding gets a new LocalBinder around this service, through which clients call
        // setPlaylist and the getters directly.
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or one without an action does nothing; START_NOT_STICKY keeps the system
        // from restarting the service with a null intent after killing it.
        final String action = intent != null ? intent.getAction() : null;
        if (playlist == null || action == null)
        {
            return START_NOT_STICKY;
        }
        if (action.equals(getPlayAction()))
        {
            // The track index extra is optional and defaults to the current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
            // Only a pause on the same track resumes in place; any other index, or any other
            // state, starts that track afresh through play.
            if (state == PlaybackState.Paused && index == playlist.getCurrentIndex())
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                // Math.max turns an index of -1, as before any track was chosen, into the first
                // track.
                play(Math.max(index, 0));
            }
        }
        else if (action.equals(getPauseAction()) && state == PlaybackState.Playing)
        {
            player.pause();
            // The position is kept only for sources that have a cache record, and onPrepared seeks
            // back to it the next time that track is prepared.
            if (cacheService != null && cacheService.contains(currentItem.source))
            {
                cacheService.setProgress(currentItem.source, player.getCurrentPosition());
            }
            setState(PlaybackState.Paused);
        }
        else if (action.equals(getStopAction()))
        {
            stop();
        }
        else if (action.equals(getPrevAction()))
        {
            // At the first track, without repeat, the track starts again.
            playlist.moveToPrevious();
            play(playlist.getCurrentIndex());
        }
        else if (action.equals(getNextAction()) && playlist.advance(Playlist.AdvanceReason.MANUAL))
        {
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Matches the bindService in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void play(int index)
    {
        // Releasing first keeps one MediaPlayer at a time, and the index moves even when the new
        // item turns out to be missing.
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            // With no item at that index the old player is already gone and nothing new starts;
            // the state is left as it was.
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // All three listeners are set before prepareAsync, so none of the callbacks can be missed.
        player.setOnErrorListener(this);
        try
        {
            setSource(item);
        }
        catch (IOException | RuntimeException e)
        {
            // A source that cannot be set is treated as a playback error, so it counts toward
            // errorCount and the next track is tried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        // The track change is broadcast while still Preparing; Playing follows only in onPrepared.
        player.prepareAsync();
    }

    private void setSource(AudioItem item) throws IOException
    {
        // The cached file is used only when its record says downloaded; otherwise cached is "" and
        // the asset or URL branch decides.
        String cached = cacheService != null && cacheService.getItem(item.source).downloaded ? cacheService.getFilePath(item.source) : "";
        streaming = false;
        // Checking existence lets a cache file that was deleted fall back to the original source.
        if (cached.length() > 0 && new File(cached).exists())
        {
            player.setDataSource(cached);
        }
        else if (item.isAsset())
        {
            // e.g. folder audio and source a.mp3 open audio/a.mp3; an empty folder uses the source
            // as it stands.
            String name = playlist.folder.length() > 0 ? playlist.folder + "/" + item.source : item.source;
            try (AssetFileDescriptor file = getAssets().openFd(name))
            {
                // The try block closes the descriptor once setDataSource has returned.
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
        }
        else
        {
            // Local paths and other schemes reach setDataSource too, but only http(s) counts as
            // streaming.
            streaming = item.isRemote();
            player.setDataSource(item.source);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // A track that prepares ends the run of failures.
        errorCount = 0;
        // A downloaded track goes on from where it was paused.
        int position = cacheService != null ? cacheService.getItem(currentItem.source).progress : 0;
        // A track without a cache record gets the empty record's 0 and starts from the beginning.
        if (position > 0)
        {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // COMPLETED lets the playlist apply its repeat mode and order when choosing the next
        // track.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    /** The failed track is reported and the next one tried, until every track has failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // The message names the failed track and is built before play moves currentItem on.
        final String message = getString(R.string.error_playing_track, currentItem.title);
        releasePlayer();
        errorCount++;
        // e.g. with three tracks that all fail, errorCount reaches 1 and 2 with a retry each, and
        // at 3 the service stops; a single-track playlist stops at its first failure. Both paths
        // broadcast the message.
        if (errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.ERROR))
        {
            send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
            play(playlist.getCurrentIndex());
        }
        else
        {
            setState(PlaybackState.Stopped);
            send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        // prepared is cleared before the release so the getters never touch a released player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist keeps a copy of the state so its other holders can read it without the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // currentItem can still be null before the first track; it rides in the intent as a
        // Parcelable.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        send(intent);
    }

    private void send(Intent intent)
    {
        // Every broadcast of the service passes through here and so carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void seekTo(int position)
    {
        // Seeks before preparation are dropped and no POSITION_CHANGED goes out.
        if (prepared)
        {
            player.seekTo(position);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** With auto-play on, a new playlist starts playing at its current track. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // autoPlay must be set before the playlist for this to start playback; an empty or null
        // playlist never starts.
        if (autoPlay && playlist != null && playlist.size() > 0)
        {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getTrackTitle()
    {
        // Before the first track the title comes from the no_track string.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in milliseconds, -1 while no track is prepared. */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, -1 while no track is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes over the network rather than from a file. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist the getters report sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // A repeat mode set while no playlist is held is dropped.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }
}
