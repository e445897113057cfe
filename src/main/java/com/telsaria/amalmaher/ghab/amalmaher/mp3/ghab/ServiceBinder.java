/*
 * Keeps a service behind a WeakReference that a client reads through serviceRef.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. It holds only a weak reference to the
 * service, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
