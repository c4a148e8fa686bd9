/*
 * Shows one interstitial ad and runs a caller's completion callback at a moment the subclass
 * picks, while static fields track audio playback state. showInterstitial stores the callback,
 * then runs it before showing, right after showing, or later from onAdOpened or onAdClosed,
 * depending on getCallbackTiming. A single static receiver, registered through
 * registerStateReceiver, watches playback state broadcasts. When a pause is being awaited, it
 * stores the current item. Subclasses supply load, isLoaded, show and the timing value.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean active;
    /**
     * Set only by the receiver, on a Paused broadcast that arrives while awaitingPause is true.
     */
    static AudioItem pendingItem;
    static boolean awaitingPause;
    static Context appContext;
    /**
     * Shared by all instances; null means no receiver is currently registered.
     */
    private static AudioServiceReceiver receiver;
    private Runnable onFinished;
    boolean enabled = true;

    static void registerStateReceiver(Context context) {
        // Prevents registering a second receiver for the same broadcast.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerStateReceiver creates a
            // fresh receiver.
            receiver = null;
        }
    }

    /** Runs the pending callback at most once. */
    private void runCallback() {
        if (onFinished != null) {
            onFinished.run();
            onFinished = null;
        }
    }

    /** Tells when the callback passed to {@link #showInterstitial} is run; one of the {@link CallbackTiming} values. */
    protected abstract int getCallbackTiming();

    protected abstract boolean load(Activity activity);

    public final boolean showInterstitial(Activity activity, Runnable onFinished) {
        this.onFinished = onFinished;
        if (getCallbackTiming() == CallbackTiming.BEFORE_SHOW) {
            runCallback();
            InterstitialManager.onInterstitialDone();
        }
        boolean shown = show(activity);
        // A failed show runs the callback at once, whatever the timing. With BEFORE_SHOW the
        // callback was already cleared, so this runCallback does nothing.
        if (!shown || getCallbackTiming() == CallbackTiming.AFTER_SHOW) {
            runCallback();
            InterstitialManager.onInterstitialDone();
        }
        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    protected void release(Activity activity) {}

    protected final void onAdClosed() {
        // Also covers ON_OPEN in case the open event never came.
        if (getCallbackTiming() == CallbackTiming.ON_CLOSE || getCallbackTiming() == CallbackTiming.ON_OPEN) {
            runCallback();
        }
        InterstitialManager.onInterstitialDone();
    }

    protected final void onAdOpened() {
        if (getCallbackTiming() == CallbackTiming.ON_OPEN) {
            runCallback();
        }
        InterstitialManager.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (!"com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED".equals(action)) return;

            String stateNow = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.STATE");
            // The state extra must name a PlaybackState constant, because valueOf throws on null
            // or unknown names.
            switch (AudioService.PlaybackState.valueOf(stateNow)) {
                case Paused:
                    if (awaitingPause) {
                        pendingItem = intent.getParcelableExtra("com.fennorex.dabkalibanaisewithout.extra.CURRENT_ITEM");
                        // Resetting the flag means only the first pause after a request is
                        // captured.
                        awaitingPause = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
