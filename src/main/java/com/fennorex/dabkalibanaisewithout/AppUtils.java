/*
 * Works out a screen's title from the label resource its manifest entry declares, with the app
 * name for a screen that has none.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils
{
    /** The page's title resource: its label in the manifest, or 0 when it has none. */
    public static int getPageId(Activity activity)
    {
        try
        {
            // labelRes is 0 when the manifest gives the label as plain text or gives none, so both
            // cases end up with the app name in getPageTitle.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An activity missing from the manifest gets the same 0.
            return 0;
        }
    }

    /** The page's title, or the app name for a page without one. */
    public static String getPageTitle(Context context, int pageId)
    {
        // Any id of 0 or below picks app_name; e.g. getPageId's 0 for an unlabelled page shows the
        // app name.
        return context.getString(pageId > 0 ? pageId : R.string.app_name);
    }
}
