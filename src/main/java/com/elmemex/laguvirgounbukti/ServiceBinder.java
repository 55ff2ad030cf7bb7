/*
 * Lets a bound client reach its service through a weak reference, so the binder never keeps the
 * service alive.
 */
package com.elmemex.laguvirgounbukti;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds only a weak
 * reference to the service, so a bound client may find it gone.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * A client must check get() for null before using the service.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
