package com.fennorex.dabkalibanaisewithout;

/**
 * Path with no tag lookup: ends like a null TrackInfo load, but access$5200 runs before the track
 * fields are set.
 */
final class Audio95203$18
        implements Runnable
{

    Audio95203$18(Audio95203 audio95203, AudioItem audioitem)
    {
        audio = audio95203;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio95203.access$5000(audio);
        Audio95203.access$5200(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio95203.access$4800(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    final Audio95203 audio;
    final AudioItem item;
}
