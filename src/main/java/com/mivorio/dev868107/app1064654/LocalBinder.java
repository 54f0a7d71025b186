package com.mivorio.dev868107.app1064654;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. The service is held weakly, so the reference may
 * be null once the service is gone.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
