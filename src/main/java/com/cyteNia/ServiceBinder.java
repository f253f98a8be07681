package com.cyteNia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: a weak reference to the service itself.
 */
class ServiceBinder<T> extends Binder {

	/**
	 * Weak, so a client holding the binder doesn't keep the service alive; get() may return null.
	 */
	final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
