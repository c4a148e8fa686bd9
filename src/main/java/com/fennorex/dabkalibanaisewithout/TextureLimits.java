/*
 * Static, process-wide limits; every reader sees the last values written.
 */
package com.fennorex.dabkalibanaisewithout;

/**
 * The largest bitmap the GPU takes, as read by MaxTextureSizeLinearLayout; 2048 until then.
 */
public class TextureLimits
{
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
