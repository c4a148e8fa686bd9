// Stub: stand-in for the support library's ActionBar with the members the app calls; each call
// hands on to the framework action bar.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar)
    {
        this.bar = bar;
    }

    public void show()
    {
        bar.show();
    }

    public void setDisplayShowTitleEnabled(boolean showTitle)
    {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled)
    {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo)
    {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setTitle(CharSequence title)
    {
        bar.setTitle(title);
    }
}
