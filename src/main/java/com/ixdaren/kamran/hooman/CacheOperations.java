package com.ixdaren.kamran.hooman;

/**
 * What a bound client may ask of the audio cache about one URI key.
 */
public interface CacheOperations {
	void setFinished(String key, boolean finished);

	void setStatus(String key, CacheItem.Status status);

	void setProgress(String key, int progressPercent);

	String getPath(String key);

	boolean isCached(String key);

	boolean hasItem(String key);

	CacheItem getItem(String key);
}
