/*
 * Looks each setting up again on every call, so a changed preference takes effect at the next
 * call.
 */
package com.fennorex.dabkalibanaisewithout;

import android.preference.PreferenceManager;

/**
 * The cache settings, read from the default preferences of the application context.
 */
public class CachePreferences
{
    /**
     * Keys in the default preferences; while unset, remove-unused reads as true and resume-queued
     * as false.
     */
    static final String KEY_REMOVE_UNUSED = "cache_remove_unused";
    static final String KEY_RESUME_QUEUED = "cache_resume_queued";

    /** True when the sync pass keeps a download only while its file is still there. */
    public static boolean shouldRemoveUnused()
    {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.appContext).getBoolean(KEY_REMOVE_UNUSED, true);
    }

    /** True when the sync pass restarts downloads that were queued. */
    public static boolean shouldResumeQueued()
    {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.appContext).getBoolean(KEY_RESUME_QUEUED, false);
    }
}
