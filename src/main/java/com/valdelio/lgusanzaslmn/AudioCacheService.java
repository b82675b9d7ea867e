/*
 * Android service that keeps per-file maps of cached audio entries, hands downloading, saving,
 * loading and cross-cache updates to separate services, and follows their results through
 * in-process local broadcasts. Requests arrive either as start intents in onStartCommand or as
 * direct calls through the binder, and they act on currentCache, which selectCache swaps among
 * maps kept in the static caches registry keyed by cache file name. Each started download raises a
 * foreground notification and is counted in activeDownloads and recorded in pendingDownloads;
 * finishing results decrement the count, and at zero the map is saved if it changed and the
 * foreground state ends. Saves and loads in progress are marked by savingFileName and
 * loadingFileName, so a repeated request for the same file is skipped until the matching result
 * broadcast clears the mark.
 */
package com.valdelio.lgusanzaslmn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Registry shared by every instance and by static callers, created lazily on the first
	 * putCache, so getCache returns null until then; null values are never stored because putCache
	 * removes the key instead.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Started downloads whose results have not yet arrived; raised in showForegroundNotification,
	 * lowered by result broadcasts and clamped at zero, and reaching zero triggers saveIfChanged
	 * and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Stamped on every status change reported by the attached map and after a load or merge;
	 * isSaveNeeded compares it with lastSaveTime.
	 */
	private long lastActivityTime;
	/**
	 * Only updated when the saver reports SAVED, to the time that save started, so a cancelled or
	 * failed save leaves the map marked as changed.
	 */
	private long lastSaveTime;
	/**
	 * Source URIs of downloads in flight; reset to null each time the last key is removed, so
	 * reads go through isPending, which treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates only change the text
	 * and bar of the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Empty, or the name whose loader is running; loadFile skips a name equal to it, and loader
	 * result broadcasts clear it.
	 */
	private String loadingFileName;
	/**
	 * Empty, or the name whose saver is running; startSaver skips a name equal to it, and saver
	 * result broadcasts clear it.
	 */
	private String savingFileName;
	// Holds a file to load once the current save has finished.
	private String pendingLoadFileName = "";
	/**
	 * Name currentCache belongs to, set by selectCache; downloads are tagged with it so result
	 * broadcasts can be matched to this map.
	 */
	String currentFileName = "";
	/**
	 * Attached to every map this service selects, so delete results from the map become DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Runs before onCreate, so this first map has no status listener until onCreate attaches
	 * mapStatusListener.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * When non-null, receives each status change after the STATUS_CHANGE broadcast.
	 */
	private StatusListener statusListener;
	/**
	 * Attached as the map's status listener: stamping lastActivityTime here is what makes
	 * isSaveNeeded true after any item changes.
	 */
	private StatusListener mapStatusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.Status status) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatus(fileName, status);
			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(fileName, status);
			}
		}
	};
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Value passed to every AudioCacheMap constructor in this class.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Uses the same notification id that PROGRESS updates replace and that stopForeground(true)
	 * removes once activeDownloads falls to zero.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored; a null cache removes the name, and the registry is created
	 * even on a removal.
	 */
	public static void putCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (cache != null) {
				caches.put(fileName, cache);
			}
			else {
				caches.remove(fileName);
			}
		}
	}

	/**
	 * Sets the flag "notfound_" + fileName in the private preferences file "AudioCacheService";
	 * apply writes it asynchronously, and null or empty names are skipped.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips null or empty names, a null map, and a name already being saved.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		// Check if already in the middle of saving the file. If not:
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			// The saver receives only the file name and a timestamp, so the map must be in the
			// static registry before the saver starts.
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Store the cache map before starting the saver.
			putCache(fileName, cache);
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILENAME", fileName);
			// Comes back with the result: changes made while the save runs stay unsaved.
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.TIMESTAMP", System.currentTimeMillis());
			// Marked before the start so a second request for the same name is skipped until a
			// SAVED, CANCELLED or ERROR broadcast for it clears the mark.
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, before any putCache, or for an unregistered name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0 && caches != null) {
			cache = caches.get(fileName);
		}
		return cache;
	}

	/**
	 * Called when the last download finishes and from onDestroy; saves currentCache under
	 * currentFileName.
	 */
	private void saveIfChanged() {
		if (isSaveNeeded()) {
			startSaver(currentFileName, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI", from);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a status change at 5000 after a save started at 4000 and confirmed gives 5000 >
	 * 4000, so a save is needed; a save started at 6000 and confirmed gives 5000 > 6000, false.
	 * Both fields start at zero, so a service with no activity needs no save.
	 */
	private boolean isSaveNeeded() {
		return this.lastActivityTime > this.lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so the key added when the download starts and again on its
	 * DOWNLOADING broadcast is held once.
	 */
	private void addPendingDownload(String from) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(from);
	}

	/**
	 * Saves currentCache under the given name, which need not equal currentFileName.
	 */
	final void saveCache(String fileName) {
		startSaver(fileName, currentCache);
	}

	/**
	 * Like the other item setters below, does nothing once onDestroy has set currentCache to null.
	 */
	@Override
	public final void updateProgress(String from, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(from, progress);
		}
	}

	@Override
	public final void updateProgressStatus(String from, int progress, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setProgressStatus(from, progress, status);
		}
	}

	@Override
	public final void setStatus(String from, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(from, status);
		}
	}

	/**
	 * All broadcasts here go through LocalBroadcastManager, so only receivers in this process
	 * registered for the action and the default category get them.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI", from);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI", from);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Note: this method is for assigning a filename to work with. Files and
	//		 directories are not created. A new cache map starts loading its
	//		 file through loadFile.
	final void selectCache(String fileName, boolean store) {
		// A name not yet in the registry gets a new empty map and a load; when LOADED for the
		// current name arrives, this method runs again with store set, and if the registry then
		// holds a different map for the name, changes made to this placeholder are merged into it.
		AudioCacheMap cache = getCache(fileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusListener = mapStatusListener;
			putCache(fileName, currentCache);
			loadFile(fileName);
		}
		else {
			// Listeners are reattached because maps outlive service instances in the static
			// registry and onDestroy clears them.
			cache.deleteListener = deleteListener;
			cache.statusListener = mapStatusListener;
			// Merging only happens on request and for a different map; selecting the map that is
			// already current changes nothing.
			if (store && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = fileName;
	}

	/**
	 * Returns true when the key is already pending or already cached with its file on disk, and
	 * false only for a missing map, an empty key, or no network. Example: overwrite false, entry
	 * known, file missing on disk, so a fresh download replaces the entry.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent intent) {
		boolean success = true;
		if (!isPending(from)) {
			if (currentCache == null || from == null || from.length() <= 0) {
				success = false;
			}
			else {
				// An entry that is known but whose file is gone is treated like a new download.
				if (!overwrite && currentCache.hasFile(from)) {
					String to = currentCache.getFilePath(from);
					File file = new File(to);
					if (file.exists()) {
						// Broadcast already in cache.
						currentCache.setStatus(from, CacheItem.Status.READY);
						broadcastAlreadyInCache(from, to);
					}
					else {
						// Cannot find matching file. Download and overwrite
						// the entry.
						success = downloadDefault(from, autoplay, intent);
					}
				}
				else {
					success = downloadDefault(from, autoplay, intent);
				}
			}
		}
		return success;
	}

	/**
	 * Counts toward activeDownloads only when the downloader service is started; when offline it
	 * returns false without touching the item's status.
	 */
	private boolean downloadDefault(String from, boolean autoplay, PendingIntent autoplayIntent) {
		// Check if network is up.
		if (NetworkChecker.isConnected()) {
			// Set status to queued.
			currentCache.setStatus(from, CacheItem.Status.QUEUED);
			// Make sure the cache directory exists.
			new File(currentCache.getDirectory()).mkdirs();
			// The new name is stored in the entry first, so getFilePath returns the destination
			// passed as TO_PATH.
			String path = currentCache.createFileName(from);
			currentCache.setFileName(from, path);
			// Attempt download and store into cache.
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI", from);
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH", currentCache.getFilePath(from));
			// Set accepted MIME types.
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY", autoplay);
			// Tags the request with the map's name, so FileDownloaderReceiver can tell results for
			// this map from those started before another cache file was selected.
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.valdelio.lgusanzaslmn.extra.OVERWRITE", false);
			ArrayList<String> mimeTypes = new ArrayList<>();
			// Paired with the audio accept header, text/html responses are listed as unacceptable.
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.valdelio.lgusanzaslmn.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);
			// Only a started download is counted, as only it reports a result.
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			showForegroundNotification(notification);
			// Recorded after counting, so a later result for this key finds it pending and lowers
			// the count.
			addPendingDownload(from);
			return true;
		}
		else {
			return false;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final String getCacheDirectory() {
		String path = "";
		if (currentCache != null) {
			path = currentCache.getDirectory();
		}
		return path;
	}

	/**
	 * Sends the status as its enum name, so receivers compare strings.
	 */
	private void broadcastStatus(String fileName, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.STATUS", status.name());
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Service will ignore calls to load a file that is already being loaded,
	// marked by loadingFileName.
	final void loadFile(String fileName) {
		// Null or empty names are ignored, and a name already loading is not restarted; the
		// loading mark is cleared by loader result broadcasts.
		if (fileName != null && fileName.length() > 0) {
			// Check if already loading this fileName.
			if (!fileName.equals(loadingFileName)) {
				// Start the loader service for this file.
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				// A queued load for this name is now running, so it is dropped from the queue.
				if (fileName.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}
			}
		}
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI", from);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setPersistent(String from, boolean persistent) {
		if (currentCache != null) {
			currentCache.setPersistent(from, persistent);
		}
	}

	final void broadcastError() {
		broadcastError("");
	}

	private void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null key or when no download is pending.
	 */
	final boolean isPending(String from) {
		boolean isPending = false;
		if (pendingDownloads != null && from != null) {
			isPending = pendingDownloads.contains(from);
		}
		return isPending;
	}

	/**
	 * Default download: no overwrite, no autoplay, no callback intent.
	 */
	public final boolean downloadDefault(String from) {
		return download(from, false, false, null);
	}

	/**
	 * Returns true once an online request finds a cached file entry, even when the path is empty
	 * or the delete later fails; the outcome of the actual delete arrives as a DELETED or error
	 * broadcast. Returns false when there is no map, the key is empty, the device is offline, or
	 * the entry has no file.
	 */
	public final boolean deleteCacheFile(final String from) {
		boolean success = false;
		if (currentCache != null && from != null && from.length() > 0) {
			if (NetworkChecker.isConnected()) {
				if (currentCache.hasFile(from)) {
					// Prepare path for use with file deletion task.
					final String path = currentCache.getFilePath(from);
					// Check if path is valid.
					if (path != null && path.length() > 0) {
						// Delete the file.
						if (new File(path).exists()) {
							// Runs when the delete task finishes; only success clears the
							// persistent flag and resets the status.
							FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									if (success) {
										// Set persist (need) to false.
										currentCache.setPersistent(from, false);
										// Set status to ready to acknowledge
										// file was deleted.
										currentCache.setStatus(from, CacheItem.Status.READY);
										broadcastDeleted(from, path);
									}
									else {
										broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
									}
								}
							};
							FileDeleteTask task = new FileDeleteTask(callback);
							task.execute(path);
						}
						else {
							// If cannot find file, clear cache item.
							currentCache.setPersistent(from, false);
							// Set status to ready to acknowledge file was
							// deleted.
							currentCache.setStatus(from, CacheItem.Status.READY);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}

	@SuppressWarnings("WeakerAccess")
	public final CacheItem getCacheItem(String from) {
		CacheItem item;
		if (currentCache != null) {
			item = currentCache.getItem(from);
		}
		else {
			item = CacheItem.empty();
		}
		return item;
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean containsItem(String from) {
		boolean contains = false;
		if (currentCache != null) {
			contains = currentCache.containsItem(from);
		}
		return contains;
	}

	public final boolean isFileCached(String from) {
		boolean exists = false;
		if (currentCache != null) {
			exists = currentCache.hasFile(from);
		}
		return exists;
	}

	public final String getFilePath(String from) {
		String path = "";
		if (currentCache != null) {
			path = currentCache.getFilePath(from);
		}
		return path;
	}

	public final String getFileName(String from) {
		String path = "";
		if (currentCache != null) {
			path = currentCache.getFileName(from);
		}
		return path;
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.valdelio.lgusanzaslmn.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valdelio.lgusanzaslmn.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Return binder.
		return new ServiceBinder<>(this);
	}

	/**
	 * The broadcast manager is set first because every broadcast and receiver registration below
	 * depends on it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android O on; low importance, hidden on the lock screen, no
			// badge, light or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the EMPTY sentinel or a missing map with a fresh one before the status listener
		// is attached.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = mapStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Registering the saver receiver resets the saving mark, so no stale mark blocks
			// startSaver.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later clients.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so its result reaches no receiver of
		// this instance and lastSaveTime is not updated.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the mark here lets the save in onDestroy start even if a save for the same
			// file is still running.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			// Maps stay in the static registry after this instance ends, so its listeners are
			// detached from the current one.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Every branch reads the action directly from the intent.
		String action = intent.getAction();
		if (action.equals("com.valdelio.lgusanzaslmn.AudioCache.action.START")) {
			// Nothing to do beyond starting the service.
		}
		else if (action.equals("com.valdelio.lgusanzaslmn.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
			// An empty or missing name falls back to currentFileName when that is set.
			if ((fileName == null || fileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// Example: ONLY_IF_CHANGED true with lastActivityTime 5000 and lastSaveTime 6000 skips
			// the save; without the flag the save always starts.
			if (!intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.ONLY_IF_CHANGED", false)
					|| isSaveNeeded()) {
				saveCache(fileName);
			}
		}
		else if (action.equals("com.valdelio.lgusanzaslmn.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.valdelio.lgusanzaslmn.AudioCache.action.SET_ITEM")) {
			// Setting an item is not handled here.
		}
		else if (action.equals("com.valdelio.lgusanzaslmn.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.valdelio.lgusanzaslmn.AudioCache.action.DELETE")) {
			deleteCacheFile(intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI"));
		}
		// Not sticky: after the process is killed, the system does not restart the service without
		// a new start request.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receives downloader progress and results; a result counts as this map's when its tag equals
	 * currentFileName, and updates the map as well when the map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Check if initiated from current cache.
			String cacheFileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = false;
			if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
				isCurrentCache = true;
			}
			if ("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// The status change also fires mapStatusListener, which stamps
					// lastActivityTime and broadcasts the new status.
					if (isCurrentCache || currentCache.containsItem(from)) {
						String to = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH");
						currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
						addPendingDownload(from);
						broadcastDownloading(from, to);
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrentCache || currentCache.containsItem(from)) {
						String to = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH");
						// A finished download marks the entry persistent before its status becomes
						// DOWNLOADED.
						currentCache.setPersistent(from, true);
						currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);
						// Send autoplay intent.
						if (intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
									// Do nothing.
								}
							}
						}
						// Read before the key is removed below, since isPending would be false
						// afterwards.
						boolean serviceFinishing = isCurrentCache || isPending(from);
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, to);
						if (serviceFinishing) {
							activeDownloads--;
							// Example: two downloads running gives 2, the first result brings it
							// to 1 and nothing happens, the second brings it to 0, which saves and
							// drops the foreground state.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is passed to the updater service
					// to record in that file.
					if (!isCurrentCache) {
						// Download belongs to another cache file; hand it to
						// the updater service.
						String to = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty()
								&& from != null && !from.isEmpty()
								&& to != null && !to.isEmpty()) {
							final Intent intentToUpdater = new Intent("com.valdelio.lgusanzaslmn.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copies all downloader extras, so autoplay values travel with the
								// update request.
								intentToUpdater.putExtras(intent.getExtras());
							}
							intentToUpdater.putExtra("com.valdelio.lgusanzaslmn.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							intentToUpdater.putExtra("com.valdelio.lgusanzaslmn.extra.KEY", from);
							intentToUpdater.putExtra("com.valdelio.lgusanzaslmn.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, intentToUpdater);
						}
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrentCache || currentCache.containsItem(from)) {
						long current = intent.getLongExtra("com.valdelio.lgusanzaslmn.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.valdelio.lgusanzaslmn.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.TO_PATH");
						String fileName = "";
						// Keeps the part after the last slash, trying a backslash when no slash
						// exists: "/music/a.mp3" becomes "a.mp3".
						if (path != null) {
							fileName = path;
							int slashIndex = fileName.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = fileName.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								fileName = fileName.substring(slashIndex + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) current, false)
								.build();
						// Reuses the foreground notification's id, so this replaces it in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrentCache || currentCache.containsItem(from)) {
						currentCache.setStatus(from, CacheItem.Status.CANCELLED);
					}
					// A download started here ends here, even after another cache file was selected.
					if (isCurrentCache || isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrentCache || currentCache.containsItem(from)) {
						currentCache.setStatus(from, CacheItem.Status.ERROR);
						String message = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.ERROR_MESSAGE");
						// Sends the downloader's message when one is given, otherwise a plain
						// error with an empty FILE extra.
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(from, message);
						}
						else {
							broadcastError();
						}
					}
					// A download started here ends here, even after another cache file was selected.
					if (isCurrentCache || isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the name in savingFileName count; broadcasts for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Takes the time at which the save started, so changes made while it ran still
					// count as unsaved; a missing extra gives 0.
					lastSaveTime = intent.getLongExtra("com.valdelio.lgusanzaslmn.extra.TIMESTAMP", 0);
					AudioCacheService.this.broadcastSaved(fileName);
					// Clear the saving flag.
					savingFileName = "";
					// Check for pending load request.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					// Clear the saving flag.
					savingFileName = "";
					// Check for pending load request.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					// Clear the saving flag.
					savingFileName = "";
					// Check for pending load request.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results; a merge-and-delete load is folded into the current cache, while a
	 * normal load of the current name selects the loaded map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// Merge-and-delete: the registry map loaded for fileName absorbs the current
					// map's changes, takes over the current name, and the source file, its
					// registry entry and its name are then dropped.
					if (intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.MERGE_AND_DELETE", false)) {
						boolean fileMerged = false;
						// Merge cache with the current cache map.
						if (fileName.length() > 0
								// Ensure cache file is not the current cache.
								&& !fileName.equals(currentFileName)) {
							AudioCacheMap cache = AudioCacheService.getCache(fileName);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = mapStatusListener;
								if (cache != currentCache
										// Have current cache for comparison
										// and need to merge changes.
										&& currentCache != null) {
									cache.merge(currentCache);
								}
								currentCache = cache;
								// Put the loaded and updated map back into the
								// static cache map collection.
								AudioCacheService.putCache(currentFileName, currentCache);
								// Delete file.
								File dataFile = getFileStreamPath(fileName);
								final String to = dataFile.getAbsolutePath();
								if (dataFile.exists()) {
									// The delete result is ignored.
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new NoOpDeleteCallback(AudioCacheService.this, to));
									fileDeleteTask.execute(to);
								}
								// Mark deleted values.
								markNotFound(AudioCacheService.this, fileName);
								// Remove from static cache map.
								if (caches != null) {
									caches.remove(fileName);
								}
								fileMerged = true;
							}
						}
						if (fileMerged) {
							// Stamped so isSaveNeeded reports the merged map as changed.
							lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					}
					else {
						// Selecting with store set merges changes made to the placeholder map into
						// the loaded one.
						if (fileName.equals(currentFileName)) {
							selectCache(fileName, true);
							if (fileName.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						// Clear the loading flag, also for a name that is not current.
						if (fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					// Clear the loading flag.
					loadingFileName = "";
				}
			}
			if ("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				// A missing merge source is only flagged in preferences; the loading mark is left
				// unchanged.
				if (intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						// Clear the loading flag.
						loadingFileName = "";
					}
				}
			}
			if ("com.valdelio.lgusanzaslmn.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored.
				if (!intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						// Clear the loading flag.
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater service for downloads tagged with another cache file; a key
	 * still pending here also ends its count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.KEY");
				if (from != null && from.length() > 0) {
					String to = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.PATH");
					if (intent.getBooleanExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdelio.lgusanzaslmn.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
								// Do nothing.
							}
						}
					}
					// A key no longer pending still gets a DOWNLOADED broadcast, without changing
					// the count.
					boolean serviceFinishing = isPending(from);
					if (serviceFinishing) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, to);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(from, to);
					}
				}
			}
			else if ("com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.KEY");
				// Only a pending key lowers the count, so repeated results for the same key are
				// not counted twice.
				if (from != null && from.length() > 0 && isPending(from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.valdelio.lgusanzaslmn.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.valdelio.lgusanzaslmn.extra.KEY");
				if (from != null && from.length() > 0 && isPending(from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
