package com.dorvavex.bstgwanja;

import android.app.Service;

/**
 * A LocalBinder for a service of type T.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {
    /**
     * T only constrains what may be passed here.
     */
    public ServiceBinder(T service) {
        super(service);
    }
}
