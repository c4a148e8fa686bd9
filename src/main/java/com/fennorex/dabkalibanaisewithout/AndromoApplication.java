/*
 * Application subclass that enables multidex and stores the application context and resources in
 * static fields for code that has no Context of its own. It also forces several singletons and an
 * initializer to run at process start, in a fixed order.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

@SuppressWarnings("unused")
public class AndromoApplication extends AirBopApplication
{
    private a bus;
    static Context appContext;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex.install needs the base context attached, so it must follow
        // super.attachBaseContext.
        super.attachBaseContext(base);
        // Enable Multidex support
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.bus = a.a;
        this.resources = getResources();
        this.appContext = getApplicationContext();

        // Touch the singleton holders so their instances are created early
        Analytics analytics1 = Analytics.Holder.INSTANCE;
        Analytics analytics2 = Analytics.Holder.INSTANCE;
        Analytics analytics3 = Analytics.Holder.INSTANCE;
        Analytics analytics4 = Analytics.Holder.INSTANCE;

        // Initialize our own stuff
        Initializer.init();

        // Settings2's holder is read only after Initializer.init() has returned.
        Settings2 settings1 = Settings2.Holder.INSTANCE;
        Settings2 settings2 = Settings2.Holder.INSTANCE;
    }
}
