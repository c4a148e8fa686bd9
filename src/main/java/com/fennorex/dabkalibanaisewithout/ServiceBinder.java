/*
 * Constrains the service type at construction; the stored reference is still a
 * WeakReference<Service>.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.Service;

public class ServiceBinder<T extends Service> extends LocalBinder
{
    public ServiceBinder(T service)
    {
        super(service);
    }
}
