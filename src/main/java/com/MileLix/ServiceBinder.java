package com.MileLix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly so a leaked
 * binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected, so callers must check.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
