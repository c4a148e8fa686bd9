package com.fennorex.dabkalibanaisewithout;

/**
 * Track-info callback: passes results to the activity and keeps the message text only for status
 * codes -3 and -1.
 */
final class Audio95203$16
        implements RemoteTrackInfoTask.ItemCallback
{

    Audio95203$16(Audio95203 audio95203, AudioItem audioitem)
    {
        audio = audio95203;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio95203.access$3000(audio, item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
            case -3:
            case -1:
                // All other status codes leave trackInfoMessage unchanged.
                audio.trackInfoMessage = s;
                break;

            default:
                break;
        }
    }

    final Audio95203 audio;
    final AudioItem item;
}
