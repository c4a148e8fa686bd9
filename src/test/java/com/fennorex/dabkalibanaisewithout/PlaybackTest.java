/*
 * Drives playback through the two track pages as a user would and checks both the AudioService and
 * the views. Each test gets a fresh Host; open() builds a page and runs what it started, and the
 * tap, click and menu helpers each end with host.deliver(), so every service start and posted step
 * is done before the next assertion. idle() moves the main looper's clock, which is how track
 * progress, blinking and track endings are reached. Most tests loop over both pages with the same
 * host, so what one page leaves in the services or saved settings carries into the next.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * PAGES and TITLES match by index: TITLES[page] are the track titles the tests expect that
     * page to list, in order.
     */
    private static final List<Class<? extends Activity>> PAGES = List.of(Audio95203.class, Audio95204.class);
    private static final String[][] TITLES = {{"Dabke Intro", "Dabke Circle", "Dabke Finale"}, {"Tabl Slow", "Tabl Fast"}};

    /**
     * Built anew before each test; its services are the ones the pages bind.
     */
    private Host host;

    @Before
    public void setUp()
    {
        host = new Host();
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> page) throws Exception
    {
        // setup() takes the page through create, start and resume; deliver() then runs the
        // services it started before the test goes on.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page).setup();
        host.deliver();
        return controller;
    }

    private void tapTrack(Activity activity, int index) throws Exception
    {
        RecyclerView tracks = (RecyclerView)activity.findViewById(R.id.recycler);
        // The row view comes fresh from the adapter, unattached; the click listener it was given
        // is what starts playback.
        tracks.getAdapter().getView(index, null, tracks).performClick();
        host.deliver();
    }

    private void click(Activity activity, int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(Activity activity, int id) throws Exception
    {
        // A bare menu item holding only the id is all the page's option handler reads here.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.deliver();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void idle(long milliseconds)
    {
        // Advances the main looper's clock, running every delayed post that falls due within the
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception
    {
        for (int page = 0; page < 2; page++)
        {
            Activity activity = open(PAGES.get(page)).get();
            tapTrack(activity, 1);
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            assertEquals(TITLES[page][1], host.audio.getCurrentItem().title);
            assertEquals(TITLES[page][1], text(activity, R.id.track_title));
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            // 5500 ms in, the time shows whole seconds, "0:05", and the 90000 ms total shows
            // "1:30".
            idle(5500);
            assertEquals("0:05", text(activity, R.id.time_current));
            assertEquals("1:30", text(activity, R.id.time_total));
            // The bar is expected near 5000 rather than 5500, within 100.
            assertEquals(5000, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress(), 100);
        }
    }

    @Test
    public void pauseBlinksTheTimeStopRewindsAndPreviousNextMoveThePlayer() throws Exception
    {
        for (int page = 0; page < 2; page++)
        {
            Activity activity = open(PAGES.get(page)).get();
            tapTrack(activity, 0);
            click(activity, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            // Two samples 500 ms apart must differ, which shows the paused time is blinking.
            idle(500);
            int first = time.getVisibility();
            idle(500);
            assertTrue(first != time.getVisibility());

            click(activity, R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            // Playing again ends the blink with the time left shown.
            assertEquals(View.VISIBLE, time.getVisibility());
            click(activity, R.id.next);
            assertEquals(TITLES[page][1], text(activity, R.id.track_title));
            click(activity, R.id.prev);
            assertEquals(TITLES[page][0], host.audio.getCurrentItem().title);

            // 3000 ms of play first, so stop has a position to rewind from.
            idle(3000);
            menu(activity, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(0, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress());
        }
    }

    @Test
    public void previousAndNextOnAPageTheServiceDoesNotPlayOnlyMoveTheSelection() throws Exception
    {
        Activity songs = open(Audio95203.class).get();
        tapTrack(songs, 0);
        Activity drums = open(Audio95204.class).get();
        // The service plays the songs page; the drums page's next only moves its own selection,
        // and the service keeps its first song.
        click(drums, R.id.next);
        click(drums, R.id.next);
        assertEquals(TITLES[0][0], host.audio.getCurrentItem().title);
        RecyclerView tracks = (RecyclerView)drums.findViewById(R.id.recycler);
        View row = tracks.getAdapter().getView(1, null, tracks);
        // The selected row's title is drawn bold.
        assertEquals(android.graphics.Typeface.BOLD, ((TextView)row.findViewById(R.id.title)).getTypeface().getStyle());
    }

    @Test
    public void previousAndNextWithoutAPlaylistSayThereIsNone() throws Exception
    {
        for (Class<? extends Activity> page : PAGES)
        {
            // While the page's playlist manager is loading, the page has no playlist yet.
            String manager = "com.fennorex.dabkalibanaisewithout." + page.getSimpleName() + ".PlaylistManager";
            // The status is written before the page is built, so the page reads it on creation;
            // the page is not built through open(), which would run its started services first.
            host.app.getSharedPreferences(manager, 0).edit().putString("STATUS", "LOADING").commit();
            Activity activity = Robolectric.buildActivity(page).setup().get();
            click(activity, R.id.next);
            assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
            // Cleared so the second check cannot pass on the first toast's text.
            ShadowToast.reset();
            click(activity, R.id.prev);
            assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        for (Class<? extends Activity> page : PAGES)
        {
            Activity activity = open(page).get();
            tapTrack(activity, 0);
            SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
            // Calls the listener as a drag does, with fromUser true, at 42000 ms.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
            // idle(0) runs the work posted for now without moving the clock.
            idle(0);
            assertEquals(42000, host.audio.getPosition(), 100);
            // 42000 ms shows as "0:42".
            assertEquals("0:42", text(activity, R.id.time_current));
        }
    }

    @Test
    public void repeatAndShuffleCycleShowAreSavedAndSurviveLeavingTheScreen() throws Exception
    {
        for (Class<? extends Activity> page : PAGES)
        {
            ActivityController<? extends Activity> controller = open(page);
            Activity activity = controller.get();
            ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
            // Taps cycle repeat from off: current song, all songs, then off again, each announced
            // by a toast.
            click(activity, R.id.indicator_repeat);
            assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            click(activity, R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            click(activity, R.id.indicator_repeat);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            click(activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            // Set through the menu so the saved repeat mode is all tracks when the page is
            // destroyed.
            menu(activity, R.id.repeat_mode_all);
            controller.pause().stop().destroy();

            Activity again = open(page).get();
            // A popup's menu gives a real Menu for the page to fill and mark as checked.
            Menu menu = new PopupMenu(again, again.findViewById(R.id.play)).getMenu();
            again.onCreateOptionsMenu(menu);
            again.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            // Playing a track carries the saved modes into the service.
            tapTrack(again, 0);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
            // Reset so the next page starts with repeat and shuffle off, which its first toast
            // checks rely on.
            menu(again, R.id.shuffle_mode_off);
            menu(again, R.id.repeat_mode_off);
        }
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception
    {
        Activity activity = open(Audio95203.class).get();
        menu(activity, R.id.repeat_mode_single);
        tapTrack(activity, 2);
        // Single repeat: 91000 ms runs past the 90000 ms end, and the last track plays again.
        idle(Host.TRACK_LENGTH + 1000);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals(TITLES[0][2], host.audio.getCurrentItem().title);

        menu(activity, R.id.repeat_mode_all);
        // The repeat began about 1000 ms ago, so 90000 ms more ends it; with all tracks repeated,
        // the last track wraps to the first.
        idle(Host.TRACK_LENGTH);
        assertEquals(TITLES[0][0], host.audio.getCurrentItem().title);

        menu(activity, R.id.repeat_mode_off);
        tapTrack(activity, 2);
        // With repeat off the last track ends and playback stops.
        idle(Host.TRACK_LENGTH + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
    }

    @Test
    public void menuGoesToTheCurrentTrackAndSharesWhatPlays() throws Exception
    {
        for (int page = 0; page < 2; page++)
        {
            Activity activity = open(PAGES.get(page)).get();
            menu(activity, R.id.goto_current_track);
            // Before any track plays, going to the current track only shows a toast.
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
            tapTrack(activity, 1);
            menu(activity, R.id.share);
            // Share starts an activity whose text names the playing title.
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to " + TITLES[page][1], share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAndTheNextIsTried() throws Exception
    {
        for (int page = 0; page < 2; page++)
        {
            // One-element array so the lambda can count its calls.
            int[] calls = {0};
            // The first source asked for gets no media info, which makes the first track fail;
            // every later source gets a length.
            ShadowMediaPlayer.setMediaInfoProvider(source -> calls[0]++ == 0 ? null : new ShadowMediaPlayer.MediaInfo(Host.TRACK_LENGTH, 0));
            Activity activity = open(PAGES.get(page)).get();
            tapTrack(activity, 0);
            String error = "Unable to play " + TITLES[page][0];
            List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
            // The error goes out as a broadcast extra, and the service moves on to the next track
            // and plays it.
            assertTrue(sent.stream().anyMatch(i -> error.equals(i.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.ERROR_MESSAGE"))));
            assertEquals(TITLES[page][1], host.audio.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());

            // When every track fails, the player stops and the last error stays as the title.
            ShadowMediaPlayer.setMediaInfoProvider(source -> null);
            tapTrack(activity, 0);
            assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
            // One error per track of the page is expected.
            assertEquals(TITLES[page].length, host.audio.errorCount);
            assertEquals("Unable to play " + TITLES[page][TITLES[page].length - 1], text(activity, R.id.track_title));
        }
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgainUnlessAllRepeat() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.storageKey = "Audio95203/playlist";
        Playlist list = builder.withResources(host.app, R.array.Audio95203_track_files, R.array.Audio95203_track_titles,
            R.array.Audio95203_track_descriptions, R.array.Audio95203_track_types).build();
        // A playlist built from the Audio95203 resource arrays is handed to the service directly,
        // with no page involved.
        host.audio.setPlaylist(list);
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX", 0), 0, 1);
        host.deliver();
        // Previous at the first track with repeat off stays on index 0 and keeps playing.
        host.audio.onStartCommand(new Intent(host.audio.getPrevAction()), 0, 1);
        host.deliver();
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all, previous wraps from the first track to the last, index 2 of three.
        host.audio.onStartCommand(new Intent(host.audio.getPrevAction()), 0, 1);
        host.deliver();
        assertEquals(2, list.getCurrentIndex());
        assertFalse(host.audio.isPaused());
    }
}
