package com.almedor.be_npero;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in this process. It holds its service weakly, so get() may return null once
 * the service is gone.
 */
class LocalBinder<T> extends Binder {
    final WeakReference<T> service;

    LocalBinder(T service) {
        // Weak, so a client holding the binder does not keep the service from being collected.
        this.service = new WeakReference<>(service);
    }
}
