/*
 * Holds a service through a weak reference only, so a client that keeps the binder gets null from
 * get() once the service has been collected.
 */
package com.ixlevan.usakentucky;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it holds the
 * service without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
