/*
 * Resolves the map in this order: the one registered under AUDIO_CACHE_FILENAME (so live entries
 * change too), else the saved file, else an empty map. It then sets the entry and writes the file
 * within the same request, on the worker thread.
 */
package com.valdelio.lgusanzaslmn;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that was started for a cache file other than the current one: KEY is marked
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or else read from its
 * file), which is written back. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so startForeground is called at once.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.KEY");
		String path = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.PATH");
		String action = "com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				// A map made here isn't registered and lives only for this request.
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// Only a missing file is tolerated. Any other read error skips the update and ends
				// in ERROR.
				try {
					cache.load(this, fileName);
				}
				catch (FileNotFoundException e) {
					// Not saved yet: the map starts empty.
				}
			}
			// Only the last path element is stored, because paths are rebuilt from the cache
			// directory: .../cache/audio/abc.mp3 gives abc.mp3. Name and persistence are set
			// before the status, so a listener hearing DOWNLOADED already finds hasFile true.
			cache.setFileName(key, new File(path).getName());
			cache.setPersistent(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.save(this, fileName);
			action = "com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		AudioCacheSaver.broadcast(this, action, intent);
	}
}
