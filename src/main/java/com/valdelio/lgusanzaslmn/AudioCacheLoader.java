/*
 * Runs each request on the IntentService worker thread and always ends with exactly one broadcast.
 * The map is registered only after the whole file has been read, so a missing or unreadable file
 * leaves any map already registered under that name in place.
 */
package com.valdelio.lgusanzaslmn;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read. Each broadcast carries the request's extras, MERGE_AND_DELETE among
 * them.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
		String action;
		// With no delete listener, any entries evicted during loading lose their files without a
		// report.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			cache.load(this, fileName);
			AudioCacheService.putCache(fileName, cache);
			action = "com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException e) {
			action = "com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			action = "com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.ERROR";
		}
		AudioCacheSaver.broadcast(this, action, intent);
	}
}
