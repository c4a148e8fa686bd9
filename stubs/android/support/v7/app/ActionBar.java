// Stub: stand-in for the support library's ActionBar under the short names the app calls; each
// call hands on to the framework action bar.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar)
    {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a()
    {
        bar.show();
    }

    /** Shows the title. */
    public void b()
    {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows the up arrow. */
    public void a(boolean showHomeAsUp)
    {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled)
    {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Uses the logo in place of the icon. */
    public void c(boolean useLogo)
    {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Sets the title. */
    public void a(CharSequence title)
    {
        bar.setTitle(title);
    }
}
