/*
 * Runs download requests one at a time and reports each one's progress and outcome through
 * LocalBroadcastManager broadcasts. onHandleIntent reads the source URI, target path and options
 * from the request, and download() fetches the file through DownloadUtils while holding a Wi-Fi
 * lock. Every broadcast (DOWNLOADING, PROGRESS, ERROR, CANCELLED, DOWNLOADED) copies the request's
 * extras in. Cancellation works through shared state: onStartCommand or onDestroy sets the
 * volatile cancelled flags on the service and its current ProgressListener. The listener returns
 * its flag from onProgress to DownloadUtils. sourceUri and timestamp describe the current request,
 * so a cancel can be matched against it.
 */
package com.valdelio.lgusanzaslmn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String BROADCAST_ACTION_DOWNLOADED_BASE = "com.valdelio.lgusanzaslmn.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_DOWNLOADING_BASE = "com.valdelio.lgusanzaslmn.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_ERROR_BASE = "com.valdelio.lgusanzaslmn.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_ACTION_CANCELLED_BASE = "com.valdelio.lgusanzaslmn.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_PROGRESS_BASE = "com.valdelio.lgusanzaslmn.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_CANCEL = "com.valdelio.lgusanzaslmn.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.valdelio.lgusanzaslmn.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.valdelio.lgusanzaslmn.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.valdelio.lgusanzaslmn.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.valdelio.lgusanzaslmn.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valdelio.lgusanzaslmn.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.valdelio.lgusanzaslmn.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.valdelio.lgusanzaslmn.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.valdelio.lgusanzaslmn.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.valdelio.lgusanzaslmn.extra.TIMESTAMP";
	/**
	 * Assigned in onCreate and used by every broadcast method, so nothing may broadcast before
	 * onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread in onHandleIntent and read in onStartCommand to match cancel
	 * requests; volatile so those reads see the latest value.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked once download() returns to choose a
	 * CANCELLED broadcast over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download; the cancel paths set its flag so the running transfer learns of
	 * the cancel through onProgress.
	 */
	volatile ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the in-flight listener, so a download still running stops
		// sending progress broadcasts and its callback returns true.
		cancelled = true;

		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and downloads nothing.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;

		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Absent extras default to timestamp 0, which onStartCommand treats as "any timestamp
		// matches", and to overwrite true.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Either required extra missing sends an ERROR broadcast, whose FROM_URI may itself be
		// null.
		if (sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}

		// Null means download() already broadcast an error; an existing file kept because
		// overwrite is false is non-null and is still reported as downloaded.
		if (downloadedFile != null)
			broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// Either stamp being 0 always matches. Otherwise, a cancel stamped 1000
					// against a current request stamped 2000 gives 1000 >= 2000, false, so an
					// older cancel cannot stop a newer download.
					boolean timestampValid = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;

					// && binds tighter than ||: a null URI cancels whatever is current, while a
					// non-null one must be non-empty, equal sourceUri and pass the timestamp
					// check, so "" never cancels.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampValid) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;

						broadcastCancelled(sourceUri, intent);
						stopSelf();
					}
				}
			}
		}

		// The cancel intent is still handed to super, so it is queued and later reaches
		// onHandleIntent, which returns at once; the service then stops once its queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the target file on success, or the existing file when overwrite is false, and
	 * returns null after broadcasting an error when DownloadUtils throws IOException.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);

		// A directory target gets a file name from URLUtil.guessFileName, so toPath
		// "/sdcard/Download" with a URL ending in "/a.mp3" becomes "/sdcard/Download/a.mp3".
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			file = new File(file, filename);
		}

		// Returns before any network use or DOWNLOADING broadcast.
		if (!overwrite && file.exists())
			return file;

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// Hold a wifi lock for the duration of the download
			if (lock != null) {
				// With reference counting off, the single release in finally frees the lock. If
				// acquire throws, the failure is logged and the download goes ahead without the
				// lock.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException ignored) {
					ignored.printStackTrace();
				}
			}

			// Broadcast that download is starting
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING_BASE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null) {
				// The request extras go in first, so the FROM_URI and TO_PATH put after them win;
				// TO_PATH here is the resolved absolute file path.
				broadcastIntent.putExtras(requestIntent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcastIntent);

			// The listener keeps a copy of the request intent, which it uses to stamp extras onto
			// each progress broadcast.
			progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

			DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;
		} catch (IOException error) {
			error.printStackTrace();
			broadcastError(fromUri, error.getMessage(), requestIntent);
		} finally {
			// Runs on success, on IOException and on any other exception, so the lock is never
			// left held; isHeld avoids releasing an unheld lock.
			if (lock != null && lock.isHeld())
				lock.release();
		}

		return null;
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_DOWNLOADED_BASE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			localIntent.putExtras(requestIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR_BASE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			localIntent.putExtras(requestIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_CANCELLED_BASE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			localIntent.putExtras(requestIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Holds totalBytes at 0 until setTotalBytes is called, so any earlier progress broadcast
	 * reports a total of 0.
	 */
	final class ProgressListener implements DownloadUtils.ProgressCallback {
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further progress is broadcast, and the true return tells
			// DownloadUtils the transfer was cancelled.
			if (!cancelled) {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_ACTION_PROGRESS_BASE);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					localIntent.putExtras(requestIntent.getExtras());
				}
				localIntent.putExtra(EXTRA_FROM_URI, fromUri);
				localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(localIntent);
			}
			return cancelled;
		}

		@Override
		public final int getProgressInterval() {
			// Example: 100 MB (104857600 bytes) gives 5242880, above the floor; 10 MB gives
			// 524288, so the 2097152 floor applies; an unknown total of 0 also gives 2097152.
			return Math.max((int)(0.05 * totalBytes), 2097152); // Calculate 5% of file size with a minimum of 2MB
		}
	}
}
