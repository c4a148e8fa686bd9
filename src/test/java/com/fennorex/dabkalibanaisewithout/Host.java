package com.fennorex.dabkalibanaisewithout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Does Android's part for the app under Robolectric: gives each media source a length, binds the
 * services the screens bind and runs the services they start.
 */
final class Host
{
    static final int TRACK_LENGTH = 90_000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;

    Host()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cache);
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
    }

    private void bind(Intent intent, Service service)
    {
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
                if (!intent.getAction().equals(audio.getPlayAction()) || intent.hasExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX"))
                {
                    audio.onStartCommand(intent, 0, 1);
                }
            }
            else if (type.equals(AudioCacheService.class.getName()))
            {
                if (intent.getAction() != null) cache.onStartCommand(intent, 0, 1);
            }
            else
            {
                handle(intent);
            }
        }
    }

    private Intent next()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Runs an IntentService's work for the intent on this thread. */
    static void handle(Intent intent) throws Exception
    {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
