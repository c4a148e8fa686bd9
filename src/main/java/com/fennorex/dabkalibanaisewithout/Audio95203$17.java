package com.fennorex.dabkalibanaisewithout;

/**
 * After loading: closes dialog 3, fills the track fields from the item and any loaded tags, marks
 * info ready, then shows dialog 2.
 */
final class Audio95203$17
        implements LoadListener
{

    Audio95203$17(Audio95203 audio95203, AudioItem audioitem)
    {
        audio = audio95203;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio95203.access$5000(audio);
        audio.trackTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio95203.access$4800(audio);
        audio.trackInfoReady = true;
        Audio95203.access$5200(audio);
        audio.showDialog(2);
    }

    final Audio95203 audio;
    final AudioItem item;
}
