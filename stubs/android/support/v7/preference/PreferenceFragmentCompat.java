// Stub: stand-in for the support library's PreferenceFragmentCompat; a() is where a subclass adds
// its preferences.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment
{
    public abstract void a();
}
