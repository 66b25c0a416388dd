package com.ixdaren.kamran.hooman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name.
 * Broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED once the service is destroyed before
 * the load ends, each with FILENAME and MERGE_AND_DELETE as the request gave them.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		String outcome = "FILE_NOT_FOUND";

		// A file that a merge-only load already retired is not read again
		if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false) ||
				!AudioCacheService.isMarkedNotFound(this, filename)) {
			try {
				AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.read(this, filename);
				if (!cancelled) {
					AudioCacheService.registerCacheMap(filename, cacheMap);
					outcome = "LOADED";
				}
			} catch (FileNotFoundException e) {
				// The outcome stays FILE_NOT_FOUND
			} catch (IOException e) {
				e.printStackTrace();
				outcome = "ERROR";
			}
		}
		if (cancelled) {
			outcome = "CANCELLED";
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + outcome)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}
}
