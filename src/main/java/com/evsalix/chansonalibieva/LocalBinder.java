/*
 * A binder that holds a service reference for binding within one process; onServiceConnected casts
 * to it and calls getService.
 */
package com.evsalix.chansonalibieva;

import android.os.Binder;

/**
 * Hands a bound service to callers in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
