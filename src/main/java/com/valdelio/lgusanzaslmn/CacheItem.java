/*
 * The fields are public and have no lock of their own; an AudioCacheMap reads and writes them only
 * under its own lock.
 */
package com.valdelio.lgusanzaslmn;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, its download
 * status and progress, and whether the file is kept (persistent) once downloaded.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String fileName = "";
	public Status status = Status.READY;
	public int progress;
	public boolean persistent;

	/**
	 * The entry answered where a map holds none: no file, READY, not persistent.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field, so merge's copies share no state with the other map's entries.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.status = status;
		item.progress = progress;
		item.persistent = persistent;
		return item;
	}
}
