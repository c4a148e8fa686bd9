/*
 * Stands in for Android around the app's services in Robolectric tests. The constructor makes
 * every media source report a fixed length, creates one AudioCacheService and one AudioService,
 * and registers their binders, so a screen that binds either gets these very instances and a test
 * can read their state. deliver() then drains what the screens started: it idles the main looper,
 * takes the next recorded start and routes it to the bound service, or runs it as an IntentService
 * through handle(). The other helpers act as the user or the system would and call deliver(), so
 * each step is finished before a test asserts.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * Does Android's part for the app under Robolectric: gives each media source a length, binds the
 * services the screens bind and runs the services they start.
 */
final class Host
{
    /**
     * Length in milliseconds given to every source; 90000 ms is what the tests expect to see shown
     * as "1:30".
     */
    static final int TRACK_LENGTH = 90_000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;

    Host()
    {
        // Background work runs where it is started, so each step of a test is finished when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports TRACK_LENGTH with no preparation delay; tests that need
        // failing sources replace this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind to AudioCacheService with this intent gets the cache's own binder from its
        // onBind.
        bind(new Intent(app, AudioCacheService.class), cache);
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The audio binder is registered under the play action, and deliver() tells this bind
        // apart from real starts by that action with no track index.
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
    }

    private void bind(Intent intent, Service service)
    {
        // Robolectric hands this binder to bindService calls for the intent, as a connection to
        // the intent's component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the posted work and every service started so far, until nothing is left. */
    void deliver() throws Exception
    {
        for (Intent intent = next(); intent != null; intent = next())
        {
            String type = intent.getComponent().getClassName();
            // Robolectric records each bindService as a start too: a bind's intent is skipped.
            if (type.equals(AudioService.class.getName()))
            {
                // Any other action, or the play action with a track index, is a real start; the
                // bare play action is the recorded bind.
                if (!intent.getAction().equals(audio.getPlayAction()) || intent.hasExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX"))
                {
                    audio.onStartCommand(intent, 0, 1);
                }
            }
            else if (type.equals(AudioCacheService.class.getName()))
            {
                // The cache's bind intent carries no action, so only starts that have one are
                // passed on.
                if (intent.getAction() != null) cache.onStartCommand(intent, 0, 1);
            }
            else
            {
                // Any other component is taken to be an IntentService and its work is run on this
                // thread.
                handle(intent);
            }
        }
    }

    private Intent next()
    {
        // Idling first runs the work the previous start posted, which may start more services, so
        // deliver() ends only when both the looper and the start queue are empty.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Long-presses a track row, as a user does, and returns the menu item of the group, or null. */
    static MenuItem trackMenu(Activity activity, int position, int group)
    {
        RecyclerView tracks = (RecyclerView)activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row comes fresh from the adapter and is not attached; creating its context menu runs
        // the row's own menu setup into the builder.
        tracks.getAdapter().getView(position, null, tracks).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // The first item in the group is returned; null means the row added nothing in that
            // group.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** Answers the permission request the activity made, as the system's permission screen does. */
    void answerPermissions(Activity activity, boolean granted) throws Exception
    {
        String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting the requested names in the app first makes the activity's later permission
        // checks pass once it gets the answer.
        if (granted) shadowOf(app).grantPermissions(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Activity's non-public result dispatch, given the permission-request prefix, routes the
        // names and results to the activity's permission callback; the request code comes from the
        // request as Robolectric recorded it, a start for result.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, "@android:requestPermissions:", shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, answer, "answer");
        // Runs whatever the activity started in reaction to the answer.
        deliver();
    }

    /** Hands a page the playlist its manager loaded, as the manager does. */
    void loaded(String page, Playlist playlist) throws Exception
    {
        // The playlist is set before the broadcast, so the page's receiver finds it when it
        // reacts.
        setCurrent(page, playlist);
        app.sendBroadcast(new Intent("com.fennorex.dabkalibanaisewithout." + page + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        deliver();
    }

    /** Makes the playlist the one the page's manager holds. */
    static void setCurrent(String page, Playlist playlist)
    {
        // Any page other than "Audio95203" is handed to the Audio95204 manager; the two managers
        // name their setters differently.
        if (page.equals("Audio95203")) Audio95203_PlaylistManager.setCurrentPlaylist(playlist);
        else Audio95204_PlaylistManager.setPlaylist(playlist);
    }

    /** A playlist of the page with the given sources, each of type "url" unless it is an asset. */
    static Playlist playlist(String page, String... sources)
    {
        String[] titles = new String[sources.length];
        String[] types = new String[sources.length];
        for (int i = 0; i < sources.length; i++)
        {
            titles[i] = "Track " + i;
            // A source starting with "http" and ending with "/live" becomes "stream", any other
            // "http" source "url", and anything else "asset".
            types[i] = sources[i].startsWith("http") ? (sources[i].endsWith("/live") ? "stream" : "url") : "asset";
        }
        // Titles are passed as descriptions too; for "Audio95203" the id ends in "95203", the page
        // name from its sixth character on.
        return new Playlist.PlaylistExpander(page + "/playlist_529095_550641_" + page.substring(5), page)
            .expand(sources, titles, titles, types).build();
    }

    /** Runs an IntentService's work for the intent on this thread. */
    static void handle(Intent intent) throws Exception
    {
        // The component must name an IntentService subclass that declares onHandleIntent itself,
        // since getDeclaredMethod does not find inherited methods.
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName());
        // The service is built with the intent and created, then its protected work method is
        // called directly by reflection.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
        // Idling afterwards delivers the broadcasts and posts the work made.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
