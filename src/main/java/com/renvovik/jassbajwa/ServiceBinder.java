package com.renvovik.jassbajwa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by this app's bound services, so an in-process client can reach the service
 * instance through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // A weak reference, so a client holding the binder does not keep the service alive; get()
        // may return null.
        serviceRef = new WeakReference<>(service);
    }
}
