/*
 * Keeps one CacheItem per source URI in insertion order. Setters create a record on first use,
 * while getters answer unknown URIs with the shared empty record and never add one. Only real
 * status changes reach the single listener. writeToParcel and CREATOR share one fixed field order,
 * which is also the file format AudioCacheSaver writes and AudioCacheLoader reads, so the two must
 * change together.
 */
package com.fennorex.dabkalibanaisewithout;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records in memory; it travels between the cache services as a Parcelable. Files go in
 * the audio directory under the app's cache dir.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    /**
     * A shared instance with no records.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps records in the order first added, so a parcel round trip preserves that
     * order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Only one listener is kept; setting another replaces it, and null turns notifications off.
     */
    private OnStatusChangeListener listener;

    /** The record of the URI, added when there is none. */
    private CacheItem record(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // Unknown URIs get the shared empty record (path "", status NONE, progress 0) without
        // being added, so contains stays false for them.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String uri, int progress, CacheItem.Status status)
    {
        // Progress is stored before setStatus runs, so a listener reacting to the status already
        // sees the new progress.
        record(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        // Changing progress alone never notifies the listener.
        record(uri).progress = progress;
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = record(uri);
        // Repeating a status is silent: setting DOWNLOADING twice notifies once. A new record
        // starts at NONE, so setting NONE on it adds the record without a callback.
        if (item.status != status)
        {
            item.status = status;
            if (listener != null) listener.onStatusChange(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path)
    {
        record(uri).path = path;
    }

    @Override
    public String getCacheDirectory()
    {
        // Needs AndromoApplication.appContext to be set; the directory is not created here.
        return new File(AndromoApplication.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri)
    {
        // Answers the same as contains: a record counts even while its file is not downloaded.
        return contains(uri);
    }

    @Override
    public CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public void setDownloaded(String uri, boolean value)
    {
        record(uri).downloaded = value;
    }

    @Override
    public String getFilePath(String uri)
    {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri)
    {
        // An unknown URI has path "", whose file name is also "".
        return new File(getFilePath(uri)).getName();
    }

    /** e.g. http://host/show/ep1.mp3 gives <cache dir>/audio/<hash of the URI>_ep1.mp3. */
    @Override
    public String createPath(String uri)
    {
        // getLastPathSegment returns the decoded segment, e.g. my%20song.mp3 becomes "my
        // song.mp3", or null when the URI has no path.
        String name = Uri.parse(uri).getLastPathSegment();
        // The hex of the URI's hashCode keeps two URIs with the same last segment apart. Every
        // character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
        // "my song.mp3" turns into my_song.mp3. Without a segment the name is the hex alone.
        name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count comes first so CREATOR knows how many records follow; the field order inside
        // each record must match CREATOR's reads exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // The status goes by name, so renaming a constant makes valueOf throw for files saved
            // earlier, which AudioCacheLoader reports as ERROR.
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // A count of 0 gives an empty map; a key that repeats fills the same record, with the
            // later values winning.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.record(in.readString());
                item.path = in.readString();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
