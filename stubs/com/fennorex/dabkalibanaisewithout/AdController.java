// Stand-in: ads are not rebuilt; the banner space stays empty and nothing is loaded.
package com.fennorex.dabkalibanaisewithout;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdController
{
    public static void attachBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void resume()
    {
    }
}
