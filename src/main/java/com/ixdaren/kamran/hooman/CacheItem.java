package com.ixdaren.kamran.hooman;

/**
 * The cache's record of one URI: where its local copy lives, how far its download got and
 * whether it finished.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	Status status = Status.READY;
	boolean finished;
	int progress;

	/**
	 * An item with no path that nothing has been done with.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
