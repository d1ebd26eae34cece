/*
 * Wraps a service in a same-process binder so a bound client can call it directly. Clients must
 * check serviceRef.get() for null before each use.
 */
package com.selberia.radioBanten;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process, so a bound activity can reach its service
 * directly. The service is held weakly, so a binder kept by a client does not keep a destroyed
 * service alive; serviceRef.get() is then null.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
