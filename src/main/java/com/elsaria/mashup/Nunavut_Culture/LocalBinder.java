package com.elsaria.mashup.Nunavut_Culture;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder for clients in this process: it hands them the service itself. */
public class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() can return null once the
        // service is collected.
        serviceReference = new WeakReference<>(service);
    }
}
