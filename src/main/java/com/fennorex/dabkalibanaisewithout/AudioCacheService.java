/*
 * Runs the app's audio cache as an Android service and holds one in-memory store in `cache`. Each
 * `AudioCacheStore` method passes through to that store. Downloads, store saving and store loading
 * run in other services started by intent, and their result broadcasts come back to three inner
 * receivers registered in `onCreate`. Those receivers update item status or store state and
 * rebroadcast under `AudioCache.broadcast` actions. To switch store files, `requestLoad` records a
 * pending name and saves the current one; the saver receiver then starts the pending load, and the
 * loader receiver swaps in the loaded map.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every store method below passes the call to `cache` when it is set and returns an empty or
 * neutral value once `onDestroy` has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    // The default filename to use for saving and loading a cache store
    private static final String DEFAULT_STORE_FILENAME = "com.fennorex.dabkalibanaisewithout_cache.dat";

    /**
     * Name of the store file whose contents are in `cache`. It is set only when a LOADED broadcast
     * matches `loadingFilename`, and empty means nothing has been loaded yet.
     */
    private String loadedFilename = "";
    /**
     * File asked for through `requestLoad` while another file is loaded. It waits here until the
     * save of `loadedFilename` reports back, and empty means no load is waiting.
     */
    private String pendingFilename = "";
    /**
     * Set when a load starts and cleared by every loader outcome; `loadingFilename` is the name
     * that incoming loader broadcasts must match.
     */
    private boolean loading;
    private String loadingFilename;
    /**
     * Set when a save starts and cleared by every saver outcome; `savingFilename` is the name that
     * incoming saver broadcasts must match.
     */
    private boolean saving;
    private String savingFilename;
    /**
     * Current store. It is replaced by the parcelled map from a LOADED broadcast and set to null
     * in `onDestroy`, which is why the delegating methods check it.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * Each receiver is created and registered once in `onCreate`, and unregistered and nulled in
     * `onDestroy`.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Single external listener. It receives every status change that the store reports, after the
     * matching STATUS_CHANGE broadcast has been sent.
     */
    private OnStatusChangeListener listener;

    private final Handler handler = new Handler();

    public AudioCacheService() {

    }

    /**
     * On API 33 and later the receiver is registered with `RECEIVER_NOT_EXPORTED`, so broadcasts
     * from other apps don't reach it. Older releases lack that flag and use the two-argument
     * overload.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole store to `AudioCacheSaver` in the intent extras. Nothing happens for a null
     * or empty name or a null store. The outcome arrives later at `AudioCacheSaverReceiver`.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (this.cache != null) {
                // A second request for the file already being saved is dropped, because the
                // receiver clears `savingFilename` only after the first save reports.
                if (!filename.equals(this.savingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast requires `cache` to be an `AudioCacheMap`, the only type this class
                    // ever assigns to it. The map goes into the intent as a parcelable extra.
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", filename);
                    this.saving = true;
                    this.savingFilename = filename;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts `AudioCacheLoader` for the file and records it in `loadingFilename`. The loaded map
     * arrives later at `AudioCacheLoaderReceiver`. Repeating a load of the same file while it is
     * in flight is ignored.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (this.cache != null) {
                if (!filename.equals(this.loadingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", filename);
                    this.loading = true;
                    this.loadingFilename = filename;
                    startService(intent);
                    // Clearing the pending name here stops the saver receiver from starting the
                    // same load again once the current save reports.
                    if (filename.equals(this.pendingFilename)) {
                        this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Switches the service to another store file. The name must not be null, and an empty name is
     * ignored. With no file loaded yet, the file is loaded at once.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            if (this.loadedFilename == null || this.loadedFilename.length() == 0) {
                // No cache file loaded, start loading specified file
                loadCache(filename);
            }
            else {
                // Example: with "a.dat" loaded, asking for "b.dat" stores "b.dat" as pending and
                // saves "a.dat". When SAVED for "a.dat" arrives, the saver receiver calls
                // `loadCache("b.dat")`. Asking for "a.dat" again only clears any pending name.
                if (!filename.equals(this.loadedFilename)) {
                    // Different file, save loaded and load specified
                    this.pendingFilename = filename;
                    saveCache(this.loadedFilename);
                }
                else {
                    // Same file, nothing to do
                    this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * There is one listener slot, so a new call replaces the old listener. The wrappers attached
     * to the store read this field when each change happens, so a listener set after `onCreate` is
     * still called.
     */
    @Override
    public final void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns `CacheItem.empty()` after `onDestroy` has cleared the store, rather than null.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(String uri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }
    }

    /**
     * An empty string stands for "no directory" once the store is gone. `download` passes the
     * result to `mkdirs`.
     */
    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final boolean contains(final String uri) {
        return this.cache != null ? this.cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(final String uri) {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(final String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final void setDownloaded(final String uri, final boolean value) {
        if (this.cache != null) this.cache.setDownloaded(uri, value);
    }

    @Override
    public final String getFilePath(final String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return this.cache != null ? this.cache.getFileName(uri) : "";
    }

    @Override
    public final  String createPath(final String uri) {
        return this.cache != null ? this.cache.createPath(uri) : "";
    }


    /**
     * The status is sent as its enum name string, so `status` must be non-null; receivers can map
     * it back with `valueOf`.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.STATUS", status.name());
        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used when a failure has no
     * text or no item to report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Although the parameter is called `uri`, it goes under the FILENAME extra, and both callers
     * pass a store filename.
     */
    final void broadcastCancelled(final String uri) {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", uri);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the file is already usable or a download has been queued. It returns false
     * for a null store, a null or empty URI, or when offline. Download progress comes back later
     * to `FileDownloaderReceiver`.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay) {
        if (this.cache != null && uri != null) {
            if (uri.length() > 0) {
                // Already in cache?
                if (!overwrite && this.cache.isCached(uri)) {
                    // Get filepath
                    final String path = this.cache.getFilePath(uri);
                    // File exists?
                    if (new File(path).exists()) {
                        // Set status
                        this.cache.setStatus(uri, CacheItem.Status.READY);
                        // Broadcast
                        final Intent intent = new Intent();
                        // This path is taken only when `overwrite` is false, the item is cached
                        // and its file still exists. A cached item whose file is gone falls
                        // through and is downloaded again.
                        intent.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", uri);
                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH", path);
                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(intent);
                        return true;
                    }
                }
                // The item is marked QUEUED before the downloader starts, so `cancelDownload` can
                // tell a queued item apart from one that is downloading.
                if (NetworkUtils.isOnline()) {
                    // Set the queued status
                    this.cache.setStatus(uri, CacheItem.Status.QUEUED);
                    // Create the cache directory
                    new File(this.cache.getCacheDirectory()).mkdirs();
                    // Prepare the cache file path
                    final String path = this.cache.createPath(uri);
                    // The path made by `createPath` is stored first, then read back through
                    // `getFilePath` for TO_PATH. This keeps the downloader's target equal to what
                    // the store will report.
                    this.cache.setPath(uri, path);
                    // Prepare the file download service intent
                    final Intent intent;
                    intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", uri);
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH", this.cache.getFilePath(uri));
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.OVERWRITE", overwrite);
                    final ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.fennorex.dabkalibanaisewithout.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Start the downloading service
                    startService(intent);
                    return true;
                }
            }
        }
        // Reached when the store is null, the URI is null or empty, or the device is offline.
        return false;
    }

    /**
     * Only an item in DOWNLOADING status gets a CANCEL action sent to `FileDownloader`. QUEUED
     * items and all other statuses fall through with no action.
     */
    public final void cancelDownload(final String uri) {
        if (this.cache != null) {
            if (uri != null && uri.length() > 0) {
                final CacheItem.Status status = this.cache.getStatus(uri);
                if (status != CacheItem.Status.QUEUED) {
                    if (status == CacheItem.Status.DOWNLOADING) {
                        // The cancel request goes to `FileDownloader` as a start intent with the
                        // CANCEL action, keyed by the same FROM_URI extra that was used to start
                        // the download.
                        final Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", uri);

                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the device is online and the item is cached, even when the path is
     * empty or the file is already gone. When the file exists, the real outcome arrives later
     * through the callback as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isOnline()) {
                if (this.cache.isCached(uri)) {
                    final String path = this.cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        // File exists?
                        if (new File(path).exists()) {
                            // Instantiate task with callback
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(final boolean success) {
                                    // The callback runs after `execute(path)` has returned. It
                                    // uses the captured `uri` and `path`, and calls the service's
                                    // own null-checked setters in case the store has since been
                                    // cleared.
                                    if (success) {
                                        setDownloaded(uri, false);
                                        setStatus(uri, CacheItem.Status.READY);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", uri);
                                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    }
                                    else {
                                        final Intent intent = new Intent();
                                        intent.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The error text is built from a string resource formatted
                                        // with the path that could not be deleted.
                                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.ERROR_MESSAGE",
                                                getString(R.string.unable_to_delete_file, path));
                                        intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILE", uri);
                                        sendBroadcast(intent);
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // When the file is already missing, the item is reset at once with no
                            // broadcast, leaving it not downloaded but READY.
                            this.cache.setDownloaded(uri, false);
                            this.cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each bind returns a new `ServiceBinder` built around this service, which gives bound clients
     * direct access to its methods.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the store listener and the three receivers. `download`, `requestLoad` and the other
     * entry points rely on it having run, since results only arrive through these receivers.
     */
    @Override
    public void onCreate() {
        // `AudioCacheMap.EMPTY` is treated like null, so the service never works on that shared
        // instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Each store status change is turned into a STATUS_CHANGE broadcast and then passed to the
        // external listener, if one is set.
        this.cache.setOnStatusChangeListener(new OnStatusChangeListener() {

            @Override
            public void onStatusChange(final String uri, final CacheItem.Status status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                    listener.onStatusChange(uri, status);
                }
            }

        });

        // Instantiate receivers
        if (this.downloaderReceiver == null) {
            // Intent filter
            final IntentFilter downloaderFilter = new IntentFilter("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate
            downloaderReceiver = new FileDownloaderReceiver();
            // Register
            if (downloaderReceiver != null) {
                // Registration goes through `registerAppReceiver`, so the receiver accepts only
                // broadcasts from inside the app on newer releases.
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Intent filter
            final IntentFilter saverFilter = new IntentFilter("com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate
            saverReceiver = new AudioCacheSaverReceiver();
            // Register
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Any save state left from before is cleared, so the first `saveCache` call is not
                // blocked by the duplicate-name guard.
                this.saving = false;
                this.savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Intent filter
            final IntentFilter loaderFilter = new IntentFilter("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * Returning true makes the system call `onRebind` when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Runs the action named by a start intent, so every start intent must carry an action.
     * SAVE_CACHE and LOAD_CACHE fall back to the default store file when FILENAME is missing or
     * empty. START and SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.fennorex.dabkalibanaisewithout.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.fennorex.dabkalibanaisewithout.AudioCache.action.SAVE_CACHE")) {
            // Filename extra
            String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
            // Set to default if necessary
            filename = filename == null || filename.length() == 0 ? DEFAULT_STORE_FILENAME : filename;
            // Start
            saveCache(filename);
        }
        else if (action.equals("com.fennorex.dabkalibanaisewithout.AudioCache.action.LOAD_CACHE")) {
            // Filename extra
            String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
            // Set to default if necessary
            filename = filename == null || filename.length() == 0 ? DEFAULT_STORE_FILENAME : filename;
            // Start
            loadCache(filename);
        }
        else if (action.equals("com.fennorex.dabkalibanaisewithout.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.fennorex.dabkalibanaisewithout.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and a missing FROM_URI makes `download`
            // return false with no effect.
            download(
                intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI"),
                intent.getBooleanExtra("com.fennorex.dabkalibanaisewithout.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.fennorex.dabkalibanaisewithout.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI"));
        }

        // With `START_NOT_STICKY`, the system does not recreate the service after killing it
        // unless start intents are still waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result can touch the store while it is torn down. A
     * final save of `loadedFilename` is still started, but its outcome is no longer received here.
     */
    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing `savingFilename` before the save below stops the duplicate guard in
            // `saveCache` from skipping the final save when that same file was already being
            // saved.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Save store if necessary
        saveCache(this.loadedFilename);

        // Unregister service as status change listener
        if (this.cache != null) {
            // The store is detached from this service's callbacks before the reference is dropped,
            // so later changes to it reach neither the broadcasts nor the listener.
            this.cache.setOnStatusChangeListener((OnStatusChangeListener) null);
        }

        // Release store reference
        this.cache = null;
    }

    /**
     * Turns `FileDownloader` broadcasts into store status updates and `AudioCache` broadcasts.
     * Each branch ignores URIs that the current store does not contain, for example items from a
     * store that was replaced while the download ran.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // From URI extra
                final String uri = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI");
                // Check against blank
                if (uri != null && uri.length() > 0) {
                    // The DOWNLOADING rebroadcast carries the path reported by the downloader, not
                    // one read from the store.
                    if (cache.contains(uri)) {
                        // Destination file extra
                        final String file = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH");
                        // Set the downloading status
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", uri);
                        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH", file);
                        sendBroadcast(broadcast);
                    }
                }
            }

            // This chain is separate from the DOWNLOADING check above, but an intent has only one
            // action, so at most one branch runs.
            if ("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // From URI extra
                final String uri = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI");
                // Check against blank
                if (uri != null && uri.length() > 0) {
                    // The item is marked as downloaded before its status becomes DOWNLOADED, so
                    // anything reacting to that status sees the file as cached. AUTOPLAY is passed
                    // through from the original request.
                    if (cache.contains(uri)) {
                        // Destination file extra
                        final String file = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH");
                        // Mark as downloaded
                        cache.setDownloaded(uri, true);
                        // Set the downloaded status
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Get autoplay
                        boolean autoPlay = intent.getBooleanExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", false);
                        // Broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", uri);
                        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.TO_PATH", file);
                        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcast);
                    }
                }

            }
            else if ("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // From URI extra
                final String uri = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI");
                // Check against blank
                if (uri != null && uri.length() > 0) {
                    // Only the status changes here; no CANCELLED broadcast is sent for downloads.
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if ("com.fennorex.dabkalibanaisewithout.FileDownloader.broadcast.ERROR".equals(action)) {
                // From URI
                final String uri = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI");
                // Check for URI
                if (uri != null && uri.length() > 0) {
                    // ERROR status is set first. A non-empty error message is forwarded with the
                    // URI, and otherwise the generic `broadcastError` is sent.
                    if (cache.contains(uri)) {
                        // Set status
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        // Error message extra
                        final String message = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.ERROR_MESSAGE");
                        // Check for message
                        if (message != null && message.length() > 0) {
                            // Broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILE", uri);
                            sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }

    }

    /**
     * Completes a save started by `saveCache`. Each of SAVED, CANCELLED and ERROR ends the save
     * and then starts any pending load, so a file switch goes ahead whatever the save's outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Constructors
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
                if (filename != null) {
                    // Results for a file other than the one being saved, such as one left from an
                    // earlier request, are ignored and leave the save state alone.
                    if (filename.equals(savingFilename)) {
                        // Broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                        // Reset saving props
                        saving = false;
                        // The save state is cleared before the pending load starts, so a later
                        // save of any file is not blocked by the duplicate guard.
                        savingFilename = "";
                        // Check if there's pending request
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // Load pending
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            else if ("com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
                if (filename != null) {
                    // A cancelled save is reported by filename through `broadcastCancelled`, then
                    // handled like a finished save.
                    if (filename.equals(savingFilename)) {
                        // Broadcast
                        broadcastCancelled(filename);
                        // Reset saving props
                        saving = false;
                        savingFilename = "";
                        // Check if there's pending request
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // Load pending
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            else if ("com.fennorex.dabkalibanaisewithout.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
                if (filename != null) {
                    // A failed save sends the generic error without the filename, then still loads
                    // the pending file.
                    if (filename.equals(savingFilename)) {
                        // Broadcast
                        broadcastError();
                        // Reset saving props
                        saving = false;
                        savingFilename = "";
                        // Check if there's pending request
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // Load pending
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }

    }

    /**
     * Completes a load started by `loadCache`. Only LOADED changes `cache` and `loadedFilename`;
     * CANCELLED and ERROR keep the previous store and only end the load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
                // On a match, the parcelled map becomes `cache` and its name becomes
                // `loadedFilename`. The listener is attached to the new map because the previously
                // listened-to map is no longer used.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Set the loaded filename
                    loadedFilename = filename;
                    // Set a new map instance
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.fennorex.dabkalibanaisewithout.extra.AUDIO_CACHE");
                    // Reset pending filename if it equals loaded
                    if (filename.equals(pendingFilename)) {
                        // Clearing the pending name stops a later save from loading this same file
                        // a second time.
                        pendingFilename = "";
                    }
                    // Register service as status change listener
                    cache.setOnStatusChangeListener(new OnStatusChangeListener() {
                        @Override
                        public void onStatusChange(String uri, CacheItem.Status status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) listener.onStatusChange(uri, status);
                        }
                    });

                    // Broadcast store loaded
                    final Intent broadcast = new Intent();
                    // The LOADED broadcast goes out only after the new store is in place and its
                    // listener is attached, so receivers that query the service see the new
                    // contents.
                    broadcast.setAction("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Reset loading props
                    loading = false;
                    // The load state is cleared last, which allows a later `loadCache` for this
                    // same file to start again.
                    loadingFilename = "";
                }
            }
            else if ("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
                // A cancelled load is reported by filename, and `loadedFilename` keeps pointing at
                // the previous store.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast
                    broadcastCancelled(filename);
                    // Reset loading props
                    loading = false;
                    loadingFilename = "";
                }

            }
            else if ("com.fennorex.dabkalibanaisewithout.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FILENAME");
                // A failed load sends the generic error with an empty FILE extra, and the previous
                // store stays in use.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast
                    broadcastError();
                    // Reset loading props
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

}
