/*
 * Holds an ordered, mutable track list and a cursor, currentIndex, that advance, moveToPrevious
 * and shuffle move according to the shuffle and repeat modes. Playlists are made in three ways:
 * PlaylistBuilder reads a page's resource arrays but skips podcast rows, PlaylistExpander reads
 * the same arrays and fetches each podcast feed over HTTP to add its episodes, and PlaylistLoader
 * restores one saved as JSON. PlaylistLoader also writes playlists, so a field that must survive a
 * restart has to appear both in save and in getPlaylist. The loader and expander block on file or
 * network I/O, and their state and cancel flags are volatile so another thread can poll or set
 * them.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio page, the current track and the play modes. A page's tracks come from
 * four string arrays (files, titles, descriptions, types), where a type is "asset" (a file in
 * assets/folder, the folder being the first part of the id), "url", "stream" (a live stream) or
 * "podcast" (an RSS feed whose episodes become tracks when the playlist is expanded).
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { MANUAL, AUTOMATIC }

    /** MANUAL for the user's next button, COMPLETED when a track ends, ERROR when it failed. */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    static final String TYPE_STREAM = "stream";
    static final String TYPE_PODCAST = "podcast";

    public final String id;
    public String title;
    public final String folder;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex does no range check, so getCurrentItem returns
     * null for any out-of-range value.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = items;
        // The folder is the part of the id before the first '/', e.g. "music/page1" gives "music";
        // a null id, an id without a slash or one starting with '/' gives "".
        this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** True for the row of the current track. */
    public boolean isPlayableIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getSource(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfSource(String source)
    {
        // Linear search on the exact source string; when sources repeat the first match wins, and
        // -1 means none matched.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).source.equals(source)) return i;
        }
        return -1;
    }

    /**
     * Moves to the track that follows. A completed track is played again with ONE_TRACK; after the
     * last track the list starts over with ALL_TRACKS and otherwise stays put. Returns false when
     * there is no track to move to.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty()) return false;
        // With ONE_TRACK only a natural completion replays the track; a MANUAL or ERROR advance
        // still moves on, so a failing track is not retried forever.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        // E.g. with 5 tracks and currentIndex 3 the index becomes 4; at 4 the end is reached and
        // the repeat mode decides. From -1 this starts at 0.
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // Past the end without ALL_TRACKS the index stays on the last track and false is returned.
        if (repeatMode != RepeatMode.ALL_TRACKS) return false;
        // A shuffled list is played in a new order on each round.
        if (shuffleMode == ShuffleMode.SHUFFLE) Collections.shuffle(items);
        currentIndex = 0;
        return true;
    }

    /** Moves to the track before; from the first to the last only with ALL_TRACKS. */
    public boolean moveToPrevious()
    {
        if (currentIndex > 0 && !items.isEmpty())
        {
            // Math.min clamps an index past the end to the last track, e.g. 7 in a 5-track list
            // gives min(7, 5) - 1 = 4 rather than 6.
            currentIndex = Math.min(currentIndex, items.size()) - 1;
            return true;
        }
        // Reached from index 0 or -1; under ALL_TRACKS both wrap to the last track.
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
        currentIndex = items.size() - 1;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle()
    {
        // The current item is found again with indexOf after the shuffle so the cursor follows it
        // to its new position; with no current track the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** True when both hold the same sources in the same order. */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++)
        {
            // Compared pair by pair with AudioItem.isSameTrack, so the same tracks in another
            // order do not count as equal.
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    /** True for the same page's playlist, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other)
    {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very playlist object. */
    public boolean matches(Object other)
    {
        return other == this;
    }

    /** Nothing is shared between playlists, so there is nothing to check before matching them. */
    public static void verify()
    {
    }

    /** True when a track type of the page is a podcast feed, which must be expanded. */
    public static boolean needsExpansion(Context context, int typesResId, int filesResId)
    {
        // A single podcast row is enough, e.g. types {"asset", "podcast"} returns true.
        for (String type : context.getResources().getStringArray(typesResId))
        {
            if (TYPE_PODCAST.equals(type)) return true;
        }
        return false;
    }

    static AudioItem track(String file, String title, String description, String type)
    {
        // Only "stream" yields a STREAM item; "asset", "url" and any other type become FILE items,
        // with the file string as the source.
        return new AudioItem(title, description, file, TYPE_STREAM.equals(type) ? StreamType.STREAM : StreamType.FILE);
    }

    private static String at(String[] values, int index)
    {
        // Missing entries read as "": a titles array that is null or shorter than files gives
        // empty titles instead of an exception. The index must be non-negative.
        return values != null && index < values.length ? values[index] : "";
    }

    public static class PlaylistBuilder
    {
        /**
         * Becomes the built playlist's id, which also sets its folder and what isSamePlaylist
         * compares.
         */
        public String storageKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context)
        {
        }

        /** Adds the page's tracks from its arrays; podcast feeds are left to the expander. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // Iteration follows files, so entries of the other arrays beyond its length are
            // ignored.
            for (int i = 0; i < files.length; i++)
            {
                // Podcast rows are skipped, so a page made only of feeds builds an empty playlist;
                // PlaylistExpander is the path that includes them.
                if (!TYPE_PODCAST.equals(at(types, i))) items.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        public Playlist build()
        {
            // The list is copied, so later withResources calls on this builder do not change
            // playlists already built; title, description and the other metadata stay null.
            Playlist playlist = new Playlist(storageKey, new ArrayList<>(items));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time of saving, and loads it back.
     */
    public static class PlaylistLoader
    {
        public enum CancelMode { NONE, CANCEL }

        private enum State { PENDING, RUNNING, DONE }

        /**
         * Volatile so another thread can set CANCEL while load runs; load checks it once, after
         * reading the file and before parsing it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * PENDING until load or save starts, RUNNING during it, DONE afterwards even when it
         * threw.
         */
        private volatile State state = State.PENDING;
        /**
         * Set when the file is not valid JSON or lacks a timestamp, or when getPlaylist meets a
         * bad track or enum name.
         */
        private boolean failed;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        /**
         * Needed for save, which reads this playlist; an instance from the no-argument constructor
         * can only load.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        /** Reads the file; a file that is not a saved playlist leaves hasFailed true. */
        public void load(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // A missing or unreadable file throws an IOException to the caller instead of setting
            // failed; only bad JSON sets failed.
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename)))
            {
                String text = new String(readAll(in), StandardCharsets.UTF_8);
                // A cancel leaves json null, so getPlaylist returns null without failed being set.
                if (isCancelled()) return;
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e)
            {
                failed = true;
            }
            finally
            {
                state = State.DONE;
            }
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context)
        {
            // Both checks are needed: a file without a timestamp still leaves json set, and only
            // failed marks it unusable.
            if (json == null || failed) return null;
            try
            {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject t = tracks.getJSONObject(i);
                    // A track without a source throws and fails the whole load; missing title and
                    // description become "" and a missing streamType becomes FILE.
                    AudioItem item = new AudioItem(t.optString("title"), t.optString("description"), t.getString("source"),
                        StreamType.valueOf(t.optString("streamType", StreamType.FILE.name())));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(json.has("id") ? json.getString("id") : null, items);
                // Absent playlist fields come back as null because optString is given a null
                // fallback.
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.className = json.optString("className", null);
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // caught below like a JSON error.
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
                p.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", AudioService.PlaybackState.Stopped.name()));
                // The index is restored as saved without checking it against the track count;
                // getCurrentItem then gives null for an out-of-range value.
                p.currentIndex = json.optInt("currentIndex", -1);
                return p;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                failed = true;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // The file is opened, and so emptied, before the JSON is built; saving does not change
            // failed or timestamp.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename)))
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and load back as null through optString.
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("className", playlist.className);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // Null artist, album or year are left out here too, but come back from
                    // getPlaylist as "", not null.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("source", item.source)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year).put("streamType", item.streamType.name()));
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                // JSON errors are rethrown as IOException so callers handle one failure type;
                // state still becomes DONE in the finally block.
                throw new IOException(e);
            }
            finally
            {
                state = State.DONE;
            }
        }
    }

    /**
     * Builds a page's tracks from its arrays. A podcast entry is an RSS feed: each episode with an
     * enclosure becomes a track, and the channel fills description, category, author and artwork.
     */
    public static class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, DONE }

        /**
         * Channel metadata filled by readFeed; when a page has several feeds they share these
         * fields, and the rules in readFeed decide which value wins.
         */
        public String description;
        public String category;
        public String author;
        public String artwork;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * Volatile so a cancel from another thread is seen by the loops in expand and readFeed,
         * which stop at their next step.
         */
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = State.RUNNING;
            try
            {
                // Rows are handled in page order, so plain tracks and feed episodes are
                // interleaved as the arrays list them, each feed's episodes in the feed's own
                // order.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    if (TYPE_PODCAST.equals(at(types, i))) readFeed(files[i]);
                    else items.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // The first feed error stops the expansion, and build then returns null,
                // discarding the tracks gathered so far.
                failed = true;
            }
            finally
            {
                state = State.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when a feed could not be read or the work was cancelled. */
        public Playlist build()
        {
            // A cancelled expansion returns null even if every row was done.
            if (failed || cancelled) return null;
            // The modes keep their defaults (SEQUENTIAL, OFF, AUTOMATIC), unlike PlaylistBuilder,
            // which copies its own.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try
            {
                // An error status ends the whole expansion through the IOException catch in
                // expand.
                if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(connection.getInputStream(), null);
                // Null while the parser is outside an item; this is how channel tags are told
                // apart from episode tags.
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                {
                    String name = parser.getName();
                    // End tags are handled before the START_TAG filter below; an item whose
                    // enclosure gave no url is dropped.
                    if (event == XmlPullParser.END_TAG && "item".equals(name))
                    {
                        if (episode.source != null) items.add(episode);
                        episode = null;
                    }
                    if (event != XmlPullParser.START_TAG) continue;
                    // An episode starts as a FILE item with empty title and description and no
                    // source until its enclosure supplies the url attribute. Outside items, an
                    // image href attribute and a category text attribute always overwrite, while
                    // description, category, author and url text only fill fields that are still
                    // null; inside items, title and description text go to the episode. nextText
                    // leaves the parser on the end tag, so the loop's next() carries on after the
                    // element.
                    if ("item".equals(name)) episode = new AudioItem("", "", null, StreamType.FILE);
                    else if ("enclosure".equals(name) && episode != null) episode.source = parser.getAttributeValue(null, "url");
                    else if ("image".equals(name) && episode == null && parser.getAttributeValue(null, "href") != null) artwork = parser.getAttributeValue(null, "href");
                    else if ("category".equals(name) && episode == null && parser.getAttributeValue(null, "text") != null) category = parser.getAttributeValue(null, "text");
                    else if ("title".equals(name) && episode != null) episode.title = parser.nextText().trim();
                    else if ("description".equals(name) && episode != null) episode.description = parser.nextText().trim();
                    else if ("description".equals(name) && description == null) description = parser.nextText().trim();
                    else if ("category".equals(name) && episode == null && category == null) category = parser.nextText().trim();
                    else if ("author".equals(name) && episode == null && author == null) author = parser.nextText().trim();
                    else if ("url".equals(name) && episode == null && artwork == null) artwork = parser.nextText().trim();
                }
            }
            finally
            {
                // Runs even when parsing throws, so every feed's connection is released.
                connection.disconnect();
            }
        }
    }

    /** Everything the stream holds. */
    static byte[] readAll(InputStream in) throws IOException
    {
        // Reads to the end of the stream into memory and leaves closing the stream to the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
