/*
 * Holds a service only weakly, so a client that keeps the binder does not keep the service alive;
 * serviceRef.get() returns null once the service is collected.
 */
package com.mivorio.dev455392.app946063;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands to its clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
