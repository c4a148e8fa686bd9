/*
 * Robolectric tests for moving between screens: the Dashboard list of pages, each page's track
 * list and player controls, and the About screen reached from every options menu. setUp builds the
 * Dashboard, and openPage clicks one of its list rows, reads the intent the Dashboard started and
 * builds the activity it names. Pages are therefore reached the way a user reaches them, and the
 * About test opens it from all three screens.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    private Host host;
    /**
     * Built before every test; openPage and the About test start from it.
     */
    private Dashboard dashboard;

    @Before
    public void setUp()
    {
        host = new Host();
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    /**
     * The started intent's component is resolved to a class at run time, so the clicked row alone
     * decides which page opens.
     */
    private Activity openPage(int position) throws Exception
    {
        ListView pages = (ListView)dashboard.findViewById(android.R.id.list);
        shadowOf(pages).performItemClick(position);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> page = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        // The page is built with the Dashboard's own intent so it sees whatever that intent
        // carries; host.deliver() runs before the page is checked.
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        host.deliver();
        return activity;
    }

    @Test
    public void launcherListsBothPagesByTitle()
    {
        ListView pages = (ListView)dashboard.findViewById(android.R.id.list);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("Dabka Songs", pages.getAdapter().getItem(0).toString());
        assertEquals("Dabka Drums", pages.getAdapter().getItem(1).toString());
    }

    @Test
    public void tappingAPageOpensItWithItsTracksAndTheControls() throws Exception
    {
        // Expected row titles per page in Dashboard order: index 0 is Dabka Songs, 1 is Dabka
        // Drums.
        String[][] titles = {{"Dabke Intro", "Dabke Circle", "Dabke Finale"}, {"Tabl Slow", "Tabl Fast"}};
        for (int page = 0; page < 2; page++)
        {
            Activity activity = openPage(page);
            assertEquals(page == 0 ? "Dabka Songs" : "Dabka Drums", activity.getTitle().toString());
            RecyclerView tracks = (RecyclerView)activity.findViewById(R.id.recycler);
            assertEquals(titles[page].length, tracks.getAdapter().getCount());
            for (int i = 0; i < titles[page].length; i++)
            {
                assertEquals(titles[page][i], ((AudioItem)tracks.getAdapter().getItem(i)).title);
            }
            // The first row's view is built with no recycled view and must show the same title as
            // its item.
            View row = tracks.getAdapter().getView(0, null, tracks);
            assertEquals(titles[page][0], ((TextView)row.findViewById(R.id.title)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
            // Up navigation must be on, and choosing home must start the Dashboard.
            assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutOpensFromEachMenuWithTheVersionAndItsUpArrowClosesIt() throws Exception
    {
        // The About check runs from the Dashboard and from both pages.
        Activity[] screens = {dashboard, openPage(0), openPage(1)};
        for (Activity screen : screens)
        {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.about));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
            AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
            assertEquals("Version 1.0", ((TextView)about.findViewById(R.id.app_version)).getText().toString());
            assertEquals("About Audio Player", about.getActionBar().getTitle().toString());
            // The About screen must show the version and its own title, keep the banner hidden,
            // and finish itself when Up is chosen.
            assertEquals(View.GONE, about.findViewById(R.id.andromo_banner).getVisibility());
            assertTrue((about.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(about.isFinishing());
        }
    }
}
