package com.ixdaren.kamran.hooman;

/**
 * Told of each status change of a cache item, keyed by its URI.
 */
public interface StatusListener {
	void onStatusChanged(String filename, CacheItem.Status status);
}
