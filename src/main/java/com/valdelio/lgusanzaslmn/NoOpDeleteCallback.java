/*
 * Delete callback that ignores the outcome; onComplete never reads the service and path it stores.
 */
package com.valdelio.lgusanzaslmn;

final class NoOpDeleteCallback implements FileDeleteTask.DeleteCallback {
	final AudioCacheService service;
	final String path;

	NoOpDeleteCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	@Override
	public final void onComplete(boolean success) {
		// Do nothing in callback.
	}
}
