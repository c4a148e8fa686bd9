/*
 * Gives in-process clients the service object from the IBinder they receive, holding it weakly so
 * the binder does not keep the service alive.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: they reach the service through serviceRef.
 */
public class LocalBinder extends Binder
{
    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
