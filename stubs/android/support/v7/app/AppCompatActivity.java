// Stub: stand-in for the support library's AppCompatActivity, with only the members this app
// calls. It is a framework Activity and hands the toolbar to the framework action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on each call, unlike the library, which keeps returning one instance.
        return bar != null ? new ActionBar(bar) : null;
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }
}
