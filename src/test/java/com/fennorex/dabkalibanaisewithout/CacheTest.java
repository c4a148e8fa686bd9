/*
 * End-to-end tests of the download cache, driven through the player screens' track menus. A
 * loopback HTTP server serves a 20000-byte body whose path picks the answer: a server error, an
 * HTML type, a stalled half, or plain audio. Each test opens a screen with a playlist of server
 * URLs, picks menu entries with choose, and checks the cache map, the player and the broadcasts
 * sent, mostly once per screen class in PAGES.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.fennorex.dabkalibanaisewithout.";
    private static final String[] PAGES = {"Audio95203", "Audio95204"};
    /**
     * All zeros; every answer, even the 500, declares this length.
     */
    private static final byte[] SONG = new byte[20000];
    /**
     * Menu group values handed to Host.trackMenu to pick an entry of a track's menu.
     */
    private static final int DOWNLOAD = 11, DOWNLOAD_ONLY = 12, CANCEL = 13, RESTART = 18, DELETE = 19;

    private Host host;
    private HttpServer server;
    private String base;
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    /**
     * Counted down once slow.mp3 has sent its first 10000 bytes, so a test knows the download is
     * under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds back the second half of slow.mp3 for up to 10 seconds; tearDown releases it so no
     * handler stays blocked.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        host.cache.setOnStatusChangeListener((uri, status) -> statuses.add(status));
        // Port 0 lets the system pick a free port on the loopback address; base is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths choose the answer: /broken.mp3 gets 500, /page.mp3 claims HTML, anything else
            // is audio/mpeg.
            int code = path.equals("/broken.mp3") ? 500 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, SONG.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (path.equals("/slow.mp3"))
                {
                    // Flush pushes the first half to the client before the handler waits, so the
                    // download is mid-file when cancelled.
                    out.write(SONG, 0, 10000);
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(SONG, 10000, 10000);
                }
                else
                {
                    out.write(SONG);
                }
            }
            catch (InterruptedException | java.io.IOException e)
            {
                // The client went away.
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown()
    {
        // Release first so a handler stuck in slow.mp3 can finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private ActivityController<? extends Activity> open(String page, String... names) throws Exception
    {
        // setup() takes the screen through its start-up lifecycle; host.deliver() then runs before
        // the playlist is handed over.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(PREFIX + page).asSubclass(Activity.class)).setup();
        host.deliver();
        String[] sources = new String[names.length];
        // Names become absolute URLs on the test server, e.g. "a.mp3" becomes base + "a.mp3".
        for (int i = 0; i < names.length; i++) sources[i] = base + names[i];
        host.loaded(page, Host.playlist(page, sources));
        return controller;
    }

    private void choose(Activity activity, int position, int group) throws Exception
    {
        activity.onContextItemSelected(Host.trackMenu(activity, position, group));
        host.deliver();
    }

    private Intent broadcast(String action)
    {
        Intent found = null;
        // The loop keeps the last match, so the newest broadcast of that action wins; null if none
        // was sent.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) if (intent.getAction().equals(PREFIX + action)) found = intent;
        return found;
    }

    @Test
    public void downloadingPutsTheFileInTheCacheAndDownloadAndPlayPlaysIt() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page, page + "/a.mp3", page + "/b.mp3").get();
            AudioService.PlaybackState before = host.audio.getPlaybackState();
            AudioItem current = host.audio.getCurrentItem();
            // Download only: the file is cached while playback state and current item stay
            // untouched.
            choose(activity, 1, DOWNLOAD_ONLY);
            assertTrue(host.cache.getItem(base + page + "/b.mp3").downloaded);
            assertEquals(before, host.audio.getPlaybackState());
            assertSame(current, host.audio.getCurrentItem());

            statuses.clear();
            choose(activity, 0, DOWNLOAD);
            String uri = base + page + "/a.mp3";
            // Download and play reports QUEUED, DOWNLOADING, DOWNLOADED in that order, then plays
            // the cached copy rather than streaming.
            assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
            assertTrue(host.cache.getItem(uri).downloaded);
            File file = new File(host.cache.getFilePath(uri));
            // Cached files sit directly in the cache directory and hold the exact bytes served.
            assertEquals(new File(host.cache.getCacheDirectory()), file.getParentFile());
            assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            assertEquals(uri, host.audio.getCurrentItem().source);
            assertFalse(host.audio.isStreaming());

            // Asking again for a cached URI returns true and broadcasts ALREADY_IN_CACHE; with
            // true as the second argument it starts a service whose intent has OVERWRITE set.
            assertTrue(host.cache.download(uri, false, true));
            assertEquals(uri, broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
            assertTrue(host.cache.download(uri, true, false));
            assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra(PREFIX + "extra.OVERWRITE", false));
            host.deliver();
        }
    }

    @Test
    public void offlineNothingStarts() throws Exception
    {
        Activity activity = open("Audio95203", "a.mp3").get();
        // With no active network the menu choice starts no service and adds no entry for the URI.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onContextItemSelected(Host.trackMenu(activity, 0, DOWNLOAD));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(host.cache.contains(base + "a.mp3"));
    }

    @Test
    public void anHtmlAnswerOrAServerErrorEndsInError() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page, "page.mp3", "broken.mp3").get();
            // A text/html answer is refused by content type and a 500 by status; both leave the
            // item in ERROR with a broadcast message.
            choose(activity, 0, DOWNLOAD_ONLY);
            assertEquals(CacheItem.Status.ERROR, host.cache.getStatus(base + "page.mp3"));
            assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("Unacceptable content type text/html"));
            choose(activity, 1, DOWNLOAD_ONLY);
            assertEquals(CacheItem.Status.ERROR, host.cache.getStatus(base + "broken.mp3"));
            assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("HTTP 500"));
            assertFalse(new File(host.cache.getFilePath(base + "broken.mp3")).exists());
        }
    }

    @Test
    public void cancellingWhileDownloadingLeavesNoFile() throws Exception
    {
        Activity activity = open("Audio95204", "slow.mp3").get();
        // The download intent is taken from the started services and run by hand below, so the
        // test controls when it works.
        activity.onContextItemSelected(Host.trackMenu(activity, 0, DOWNLOAD_ONLY));
        Intent work = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, work).create().get();
        // onHandleIntent is not public, so reflection calls it; it runs on its own thread because
        // it blocks on the stalled server while the main thread sends the cancel.
        Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread running = new Thread(() -> {
            try
            {
                handle.invoke(downloader, work);
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        });
        running.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Runs what the download has posted to the main looper so far, before the cancel is
        // chosen.
        shadowOf(Looper.getMainLooper()).idle();

        activity.onContextItemSelected(Host.trackMenu(activity, 0, CANCEL));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // The cancel intent goes straight to onStartCommand, reaching the same service instance
        // while onHandleIntent is still busy on the other thread.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the blocked read return so the worker can see the cancel and
        // finish.
        slowRelease.countDown();
        running.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, host.cache.getStatus(base + "slow.mp3"));
        assertFalse(new File(host.cache.getFilePath(base + "slow.mp3")).exists());
        // Neither the finished file nor its .part partial copy may remain.
        assertFalse(new File(host.cache.getFilePath(base + "slow.mp3") + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemOrSaysItCouldNot() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page, page + ".mp3", "stuck.mp3").get();
            String uri = base + page + ".mp3";
            choose(activity, 0, DOWNLOAD_ONLY);
            String path = host.cache.getFilePath(uri);
            // Delete removes only the file: the entry stays, marked not downloaded and READY, with
            // a DELETED broadcast.
            choose(activity, 0, DELETE);
            assertFalse(new File(path).exists());
            assertTrue(host.cache.contains(uri));
            assertFalse(host.cache.getItem(uri).downloaded);
            assertEquals(CacheItem.Status.READY, host.cache.getStatus(uri));
            assertEquals(uri, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));

            // A directory that is not empty cannot be deleted as a file.
            File stuck = new File(host.cache.getCacheDirectory(), "stuck");
            // The item is pointed at this directory and marked downloaded, so the DELETE entry is
            // offered and its failure message carries the path.
            new File(stuck, "inside").mkdirs();
            host.cache.setPath(base + "stuck.mp3", stuck.getPath());
            host.cache.setDownloaded(base + "stuck.mp3", true);
            choose(activity, 1, DELETE);
            assertEquals("Unable to delete " + stuck.getPath(), broadcast("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }

        // The service may be destroyed before the delete's answer comes back.
        String uri = base + "Audio95204.mp3";
        choose(open("Audio95204", "Audio95204.mp3").get(), 0, DOWNLOAD_ONLY);
        // The call returns true once the delete is under way; the DELETED broadcast still arrives
        // after onDestroy when the looper runs.
        assertTrue(host.cache.deleteCachedFile(uri));
        host.cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void restartRewindsTheSavedPositionAndThePlayerStartsThere() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page, page + "/r.mp3").get();
            String uri = base + page + "/r.mp3";
            choose(activity, 0, DOWNLOAD_ONLY);
            // 30000 ms of saved progress; tapping the track then plays from the cache starting
            // there.
            host.cache.setProgress(uri, 30000);
            ((TrackListAdapter.TrackClickListener)activity).onTrackClick(0);
            host.deliver();
            // A 100 ms tolerance allows for slight drift in the reported position.
            assertEquals(30000, host.audio.getPosition(), 100);
            assertFalse(host.audio.isStreaming());

            choose(activity, 0, RESTART);
            // Restart clears the saved progress and moves the player back to 0.
            assertEquals(0, host.cache.getItem(uri).progress);
            assertEquals(0, host.audio.getPosition(), 100);
        }
    }

    @Test
    public void theStoreIsSavedAndLoadedAndAScreenFindsItsItemsAgain() throws Exception
    {
        ActivityController<? extends Activity> controller = open("Audio95203", "kept.mp3");
        choose(controller.get(), 0, DOWNLOAD_ONLY);
        controller.pause().stop().destroy();
        // Saving is asked for directly with the store's file name; the SAVED broadcast echoes that
        // name.
        host.cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "Audio95203_cache.dat"), 0, 1);
        host.deliver();
        assertEquals("Audio95203_cache.dat", broadcast("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // With one file loaded, asking for another saves the first, then loads the second.
        host.cache.requestLoad("other.dat");
        host.deliver();
        // The first store's entries are gone from the map, and its file now exists in the app's
        // files directory.
        assertFalse(host.cache.contains(base + "kept.mp3"));
        assertTrue(new File(host.app.getFilesDir(), "Audio95203_cache.dat").exists());

        // Opening the screen again brings back its stored entries, so the item is downloaded and
        // its menu still offers DELETE.
        Activity again = open("Audio95203", "kept.mp3").get();
        assertTrue(host.cache.getItem(base + "kept.mp3").downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getStatus(base + "kept.mp3"));
        assertTrue(Host.trackMenu(again, 0, DELETE) != null);
    }

    @Test
    public void theSyncPassFollowsTheFilesThePreferenceAndThePlayer() throws Exception
    {
        // Lets the sync pass restart downloads left QUEUED.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("cache_resume_queued", true).commit();
        for (String page : PAGES)
        {
            // Four tracks; tapping the third plays playing.mp3, which is not cached, so it
            // streams.
            ActivityController<? extends Activity> controller = open(page, "gone.mp3", "queued.mp3", "playing.mp3", "stale.mp3");
            ((TrackListAdapter.TrackClickListener)controller.get()).onTrackClick(2);
            host.deliver();
            assertTrue(host.audio.isStreaming());
            // Each entry is put out of step with reality: gone.mp3 points at a missing file,
            // queued.mp3 waits in QUEUED, stale.mp3 claims PLAYING, and playing.mp3 claims NONE
            // while it streams.
            host.cache.setPath(base + "gone.mp3", new File(host.cache.getCacheDirectory(), "gone").getPath());
            host.cache.setDownloaded(base + "gone.mp3", true);
            host.cache.setStatus(base + "queued.mp3", CacheItem.Status.QUEUED);
            host.cache.setPath(base + "queued.mp3", host.cache.createPath(base + "queued.mp3"));
            host.cache.setStatus(base + "stale.mp3", CacheItem.Status.PLAYING);
            host.cache.setStatus(base + "playing.mp3", CacheItem.Status.NONE);

            // The screen syncs when it binds the cache again.
            controller.stop().start();
            shadowOf(Looper.getMainLooper()).idle();
            // Sync marks the missing file not downloaded, the stale entry STOPPED and the one
            // really streaming STREAMING.
            assertFalse(host.cache.getItem(base + "gone.mp3").downloaded);
            assertEquals(CacheItem.Status.STOPPED, host.cache.getStatus(base + "stale.mp3"));
            assertEquals(CacheItem.Status.STREAMING, host.cache.getStatus(base + "playing.mp3"));
            Intent resumed = shadowOf(host.app).getNextStartedService();
            // Other services may have been started too; the loop skips to the first FileDownloader
            // start, whose FROM_URI is the queued track.
            while (resumed != null && !resumed.getComponent().getClassName().equals(FileDownloader.class.getName()))
            {
                resumed = shadowOf(host.app).getNextStartedService();
            }
            assertEquals(base + "queued.mp3", resumed.getStringExtra(PREFIX + "extra.FROM_URI"));
            host.deliver();
        }
    }

    @Test
    public void theStoreAddsUnknownUrisTellsChangesAndTravelsAsAParcel()
    {
        AudioCacheMap map = new AudioCacheMap();
        // An unknown URI reads as the shared empty item with status NONE and is not cached.
        assertSame(CacheItem.empty(), map.getItem("http://x/a.mp3"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("http://x/a.mp3"));
        assertFalse(map.isCached("http://x/a.mp3"));

        List<String> told = new ArrayList<>();
        map.setOnStatusChangeListener((uri, status) -> told.add(uri + " " + status));
        map.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        // Setting the same status twice reports once, and setProgress on an unknown URI adds it
        // and reports its status.
        map.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        map.setProgress("http://x/b.mp3", 5, CacheItem.Status.PAUSED);
        assertEquals(List.of("http://x/a.mp3 QUEUED", "http://x/b.mp3 PAUSED"), told);
        assertTrue(map.contains("http://x/a.mp3"));

        String path = map.createPath("http://x/show/ep 1.mp3");
        assertEquals(new File(map.getCacheDirectory()), new File(path).getParentFile());
        // Generated paths sit in the cache directory and end with the URL's last segment, spaces
        // turned to underscores; a different host gives a different path.
        assertTrue(path.endsWith("_ep_1.mp3"));
        assertNotEquals(path, map.createPath("http://y/show/ep 1.mp3"));
        map.setPath("http://x/a.mp3", path);
        map.setDownloaded("http://x/a.mp3", true);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A round trip through a Parcel keeps paths, downloaded flags, progress and status.
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isCached("http://x/a.mp3"));
        assertTrue(copy.getItem("http://x/a.mp3").downloaded);
        // Past the first underscore, the stored name is the URL's last segment, here ep_1.mp3.
        assertEquals("ep_1.mp3", copy.getFileName("http://x/a.mp3").substring(copy.getFileName("http://x/a.mp3").indexOf('_') + 1));
        assertEquals(5, copy.getItem("http://x/b.mp3").progress);
        assertEquals(CacheItem.Status.PAUSED, copy.getStatus("http://x/b.mp3"));
    }
}
