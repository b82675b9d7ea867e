/*
 * AudioCacheMap calls it after storing the status, outside the map's lock.
 */
package com.valdelio.lgusanzaslmn;

/**
 * Told by an AudioCacheMap of every status set on one of its entries, with the entry's key.
 */
public interface StatusListener {
	void onStatusChanged(String fileName, CacheItem.Status status);
}
