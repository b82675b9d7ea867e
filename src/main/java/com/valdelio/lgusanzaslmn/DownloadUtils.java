/*
 * Checks the response status and type before the file is opened, copies the body in 8 KiB reads,
 * and disconnects on every path. The callback sets the spacing of progress reports and may stop
 * the copy.
 */
package com.valdelio.lgusanzaslmn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress to a callback that may cancel it.
 */
final class DownloadUtils {
	interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to cancel the download.
		 */
		boolean onProgress(long progressBytes);

		int getProgressInterval();
	}

	private DownloadUtils() {
	}

	/**
	 * An HTTP error status or an unacceptable Content-Type throws before anything is written. A
	 * cancelled download or an I/O error leaves no partial file.
	 */
	static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			int code = connection.getResponseCode();
			// Any 2xx status passes: 200 / 100 is 2, while 404 / 100 is 4.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "text/html; charset=utf-8" becomes "text/html" before it is matched against the
				// lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + from);
				}
			}
			// An unknown length, reported as -1, is passed on as 0.
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextProgress = callback.getProgressInterval();
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// Reports at most once per read. With an interval of 4096 and reads of 8192
					// and 1808 bytes, it reports at 8192, skips 10000 because the next mark is
					// 12288, then reports 10000 once more after the loop.
					if (bytes >= nextProgress) {
						cancelled = callback.onProgress(bytes);
						nextProgress = bytes + callback.getProgressInterval();
					}
				}
				if (!cancelled) {
					cancelled = callback.onProgress(bytes);
				}
			}
			catch (IOException e) {
				to.delete();
				throw e;
			}
			// The file is closed by this point. A cancel returned by the final report also removes
			// it.
			if (cancelled) {
				to.delete();
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
