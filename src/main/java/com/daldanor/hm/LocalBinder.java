package com.daldanor.hm;

import android.os.Binder;

/**
 * Hands the service it was made with to a client in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
