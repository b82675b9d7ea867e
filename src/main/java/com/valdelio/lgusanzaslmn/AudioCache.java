/*
 * AudioCacheService implements these, as the test shows. In the test, only the two calls that set
 * a status produce a STATUS_CHANGE broadcast.
 */
package com.valdelio.lgusanzaslmn;

/**
 * Changes a client may make to the entries of the current cache, keyed by source URI.
 */
public interface AudioCache {
	void updateProgress(String from, int progress);

	void updateProgressStatus(String from, int progress, CacheItem.Status status);

	void setStatus(String from, CacheItem.Status status);

	void setPersistent(String from, boolean persistent);
}
