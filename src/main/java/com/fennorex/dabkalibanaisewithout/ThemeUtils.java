/*
 * Looks up theme attributes and pulls a style's active and inactive colours through a two-entry
 * TypedArray.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from the toolbar theme it names.
 */
public class ThemeUtils
{
    /**
     * Index 0 is the active colour and index 1 the inactive one; the getColorFromArray overloads
     * read by these positions, so the order must stay as it is.
     */
    private static final int[] TOOLBAR_COLORS = {R.attr.colorPrimary, R.attr.colorInactive};

    /** The resource id the theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another resource
        // resolves to its final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The active and inactive colours of a style such as the toolbar theme. */
    public static TypedArray obtainThemeArray(Context context, int styleResId)
    {
        return context.obtainStyledAttributes(styleResId, TOOLBAR_COLORS);
    }

    /** The active colour, white when the style has none. */
    public static int getColorFromArray(TypedArray array)
    {
        int color = array.getColor(0, 0xFFFFFFFF);
        // Both overloads recycle the array, so an array from obtainThemeArray can be read once;
        // take a new one for the other colour.
        array.recycle();
        return color;
    }

    /** The inactive colour, or the given colour when the style has none. */
    public static int getColorFromArray(TypedArray array, int fallback)
    {
        int color = array.getColor(1, fallback);
        array.recycle();
        return color;
    }
}
