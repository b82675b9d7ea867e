/*
 * Every setter goes through obtain, which adds a default entry on first use, so any write may
 * evict the eldest entry. Eviction deletes that entry's file on a FileDeleteTask and reports to
 * deleteListener on the main thread. Status changes reach statusListener only after the lock is
 * released. save and load turn the entries into a JSON array and back in the same order, so a
 * reloaded map next drops the same entry it would have dropped before saving.
 */
package com.valdelio.lgusanzaslmn;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by source URI, at most size of them: past that the least recently used entry is
 * dropped and its file deleted. Every method locks the map, so a helper service may read or write
 * it on its worker thread while the main thread changes it.
 */
public class AudioCacheMap {
	/**
	 * Holds nothing: with a size of 0 every entry is dropped as soon as it is set.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private final int size;
	// Access order, so the eldest entry is the least recently used one.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		// Runs inside put or putAll after an insertion, while the caller still holds this map's
		// lock. For example, with size 8 the ninth key evicts the least recently used one.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() > AudioCacheMap.this.size) {
				onEvicted(eldest.getKey(), eldest.getValue());
				return true;
			}
			return false;
		}
	};
	/**
	 * Both listeners are volatile and are read once into a local before use. A listener cleared
	 * from another thread between the null check and the call is therefore never dereferenced as
	 * null.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * Only entries that hasFile accepts lose their file. The path is computed now because the
	 * callback runs later, after the entry is gone.
	 */
	private void onEvicted(final String key, CacheItem item) {
		if (hasFile(item)) {
			final String path = new File(getDirectory(), item.fileName).getPath();
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * A get on an existing key also counts as a use and moves the key to the most recent end. With
	 * EMPTY, the new entry is dropped at once, so the write lands on an item the map no longer
	 * holds.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * The listener runs after the lock is released, never under it. It hears every call, even one
	 * that repeats the current status.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			obtain(key).status = status;
		}
		notifyStatus(key, status);
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setPersistent(String key, boolean persistent) {
		obtain(key).persistent = persistent;
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	/**
	 * Returns the map's own entry, not a copy, and counts as a use. An unknown key gets a fresh
	 * default entry that is not added to the map.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the entry has a file name and is persistent: downloaded and not deleted since.
	 */
	public synchronized boolean hasFile(String key) {
		return hasFile(items.get(key));
	}

	/**
	 * setPersistent alone leaves the name empty, so such an entry counts as having no file.
	 */
	private static boolean hasFile(CacheItem item) {
		return item != null && item.persistent && item.fileName.length() > 0;
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * The cache directory and the entry's file name, or "" when it has none.
	 */
	public synchronized String getFilePath(String key) {
		// Checks the name only, unlike hasFile, so an entry that has a name but is not persistent
		// still gets a path.
		String fileName = getFileName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * The app's own folder on external storage, which needs no storage permission.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.valdelio.lgusanzaslmn/cache/audio").getPath();
	}

	/**
	 * A name not yet used in the cache directory, with the source's extension.
	 */
	public String createFileName(String from) {
		// For a URI ending in song.mp3 the extension is mp3, giving a random UUID plus .mp3.
		// Without an extension there is no suffix. Clashes are checked against the directory only,
		// not against the map.
		String extension = MimeTypeMap.getFileExtensionFromUrl(from);
		String suffix = extension != null && extension.length() > 0 ? "." + extension : "";
		String fileName;
		do {
			fileName = UUID.randomUUID().toString() + suffix;
		} while (new File(getDirectory(), fileName).exists());
		return fileName;
	}

	/**
	 * Other's entries join this map; on the same key other's entry wins.
	 */
	public void merge(AudioCacheMap other) {
		// Copies under other's lock and stores under this one without ever holding both, so two
		// maps merging into each other at once can't deadlock. The copies also keep the two maps
		// from sharing entries.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			// Inserted in other's order, least recently used first, so other's entries become this
			// map's most recent. This map's eldest entries may be evicted once the total passes
			// size.
			items.putAll(copies);
		}
	}

	/**
	 * Writes the saved form to the app's private file of that name: a JSON array of the entries,
	 * least recently used first.
	 */
	public void save(Context context, String fileName) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Only building the array holds the lock; the write below runs without it. Iterating
			// does not change the access order.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
							.put("key", entry.getKey())
							.put("fileName", item.fileName)
							.put("status", item.status.name())
							.put("progress", item.progress)
							.put("persistent", item.persistent));
				}
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Adds the entries of the app's private file of that name, written by save.
	 *
	 * @throws java.io.FileNotFoundException when the app has no file of that name
	 */
	public void load(Context context, String fileName) throws IOException {
		StringBuilder text = new StringBuilder();
		try (InputStream in = context.openFileInput(fileName)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, which fits the single line that save
				// writes.
				text.append(line);
			}
		}
		try {
			JSONArray array = new JSONArray(text.toString());
			synchronized (this) {
				// Entries are applied in file order through obtain, so the last one is again the
				// most recent. A key already present is overwritten and moved to the end, and
				// entries beyond size evict the earliest ones along with their files.
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CacheItem item = obtain(object.getString("key"));
					item.fileName = object.getString("fileName");
					// An unknown status name throws IllegalArgumentException, which is reported as
					// IOException. Entries before the bad one stay applied.
					item.status = CacheItem.Status.valueOf(object.getString("status"));
					item.progress = object.getInt("progress");
					item.persistent = object.getBoolean("persistent");
				}
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
