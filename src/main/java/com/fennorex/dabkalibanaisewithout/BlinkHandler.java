/*
 * A tick re-posts itself on a main-thread Handler, so the runnable keeps repeating until stop
 * removes the pending tick.
 */
package com.fennorex.dabkalibanaisewithout;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second between start and stop.
 */
public class BlinkHandler
{
    private static final long INTERVAL = 500;

    /**
     * Bound to the main looper, so the runnable runs on the UI thread whichever thread calls
     * start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            // Re-posting itself keeps the tick going until stop removes it.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkHandler(Runnable blink)
    {
        this.blink = blink;
    }

    public void start()
    {
        // Removing a pending tick first keeps a second start from running two ticks at once; the
        // first blink comes after the interval, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop()
    {
        // Nothing stays pending, so the runnable does not run again until the next start.
        handler.removeCallbacks(tick);
    }
}
