/*
 * Holds one playlist entry and tells the kind of source from the source text alone: http(s) URLs
 * count as remote, and relative names without a scheme count as assets. Two items are the same
 * track when their sources match. Being Parcelable, it can ride in intents such as AudioService's
 * state broadcasts.
 */
package com.fennorex.dabkalibanaisewithout;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. source is an asset name (relative to the playlist folder), a file path,
 * or an http(s) URL; streamType tells a live stream from a file.
 */
public class AudioItem implements Parcelable
{
    /**
     * Its empty source makes isAsset and isRemote both false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    public String title;
    public String description;
    public String source;
    /**
     * These three start as empty text, not null, so a fresh item never writes null for them into a
     * parcel.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public StreamType streamType;

    public AudioItem(String title, String description, String source, StreamType streamType)
    {
        this.title = title;
        this.description = description;
        this.source = source;
        this.streamType = streamType;
    }

    /** The shared "no item", whose source matches no track. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Only the source is compared; title, description and tags are ignored, and a null source
        // matches nothing, not even another null.
        return other != null && source != null && source.equals(other.source);
    }

    /** True for an http or https source, a stream or a downloadable file. */
    public boolean isRemote()
    {
        return source != null && (source.startsWith("http://") || source.startsWith("https://"));
    }

    /** True when the item has a URL worth sharing along with its title. */
    public boolean hasExtra()
    {
        return isRemote();
    }

    /** True for a file bundled in the app's assets. */
    public boolean isAsset()
    {
        return source != null && source.length() > 0 && !source.startsWith("/") && !source.contains(":");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(source);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // streamType must be set before parcelling, since name() is called on it; the write order
        // must match CREATOR's reads.
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three reads fill title, description
            // and source in the order they were written; the stream type is read last and set
            // afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
