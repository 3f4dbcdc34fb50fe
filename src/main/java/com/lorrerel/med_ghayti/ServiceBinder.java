package com.lorrerel.med_ghayti;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands a bound client its service, without keeping the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
