/*
 * Holds the service given to it and hands it back unchanged; nothing here carries calls across
 * processes.
 */
package com.valdelio.lgusanzaslmn;

import android.os.Binder;

/**
 * Returned by onBind, so a client bound in the same process gets the service itself.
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
