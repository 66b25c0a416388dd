package com.ixdaren.kamran.hooman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered map, else the one its file holds) and writes that file. The broadcast SAVED, ERROR,
 * or CANCELLED once the service is destroyed before the update ends, carries the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 3;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must enter the foreground
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_upload).build());

		String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		String outcome = "ERROR";
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(null);
				cacheMap.read(this, filename);
			}
			if (!cancelled) {
				cacheMap.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
				cacheMap.setFinished(key, true);
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				cacheMap.write(this, filename);
				outcome = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (cancelled) {
			outcome = "CANCELLED";
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + outcome)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
		stopForeground(true);
	}
}
