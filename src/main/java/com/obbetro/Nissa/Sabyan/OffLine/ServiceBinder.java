/*
 * Wraps a service in a binder so a client in the same process can reach the service object itself.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. The bound client reads the service from
 * serviceRef; the reference is weak, so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client must check the value
     * before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
