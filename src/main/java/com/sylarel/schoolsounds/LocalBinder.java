/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive,
 * and get() may return null.
 */
package com.sylarel.schoolsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; serviceRef gives them the service instance.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        serviceRef = new WeakReference<>(service);
    }
}
