package com.dorvavex.bstgwanja;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of an in-process service; clients take the service from serviceRef.
 */
public class LocalBinder extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
