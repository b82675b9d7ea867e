/*
 * Looks the map up when the request is handled, not when it was queued, so changes made in between
 * are written too. broadcast also carries the results of AudioCacheLoader and AudioCacheUpdater.
 */
package com.valdelio.lgusanzaslmn;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to the app's private file
 * of that name, then broadcasts SAVED, or ERROR when no map is registered or writing fails.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification that the cache's helper services show while they write, on the
	 * "audio_cache" channel that AudioCacheService creates.
	 */
	static Notification createNotification(Context context) {
		// setOnlyAlertOnce keeps repeated shows of this notification from alerting again.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}

	/**
	 * Extras of the request are copied first, as FileDownloader does with its broadcasts.
	 */
	static void broadcast(Context context, String action, Intent requestIntent) {
		// Sent through LocalBroadcastManager, so only receivers in the app's process get it. Every
		// request extra comes back, which lets a receiver tell which file the result is for.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(requestIntent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so startForeground is called at once.
		startForeground(NOTIFICATION_ID, createNotification(this));
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// Stays ERROR unless save returns normally.
		String action = "com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				cache.save(this, fileName);
				action = "com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, action, intent);
	}
}
