/*
 * Checks the two pages' playlist managers and the Playlist class. Requests are intents built by
 * request() from the page's action and manager class; Host.handle runs each on the test thread,
 * and a test reads the answer from the last broadcast and the status the manager writes to its
 * shared preferences. Saved playlists are JSON files in the app's files folder, aged by rewriting
 * their timestamp, and podcast feeds come from a local HTTP server. Both managers keep their
 * current playlist in static state, so setUp clears it and helpers set it through Host.setCurrent.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest
{
    private static final String PREFIX = "com.fennorex.dabkalibanaisewithout.";
    private static final String[] PAGES = {"Audio95203", "Audio95204"};
    /**
     * One day in milliseconds, used as the maximum age of a load.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Host host;
    /**
     * Set by serve() and stopped after each test so its port is freed.
     */
    private HttpServer server;

    @Before
    public void setUp()
    {
        host = new Host();
        // Static state outlives a test, so both current playlists are cleared first.
        Audio95203_PlaylistManager.setCurrentPlaylist(null);
        Audio95204_PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown()
    {
        if (server != null) server.stop(0);
    }

    private static Playlist current(String page)
    {
        // The two managers name their getters differently.
        return page.equals("Audio95203") ? Audio95203_PlaylistManager.getCurrentPlaylist() : Audio95204_PlaylistManager.getPlaylist();
    }

    private Intent request(String page, String action, String filename)
    {
        // Action and class names are built from the page name; a null filename leaves the extra
        // out, as CANCEL needs.
        Intent intent = new Intent(PREFIX + page + ".PlaylistManager.action." + action).setClassName(host.app, PREFIX + page + "_PlaylistManager");
        return filename != null ? intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", filename) : intent;
    }

    private Intent lastBroadcast()
    {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private void assertAnswer(String page, String broadcast, String status)
    {
        Intent answer = lastBroadcast();
        assertEquals(PREFIX + page + ".PlaylistManager.broadcast." + broadcast, answer.getAction());
        // A null status skips the status check.
        if (status != null) assertEquals(status, answer.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
    }

    private static Playlist pagePlaylist(String page)
    {
        // Three sources: two end in ".mp3" and become "url" tracks, the third ends in "/live" and
        // becomes a "stream".
        return Host.playlist(page, "http://example.invalid/one.mp3", "http://example.invalid/two.mp3", "http://example.invalid/live");
    }

    private void save(String page, Playlist playlist, String filename) throws Exception
    {
        // SAVE writes the manager's current playlist, so it is set first; null makes the save
        // answer with an error.
        Host.setCurrent(page, playlist);
        Host.handle(request(page, "SAVE", filename));
    }

    private void setSavedTime(String filename, long timestamp) throws Exception
    {
        File file = new File(host.app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the "timestamp" field is rewritten, so the age the load sees can be set freely.
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    private String serve(int code, String type, String body) throws IOException
    {
        // Port 0 lets the system pick a free loopback port; every path gets the same code, type
        // and body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, data.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(data);
            }
        });
        server.start();
        // The handler ignores the path, so the "/feed.xml" ending only gives the address a file
        // name.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void aFreshSavedPlaylistLoadsAndTheOpenPageAdoptsIt() throws Exception
    {
        for (String page : PAGES)
        {
            // Repeat mode saved for the player screen before the page opens; the adopted playlist
            // must carry it.
            host.app.getSharedPreferences(PREFIX + "AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
            Activity activity = Robolectric.buildActivity(Class.forName(PREFIX + page).asSubclass(Activity.class)).setup().get();
            host.deliver();
            save(page, pagePlaylist(page), page + "_test.json");
            assertAnswer(page, "PLAYLIST_SAVED", null);
            // Clearing the current playlist leaves the load as the only way the page gets tracks
            // back.
            Host.setCurrent(page, null);

            // Saved just now and allowed a day, the file counts as fresh.
            Host.handle(request(page, "LOAD", page + "_test.json").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", DAY));
            assertEquals(PlaylistStatus.FRESH.name(), host.app.getSharedPreferences(PREFIX + page + ".PlaylistManager", 0).getString("STATUS", ""));
            RecyclerView tracks = (RecyclerView)activity.findViewById(R.id.recycler);
            assertEquals(3, tracks.getAdapter().getCount());
            assertEquals("Track 1", ((AudioItem)tracks.getAdapter().getItem(1)).title);
            Playlist adopted = current(page);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, adopted.repeatMode);
            tracks.getAdapter().getView(0, null, tracks).performClick();
            // Playing a row hands the service the very instance the manager holds.
            assertSame(adopted, host.audio.getPlaylist());
        }
    }

    @Test
    public void loadTellsStaleMissingAndUnnamedFiles() throws Exception
    {
        for (String page : PAGES)
        {
            save(page, pagePlaylist(page), "old.json");
            // Two days old against a one-day limit is stale.
            setSavedTime("old.json", System.currentTimeMillis() - 2 * DAY);
            Host.handle(request(page, "LOAD", "old.json").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", DAY));
            assertAnswer(page, "PLAYLIST_NOT_LOADED", "STALE");

            // A saving time in the future is stale too; a max age of 0 turns the check off.
            setSavedTime("old.json", System.currentTimeMillis() + DAY);
            Host.handle(request(page, "LOAD", "old.json").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", DAY));
            assertAnswer(page, "PLAYLIST_NOT_LOADED", "STALE");
            // A max age of 0 loads the same file without checking its age.
            Host.handle(request(page, "LOAD", "old.json").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
            assertAnswer(page, "PLAYLIST_LOADED", null);

            Host.handle(request(page, "LOAD", "missing.json"));
            assertAnswer(page, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            // An empty filename is answered as an error, not as a missing file.
            Host.handle(request(page, "LOAD", ""));
            assertAnswer(page, "ERROR", "ERROR_LOADING");
        }
    }

    @Test
    public void expandBuildsTheTracksFromThePageArraysAndSaves() throws Exception
    {
        for (String page : PAGES)
        {
            // There is no current playlist yet, so expanding fails.
            Host.handle(request(page, "EXPAND", page + "_playlist.json"));
            assertAnswer(page, "ERROR", "ERROR_EXPANDING");

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
            builder.storageKey = page + "/playlist";
            // An empty playlist with the page's key is made current before the real expansion.
            Host.setCurrent(page, builder.build());
            Resources res = host.app.getResources();
            String prefix = "com.fennorex.dabkalibanaisewithout:array/" + page;
            // Resource ids are looked up by the page's array names.
            Host.handle(request(page, "EXPAND", page + "_playlist.json")
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", res.getIdentifier(prefix + "_track_files", null, null))
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", res.getIdentifier(prefix + "_track_titles", null, null))
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", res.getIdentifier(prefix + "_track_descriptions", null, null))
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", res.getIdentifier(prefix + "_track_types", null, null))
                .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
            // With saving after expanding, two broadcasts come out: expanded, then saved.
            assertEquals(PREFIX + page + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
            assertAnswer(page, "PLAYLIST_SAVED", null);
            // One track per entry in the page's files array.
            assertEquals(res.getStringArray(res.getIdentifier(prefix + "_track_files", null, null)).length, current(page).size());
            assertTrue(new File(host.app.getFilesDir(), page + "_playlist.json").exists());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrSaysThereIsNone() throws Exception
    {
        for (String page : PAGES)
        {
            save(page, null, "none.json");
            assertAnswer(page, "ERROR", "ERROR_SAVING");
            save(page, pagePlaylist(page), "saved.json");
            assertAnswer(page, "PLAYLIST_SAVED", null);
            // The saved file exists and is not empty.
            assertTrue(new File(host.app.getFilesDir(), "saved.json").length() > 0);
        }
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception
    {
        for (String page : PAGES)
        {
            // A saved file, so the LOAD would succeed were it not cancelled.
            save(page, pagePlaylist(page), "saved.json");
            for (String action : new String[]{"LOAD", "EXPAND"})
            {
                Intent work = request(page, action, "saved.json");
                @SuppressWarnings("unchecked")
                Class<? extends android.app.IntentService> type = (Class<? extends android.app.IntentService>)Class.forName(PREFIX + page + "_PlaylistManager");
                // The manager is built with the work intent, but its work is not run yet.
                android.app.IntentService manager = Robolectric.buildService(type, work).create().get();
                // CANCEL reaches the manager through onStartCommand before onHandleIntent runs the
                // work, so the work meets the cancel.
                manager.onStartCommand(request(page, "CANCEL", null), 0, 1);
                java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, work);
                String status = action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING";
                // The answer and the saved status name which kind of work was cancelled.
                assertAnswer(page, "ERROR", status);
                assertEquals(status, host.app.getSharedPreferences(PREFIX + page + ".PlaylistManager", 0).getString("STATUS", ""));
            }
        }
    }

    @Test
    public void theShuffleOrderAndCurrentTrackSurviveASaveAndALoad() throws Exception
    {
        Playlist playlist = pagePlaylist("Audio95203");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // The current item is taken before shuffling, so the check after loading shows it followed
        // its track through the shuffle and the save.
        playlist.shuffle();
        new Playlist.PlaylistLoader(playlist).save(host.app, "order.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "order.json");
        Playlist loaded = loader.getPlaylist(host.app);
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals(current.source, loaded.getCurrentItem().source);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // The index found in the original playlist is used in the loaded one, so this also needs
        // the track order kept.
        assertEquals(StreamType.STREAM, loaded.getItem(playlist.indexOfSource("http://example.invalid/live")).streamType);
    }

    @Test
    public void aPodcastFeedBecomesTracksAndFillsTheChannelFields() throws Exception
    {
        // The feed has channel fields and three items; the one with no enclosure is dropped, so
        // the asset plus two episodes make three tracks.
        String feed = serve(200, "application/rss+xml", "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><description>Weekly dabke</description><itunes:author>Band</itunes:author>"
            + "<itunes:category text=\"Music\"/><itunes:image href=\"http://example.invalid/art.png\"/>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://example.invalid/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://example.invalid/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>");
        Playlist playlist = new Playlist.PlaylistExpander("Audio95204/playlist", "Page")
            .expand(new String[]{"intro.wav", feed}, new String[]{"Intro", ""}, new String[]{"", ""}, new String[]{"asset", "podcast"}).build();
        assertEquals(3, playlist.size());
        assertEquals("Intro", playlist.getItem(0).title);
        assertEquals("Episode 1", playlist.getItem(1).title);
        assertEquals("First", playlist.getItem(1).description);
        assertEquals("http://example.invalid/2.mp3", playlist.getItem(2).source);
        // Channel fields land on the playlist itself.
        assertEquals("Weekly dabke", playlist.description);
        assertEquals("Music", playlist.category);
        assertEquals("Band", playlist.author);
        assertEquals("http://example.invalid/art.png", playlist.artwork);

        // The first server is stopped before serve() replaces it.
        server.stop(0);
        String missing = serve(404, "text/html", "gone");
        // A feed answered with 404 makes build() return null.
        assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[]{missing}, new String[]{""}, new String[]{""}, new String[]{"podcast"}).build());
    }

    @Test
    public void aPageWhosePlaylistDidNotLoadExpandsItWithTheSpinnerAndAdoptsTheResult() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = Robolectric.buildActivity(Class.forName(PREFIX + page).asSubclass(Activity.class)).setup().get();
            host.deliver();
            // Told the load failed, the page starts an EXPAND that saves afterwards.
            activity.sendBroadcast(new Intent(PREFIX + page + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
            // Idling delivers the broadcast to the page's receiver.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent expand = shadowOf(host.app).getNextStartedService();
            assertEquals(PREFIX + page + ".PlaylistManager.action.EXPAND", expand.getAction());
            assertTrue(expand.getBooleanExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            // Running the expansion, then delivering its broadcasts, fills the list with the
            // manager's own items.
            Host.handle(expand);
            host.deliver();
            RecyclerView tracks = (RecyclerView)activity.findViewById(R.id.recycler);
            assertSame(current(page).getItem(0), tracks.getAdapter().getItem(0));

            // The refresh item starts another EXPAND.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertEquals(PREFIX + page + ".PlaylistManager.action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
        }
    }

    @Test
    public void needsExpansionOnlyForAPodcastFeed()
    {
        // The shipped track types need no expansion.
        assertFalse(Playlist.needsExpansion(host.app, R.array.Audio95203_track_types, R.array.Audio95203_track_files));
        Resources shipped = host.app.getResources();
        Context withFeed = new ContextWrapper(host.app)
        {
            @Override
            public Resources getResources()
            {
                // Resources over the same assets whose every string array, whatever the id, reads
                // as an asset then a podcast.
                return new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration())
                {
                    @Override
                    public String[] getStringArray(int id)
                    {
                        return new String[]{"asset", "podcast"};
                    }
                };
            }
        };
        // A single podcast entry among the types is enough to need expansion.
        assertTrue(Playlist.needsExpansion(withFeed, R.array.Audio95203_track_types, R.array.Audio95203_track_files));
    }

    @Test
    public void samePlaylistIsTheSamePageWhateverItsTracks()
    {
        Playlist playlist = pagePlaylist("Audio95203");
        // Neither null nor a playlist of the other page matches.
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.isSamePlaylist(pagePlaylist("Audio95204")));
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(host.app);
        empty.storageKey = playlist.id;
        // Only the key counts: an empty playlist with the same id matches.
        assertTrue(playlist.isSamePlaylist(empty.build()));
        // Two playlists built without a key do not match each other.
        assertFalse(new Playlist.PlaylistBuilder(host.app).build().isSamePlaylist(new Playlist.PlaylistBuilder(host.app).build()));
    }

    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode()
    {
        Playlist playlist = pagePlaylist("Audio95203");
        playlist.setCurrentIndex(2);
        // Repeat off: at the last track, a completed advance fails and stays at index 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One-track repeat replays the track on completion but refuses a manual advance at the
        // end.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all, a manual advance wraps from 2 to 0, and previous wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // At the first track, previous fails under one-track repeat and under off, leaving index
        // 0.
        assertFalse(playlist.moveToPrevious());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        // From index 1 with repeat off, previous moves to index 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
