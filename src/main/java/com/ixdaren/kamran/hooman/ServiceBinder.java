package com.ixdaren.kamran.hooman;

import android.os.Binder;

/**
 * Binder of a local service: hands back the service it was given.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
