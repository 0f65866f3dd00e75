package com.selvilia.bird.sounds.appsmix;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: a weak reference to the service itself, so that a
 * client in this process calls it directly without keeping it alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
