// Stub: stand-in for the support library's PreferenceFragmentCompat; onCreatePreferences is where a
// subclass adds its preferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment
{
    /**
     * Never called here, unlike the library, whose onCreate calls it.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
