package com.ixdaren.kamran.hooman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, ERROR, or CANCELLED once the service is destroyed before the save ends.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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

		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String outcome = "ERROR";
		try {
			if (!cancelled && (cacheMap != null)) {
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
				new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + outcome)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.example.audioapp.extra.FILENAME", filename));
		stopForeground(true);
	}
}
