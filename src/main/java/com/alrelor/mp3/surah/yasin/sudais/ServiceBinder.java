/*
 * Wraps a service in a Binder for same-process clients; a client calls service.get(), which gives
 * null once the service has been collected.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<T>(service);
    }
}
