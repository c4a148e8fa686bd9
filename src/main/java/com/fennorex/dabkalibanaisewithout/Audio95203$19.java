package com.fennorex.dabkalibanaisewithout;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio95203$19
        implements Runnable
{

    Audio95203$19(Audio95203 audio95203)
    {
        audio = audio95203;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio95203 audio;
}
