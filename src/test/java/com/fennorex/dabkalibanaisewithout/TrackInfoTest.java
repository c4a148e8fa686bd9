/*
 * Robolectric tests for the track-info dialog opened from a row's context menu. Tags for bundled
 * tracks and URLs are fed to Robolectric's MediaMetadataRetriever shadow. Live-stream status comes
 * from a local HttpServer, and a counter records how often its status page is asked for. Each test
 * checks the dialog's texts and visibilities, the progress dialog and task cancelling, or that the
 * dialog comes back after recreation. The last test calls ShoutcastInfo.parse directly.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String[] PAGES = {"Audio95203", "Audio95204"};
    /**
     * Context-menu group id of the info item.
     */
    private static final int INFO = 6;

    private Host host;
    private HttpServer server;
    /**
     * Counts requests to the status page, so a test can check it was fetched only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp()
    {
        host = new Host();
        // Robolectric names a descriptor by its offset, so a bundled track's tags can be given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown()
    {
        // Only tests that called serve have a server; it is stopped with no delay.
        if (server != null) server.stop(0);
    }

    /**
     * Binds to the loopback address with port 0, so the system picks a free port, and answers
     * /7.html with the given code and body. It returns a /live URL on that host and port, which
     * the page is expected to turn into the /7.html request the counter sees.
     */
    private String serve(int code, String page) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] data = page.getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte length of the body, so a fixed-length response is
            // sent.
            exchange.sendResponseHeaders(code, data.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(data);
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/live";
    }

    private ActivityController<? extends Activity> open(String page, String... sources) throws Exception
    {
        // Returns the controller rather than the activity so a test can recreate it; when sources
        // are given, a playlist of them is passed to host.loaded.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName("com.fennorex.dabkalibanaisewithout." + page).asSubclass(Activity.class)).setup();
        host.deliver();
        if (sources.length > 0) host.loaded(page, Host.playlist(page, sources));
        return controller;
    }

    private Dialog showInfo(Activity activity, int position) throws Exception
    {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is dropped.
        activity.removeDialog(2);
        activity.onContextItemSelected(Host.trackMenu(activity, position, INFO));
        host.deliver();
        // Whatever dialog Robolectric saw last, so a caller must expect the info dialog only when
        // the info was readable.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    /**
     * Registers artist, album and year under the given data source, so a MediaMetadataRetriever
     * set to that source reads them back.
     */
    private static void addTags(DataSource source, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void aBundledTrackShowsItsTagsAndHidesTheEmptyOnes() throws Exception
    {
        for (String page : PAGES)
        {
            // Row 0's file comes from the page's own track_files array; its start offset, through
            // the transform set in setUp, names the data source the tags are attached to.
            String first = host.app.getResources().getStringArray(page.equals("Audio95203") ? R.array.Audio95203_track_files : R.array.Audio95204_track_files)[0];
            AssetFileDescriptor file = host.app.getAssets().openFd(page + "/" + first);
            addTags(DataSource.toDataSource(new FileDescriptor(), file.getStartOffset(), file.getLength()), "Fairuz", "Dabke", "1970");
            Activity activity = open(page).get();
            Dialog dialog = showInfo(activity, 0);
            assertEquals(page.equals("Audio95203") ? "Dabke Intro" : "Tabl Slow", text(dialog, R.id.title_text));
            assertEquals("Fairuz", text(dialog, R.id.artist_text));
            assertEquals("Dabke", text(dialog, R.id.album_text));
            assertEquals("1970", text(dialog, R.id.year_text));
            assertEquals(page.equals("Audio95203") ? "The opening of the dance" : "Slow drum rhythm", text(dialog, R.id.description_text));
            // A bundled file has no stream status, so that section stays hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

            // The second track has no tags: their headings are hidden.
            dialog = showInfo(activity, 1);
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_heading).getVisibility());
        }
    }

    @Test
    public void aTrackGivenByUrlIsReadFromTheUrlAndOneWithoutTitleSaysSo() throws Exception
    {
        for (String page : PAGES)
        {
            // Tags are keyed by the URL with an empty header map, the source the page is expected
            // to read for row 0.
            addTags(DataSource.toDataSource("http://example.invalid/song.mp3", Collections.emptyMap()), "Wadih", "Mawwal", "1999");
            Activity activity = open(page, "http://example.invalid/song.mp3").get();
            Dialog dialog = showInfo(activity, 0);
            // The title is the playlist's own, not from the tags, which give only artist and year.
            assertEquals("Track 0", text(dialog, R.id.title_text));
            assertEquals("Wadih", text(dialog, R.id.artist_text));
            assertEquals("1999", text(dialog, R.id.year_text));

            Playlist untitled = Host.playlist(page, "http://example.invalid/song.mp3");
            // An empty title must be replaced by the no-title message.
            untitled.getItem(0).title = "";
            host.loaded(page, untitled);
            assertEquals("This track has no title", text(showInfo(activity, 0), R.id.title_text));
        }
    }

    @Test
    public void aLiveStreamShowsItsStationStatus() throws Exception
    {
        // Field by field: 12 listeners, status 1, peak 40, max 100, 9 unique, bitrate 128, then
        // the song, which contains a comma of its own and must be kept whole.
        String stream = serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        for (String page : PAGES)
        {
            Activity activity = open(page, stream).get();
            Dialog dialog = showInfo(activity, 0);
            // The dialog joins lines with the platform separator, so the expected text is built
            // the same way.
            String newline = System.getProperty("line.separator");
            assertEquals("Track 0" + newline + newline + "Artist - Song, live", text(dialog, R.id.title_text));
            assertEquals("Online" + newline + "Listeners: 12 (9 unique)" + newline + "Peak listeners: 40" + newline
                + "Max listeners: 100" + newline + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void aStatusPageErrorShowsWhatIsKnownAndIsNotAskedAgain() throws Exception
    {
        // A 500 answer: the dialog still shows the title and hides the status text.
        String stream = serve(500, "error");
        for (String page : PAGES)
        {
            // Reset per page, because the one server serves both loops.
            statusRequests.set(0);
            Activity activity = open(page, stream).get();
            Dialog dialog = showInfo(activity, 0);
            assertEquals("Track 0", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // Each page keeps the failed URL in its own field; showing the info again makes no
            // second request, so the counter stays at 1.
            assertEquals(stream, page.equals("Audio95203") ? ((Audio95203)activity).lastHtml : ((Audio95204)activity).lastBadHtml);
            dialog = showInfo(activity, 0);
            assertEquals("Track 0", text(dialog, R.id.title_text));
            assertEquals(1, statusRequests.get());
        }
    }

    @Test
    public void unreadableInfoSaysSoAndCancellingTheProgressCancelsTheTask() throws Exception
    {
        for (String page : PAGES)
        {
            // The first row's file is expected to be unreadable, giving a toast instead of a
            // dialog; the second row is used for the cancel check.
            Activity activity = open(page, "missing.wav", "http://example.invalid/slow.mp3").get();
            showInfo(activity, 0);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

            List<Runnable> waiting = new ArrayList<>();
            // Tasks are queued and never run, so the progress dialog stays up and the task is
            // still pending when cancelled.
            ShadowPausedAsyncTask.overrideExecutor(waiting::add);
            activity.onContextItemSelected(Host.trackMenu(activity, 1, INFO));
            ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Each page keeps its task in a field with a different name.
            TrackInfoTask task = page.equals("Audio95203") ? ((Audio95203)activity).trackInfoTask : ((Audio95204)activity).pendingTask;
            progress.cancel();
            // Idling the main looper lets the cancel handling run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            // Tasks run at once again for the next page.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
    }

    @Test
    public void theInfoDialogAndItsScrollComeBackWhenTheScreenIsRecreated() throws Exception
    {
        for (String page : PAGES)
        {
            ActivityController<? extends Activity> controller = open(page);
            Playlist playlist = Host.playlist(page, "http://example.invalid/long.mp3");
            // 200 copies of the line make the description tall enough to scroll to 300.
            playlist.getItem(0).description = String.join("\n", Collections.nCopies(200, "A long story about the dance."));
            host.loaded(page, playlist);
            Dialog dialog = showInfo(controller.get(), 0);
            // Idled so the dialog is laid out before scrolling.
            shadowOf(Looper.getMainLooper()).idle();
            dialog.findViewById(R.id.scrollview).scrollTo(0, 300);
            // Recreating runs the lifecycle again; the dialog must come back showing, with the
            // same title and the saved scroll position.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Track 0", text(dialog, R.id.title_text));
            assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
        }
    }

    @Test
    public void statusPagesWithoutTheSixNumbersAreRefusedAndTheSongIsOptional()
    {
        // Fewer than six numbers, or a non-number among the six, makes parse return null; six
        // numbers with nothing after them give status and bitrate from fields 1 and 5, and an
        // empty current song rather than null.
        assertNull(ShoutcastInfo.parse("<html><body>1,1,5</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>one,1,5,10,2,128,Song</body></html>"));
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,0,5,10,2,64</body></html>");
        assertEquals(0, info.status);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getCurrentSong());
    }
}
