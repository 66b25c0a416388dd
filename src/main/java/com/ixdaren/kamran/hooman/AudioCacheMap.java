package com.ixdaren.kamran.hooman;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps audio URIs to their cache items. Its methods are synchronized, since the saver and updater
 * services read and write a map on their worker threads while the cache service changes it.
 */
public class AudioCacheMap {
	/**
	 * Marks the start of a cache map file.
	 */
	private static final int MARKER = 0x41434d31;

	/**
	 * A shared map that stands for no map at all.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	public interface FileRemovalListener {
		void onFileDeleted(String uriString, String path, boolean result);
	}

	volatile StatusListener statusListener;
	volatile FileRemovalListener fileRemovalListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(FileRemovalListener fileRemovalListener) {
		this.fileRemovalListener = fileRemovalListener;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	/**
	 * Returns the item of the given key, or an empty item when the map has none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.finished;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public void setPath(String key, String path) {
		String oldPath;
		synchronized (this) {
			CacheItem item = entry(key);
			oldPath = item.path;
			item.path = path;
		}
		release(key, oldPath);
	}

	/**
	 * Makes the entry when it is missing, then tells the status listener.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			entry(key).status = status;
		}
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setFinished(String key, boolean finished) {
		entry(key).finished = finished;
	}

	public synchronized void setProgress(String key, int progressPercent) {
		entry(key).progress = progressPercent;
	}

	/**
	 * Puts a copy of each of the other map's entries into this one, replacing entries of the
	 * same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, String> replacedPaths = new HashMap<String, String>();
		synchronized (other) {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> otherEntry : other.items.entrySet()) {
					CacheItem source = otherEntry.getValue();
					CacheItem item = entry(otherEntry.getKey());
					replacedPaths.put(otherEntry.getKey(), item.path);
					item.path = source.path;
					item.status = source.status;
					item.finished = source.finished;
					item.progress = source.progress;
				}
			}
		}
		for (Map.Entry<String, String> replaced : replacedPaths.entrySet()) {
			release(replaced.getKey(), replaced.getValue());
		}
	}

	/**
	 * The folder of the cached audio files, inside the temporary folder that Android points at
	 * the app's cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * The same URI always gets the same file, named after its hash and its last path segment.
	 */
	public String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Writes the map to the app's private file of the given name, replacing it.
	 */
	public synchronized void write(Context context, String filename) throws IOException {
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			dos.writeInt(MARKER);
			dos.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				dos.writeUTF(entry.getKey());
				dos.writeUTF(item.path);
				dos.writeUTF(item.status.name());
				dos.writeBoolean(item.finished);
				dos.writeInt(item.progress);
			}
		} finally {
			dos.close();
		}
	}

	/**
	 * Adds the entries of the app's private file that write made. A missing file throws
	 * FileNotFoundException.
	 */
	public synchronized void read(Context context, String filename) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (dis.readInt() != MARKER) {
				throw new IOException("Not an audio cache file: " + filename);
			}
			for (int count = dis.readInt(); count > 0; count--) {
				CacheItem item = entry(dis.readUTF());
				item.path = dis.readUTF();
				item.status = CacheItem.Status.valueOf(dis.readUTF());
				item.finished = dis.readBoolean();
				item.progress = dis.readInt();
			}
		} finally {
			dis.close();
		}
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Deletes a file that the given key no longer maps, unless another entry still maps it, and
	 * tells the file removal listener.
	 */
	private void release(String key, String oldPath) {
		synchronized (this) {
			if ((oldPath == null) || oldPath.isEmpty()) {
				return;
			}
			for (CacheItem item : items.values()) {
				if (oldPath.equals(item.path)) {
					return;
				}
			}
		}
		File file = new File(oldPath);
		if (file.exists()) {
			boolean result = file.delete();
			FileRemovalListener listener = fileRemovalListener;
			if (listener != null) {
				listener.onFileDeleted(key, oldPath, result);
			}
		}
	}
}
