// Stub: stand-in for the support library's MultiDex. From API 21 on the runtime loads every dex
// itself, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex
{
    /**
     * Empty body, unlike the library, which installs secondary dex files below API 21.
     */
    public static void install(Context context)
    {
    }
}
