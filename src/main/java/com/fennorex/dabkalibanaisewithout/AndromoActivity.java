/*
 * Gives every screen the same start: onCreate lets the subclass set its layout, then, when the
 * subclass enables it, adopts the layout's toolbar as the action bar and turns on the up arrow
 * when a parent screen is reachable. onPostCreate then hands the theme's primary colour to
 * onToolbarSwatchReady, which subclasses may override. The options menu always adds the app menu.
 * Its About item opens the about screen, and the up arrow restarts the first named parent screen
 * and closes this one. The abstract questions are asked afresh at each of these steps.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, its toolbar and up arrow, and the app menu
 * with the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Null unless isToolbarEnabled returned true during onCreate and the layout holds a view with
     * id toolbar.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The screens the up arrow leads to; the first is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once onCreate is done with the toolbar colour and a tint, -1 for the theme's. */
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar can only be found once the layout is in
        // place.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null when no toolbar was adopted and the theme has none, so the up
        // arrow is set only when an action bar exists and isParentReachable agrees.
        if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so a subclass overriding onToolbarSwatchReady can rely on the
        // toolbar field already being set.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Always passes false for the flag, so both overloads inflate the same menu.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds the app menu after the screen's own items; the flag is not used here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        inflater.inflate(R.menu.app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // Relies on getParentClassNamesArray holding at least one name whenever
            // isParentReachable is true. FLAG_ACTIVITY_CLEAR_TOP returns to an existing instance
            // of that screen in the task and closes the screens above it, instead of stacking a
            // new copy.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing here keeps this screen from staying behind the parent it just opened.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentChecker
    {
        /** True when the activity names a screen to go up to. */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            // An empty array gives false, so this reports only whether a parent is named, not
            // whether that screen exists.
            return activity.getParentClassNamesArray().length > 0;
        }
    }
}
