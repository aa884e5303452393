package com.mivorio.dev230101.app216861;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients; the service is held weakly so a client keeping the binder does not keep
 * a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so a caller must check it before
     * use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
