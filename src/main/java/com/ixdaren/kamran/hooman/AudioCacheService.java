package com.ixdaren.kamran.hooman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the active AudioCacheMap. It starts the downloader, saver, loader and updater
 * services and relays their local broadcasts as AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements CacheOperations {
	private static final String SHARED_PREF_KEY = "AudioCacheService";
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * URIs this instance started or saw a DOWNLOADING broadcast for. isPending uses it to decide
	 * whether a finished, cancelled or failed download belongs here. It is set to null whenever it
	 * becomes empty and is recreated on the next add.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * hasUnsavedChanges compares these two timestamps. When a SAVED broadcast arrives for
	 * savingFilename, lastSaveTime takes the time that save was started, saveStartTime, so that
	 * changes made while it ran still count as unsaved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;
    /**
     * Non-empty while a save is in flight. A second save to the same filename is refused until
     * SAVED, CANCELLED or ERROR arrives for it, but a save to a different filename can still
     * start.
     */
    private String savingFilename;
    private String loadingFilename;

	/**
	 * Key of the active cache map. It travels with each download as AUDIO_CACHE_FILENAME, and a
	 * returning broadcast counts as an active download only when its filename still equals this
	 * value.
	 */
	String currentFilename = "";
	/**
	 * When non-empty, this file is loaded as soon as the current save ends in any outcome.
	 * loadFile clears it when it starts loading that same name.
	 */
	private String queuedFilename = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads that keep the service in the foreground. Every path that ends an owned
	 * download decrements it. When it reaches zero it is clamped at 0, the map is saved if it
	 * changed, and the service leaves the foreground.
	 */
	private int activeDownloads;

	LocalBroadcastManager broadcastManager;

	/**
	 * A static collection of audio cache maps created by this service
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A single external status listener for all the cache maps.
	 */
	private StatusListener statusListener;

	/**
	 * A single internal listener for the internal map that notifies the
	 * listener of any audio cache files that were deleted.
	 */
	private AudioCacheMap.FileRemovalListener fileRemovalListener = new AudioCacheMap.FileRemovalListener() {
		@Override
		public void onFileDeleted(String uriString, String path, boolean result) {

			if (result) {
				broadcastDeleted(uriString, path);
			} else {
				broadcastErrorMessage(uriString,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so fileRemovalListener must stay declared above
	 * this line. statusBroadcaster is declared further down and is still null here, which is why
	 * onCreate attaches it afterwards.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(fileRemovalListener);

    /**
     * Registers the given cache map under the given filename in the static collection, or
     * removes the entry for that filename if no cache map is given.
     *
     * @param filename The given filename, to be used as a key
     * @param cache The given cache map to use as a value
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        // If no filename, then nothing to do here
        if ((filename != null) && (filename.length() > 0)) {
            // Instantiate the collection, if needed
            if (cacheMaps == null) {
                // ConcurrentHashMap allows this map to be read by the saver, loader and updater
                // services. It rejects null keys and values, which the surrounding checks prevent.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            // If allocated, then register the given cache map
            if (cacheMaps != null) {
                // A null cache means the entry for this filename is removed.
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }

                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

	/**
	 * Checks to see if the given audio cache file is marked in the shared
	 * preferences to indicate that the file doesn't exist.
	 *
	 * @param context The given context
	 * @param filename The name of the given file
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		// The filename must not be null. The key is NOT_FOUND_PREFIX plus the filename, and a
		// missing key reads as false.
		boolean result = false;

		// Only proceed if file name is valid
		if (filename.length() > 0) {
			// Get the shared preferences
			final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

			// If able to get the shared preferences, then find the desired setting
			if (preferences != null) {
				result = preferences.getBoolean(NOT_FOUND_PREFIX + filename, false);
			}
		}

		return result;
	}

	private void saveIfChanged() {
		// If there is a change to the cache map since the last save...
		if (hasUnsavedChanges()) {
			// ...then save it
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * All four conditions are required: a non-empty filename, a map, and no save already running
	 * for this filename. savingFilename is set before the saver starts so that a re-entrant call
	 * cannot start a second save of the same file.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// If filename is valid and the save is not already pending for this file...
		if ((filename != null) && (filename.length() > 0) &&
				(cacheMap != null) && !filename.equals(savingFilename)) {
			// ...then commence the save operation
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			// Register cache so it can be fetched by the saver
			registerCacheMap(filename, cacheMap);

			// Inform the saver of the file to save to
			saverIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);

            // Remember active file
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

			// Initiate the save
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

    /**
     * Fetches the cache associated with the given file from the static collection.
     *
     * @param filename The filename used as key
     * @return The cache fetched or null, if not found
     */
    public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;

		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps != null) {
				result = cacheMaps.get(filename);
			}
		}

		return result;
	}

	/**
	 * Marks the given audio cache file in the shared preferences to indicate
	 * that the file doesn't exist.
	 *
	 * @param context The given context
	 * @param filename The name of the given file
	 */
	private static void markNotFound(Context context, String filename) {
		// Only proceed if file name is valid
		if ((filename != null) && (filename.length() > 0)) {
			// Get the shared preferences
			final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

			// If able to get the shared preferences, then update the desired
			// setting
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
					// apply writes to disk asynchronously, but isMarkedNotFound on the same
					// preferences sees the value immediately.
					editor.apply();
				}
			}
		}
	}

	private boolean hasUnsavedChanges() {
		// The comparison is strict, so a change and a save with the same millisecond timestamp
		// count as saved.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the channel created in onCreate. The builder is built once
			// and shared, so text and progress set for one notification carry into the next one
			// unless they are set again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so tracking a URI twice, once from download and once from the
	 * DOWNLOADING broadcast, keeps a single entry.
	 */
	private void trackPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

    @Override
    public void onCreate() {
		super.onCreate();

		// Get broadcast manager to assist with inter-component communication
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Get the notification manager for the device
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Set up notification channels as soon as possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Get channel name
			String name = getString(R.string.audio_manager_notification_channel);

			// Low importance with lights, vibration and badges off keeps the foreground download
			// notification silent. The id must match the one passed to the builder.
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// If there is no cache, then create it
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
			// onCreate reuses the map built by the field initializer and replaces it only if it is
			// null or the shared EMPTY_MAP. The status broadcaster is attached after this point
			// because it did not yet exist when the initializer ran.
			cacheMap = new AudioCacheMap(fileRemovalListener);
		}

		// Set the internal status broadcaster as the listener of the cache map
		// so the status changes can be reported
		cacheMap.statusListener = statusBroadcaster;

		// Set up receiver that will listen to the download events at the file
		// downloader level and change the state of audio cache files and also
		// broadcast the status changes upward
		if (downloaderReceiver == null) {
			// Set up filter
			IntentFilter downloaderFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Set up receiver that will listen to the save events at the
		// AudioCacheSaver level and broadcast the outcome upward
		if (saverReceiver == null) {
			// Set up filter
			IntentFilter saverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Registering the receiver starts with no save in flight.
				savingFilename = "";
			}
		}

		// Set up receiver that will listen to the load events at the
		// AudioCacheLoader level and broadcast the outcome upward
		if (loaderReceiver == null) {
			// Set up filter
			IntentFilter loaderFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
			}
		}

        // Set up receiver that will listen to the updater events at
		// AudioCacheUpdater level
		if (updaterReceiver == null) {
			// Set up filter
			IntentFilter updaterFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
    }

    @Override
    public void onDestroy() {
		// Receivers are unregistered before the final save below, so that save's SAVED, CANCELLED
		// or ERROR outcome is not relayed by this instance and lastSaveTime is not updated for it.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save to disk if there are changes since last save
		saveIfChanged();

		// The map may still be held in the static cacheMaps collection after this service is gone.
		// Its listeners are detached so it cannot call back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.fileRemovalListener = null;
		}

		cacheMap = null;

		super.onDestroy();
    }

    @Override
    public void onLowMemory() {
		super.onLowMemory();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get requested action
		String action = intent.getAction();

		if (action.equals("com.example.audioapp.AudioCache.action.START")) {
			// Nothing to do here
		}

		else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
			// Get the filename from the intent
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

			// If no filename, then use current
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) &&
					(currentFilename.length() > 0)) {
				// If both the extra and currentFilename are empty, filename stays empty and the
				// save is skipped.
				filename = currentFilename;
			}

			// Check if flag exists to allow saving only if there are changes
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);

			// Save on the command
			if (!onlyIfChanged || hasUnsavedChanges()) {
				// Without ONLY_IF_CHANGED the save runs even when nothing changed.
				startSave(filename);
			}
		}

		else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
			// Get the filename from the intent
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

			// If no filename, then use current
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) &&
					(currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			// Load on the command
			loadFile(filename);
		}

		else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
			// Do nothing
		}

		else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
			// Start the download

			download(
					intent.getStringExtra("com.example.audioapp.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT")
			);
		}

		else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
			// Delete the cache file associated with the given URI
			deleteCached(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
		}

		// The service is not recreated after being killed.
		return START_NOT_STICKY;
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE extra.
		broadcastIntent.putExtra("com.example.audioapp.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILE", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Causes the cache map to be saved to the given file.
	 */
	final void startSave(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Starts loading the cache map stored locally under the given filename,
	 * unless that file is already being loaded.
	 *
	 * @param filename Name of the file whose data will be loaded
	 */
	final void loadFile(String filename) {
		// If filename is valid and not already loading...
		if ((filename != null) && (filename.length() > 0) &&
				!filename.equals(loadingFilename)) {
			// loadingFilename is set before the loader starts and blocks a second load of the same
			// name. It is cleared on CANCELLED, ERROR, FILE_NOT_FOUND, and on LOADED only when the
			// file is still current.
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);

			// Remember loading filename
			loadingFilename = filename;

			startService(loadIntent);

			// If just started loading the queued file...
			if (filename.equals(queuedFilename)) {
				// ...then dequeue
				queuedFilename = "";
			}
		}
	}

	/**
	 * Checks if the given file is currently pending download
	 *
	 * @param uriString
	 *            The given file URI
	 */
	final boolean isPending(String uriString) {
		return (pendingDownloads != null) && (uriString != null) && pendingDownloads.contains(uriString);
	}

	/**
	 * Download the given file. The file is given with its full URI.
	 *
	 * @param uriString The given file URI
	 * @param overwrite if true, then the file will be downloaded even if it
	 *                  has already been cached
	 * @param autoPlay if true, then an intent will be announced after the file is
	 *                 successfully cached. This will allow another component
	 *                 to start playing the file as soon as it is available
	 * @param autoPlayIntent the pending intent that has to be dispatched once
	 *                       the file has been cached. If there is no auto-play
	 *                       intent, then this parameter is expected to be null
	 * @return true if the file can fetched from the cache, or the download
	 * operation has started, or the download is already in progress.
	 */
	public final boolean download(final String uriString, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// If the file is already pending, then there is nothing more to do
		if (isPending(uriString)) {
			// A URI that is already pending counts as success and starts nothing new.
			return true;
		}

		// Check if the cache map is available and the file can be downloaded
		if ((cacheMap != null) && (uriString != null) && (uriString.length() > 0)) {
			// If no overwrite flag has been set and the file has already been
			// cached...
			if (!overwrite && cacheMap.isCached(uriString)) {
				// ...then no need to download; just announce and return
				final String localPath = cacheMap.getPath(uriString);

				// If the local file is present, then return true
				if ((new File(localPath)).exists()) {
					// Make sure the status of the cache is set to ready
					cacheMap.setStatus(uriString, CacheItem.Status.READY);

					// Broadcast that the file is already in cache
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", uriString);
					broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", localPath);
					broadcastManager.sendBroadcast(broadcastIntent);

					// If the map claims the file is cached but the file is missing on disk,
					// execution falls through and the file is downloaded again.
					return true;
				}

			}

			// Only proceed if the network is available
			if (NetworkUtils.isNetworkAvailable()) {
				// Update status to queued
				cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);

				// Make sure the cached file's directory exists
				(new File(cacheMap.getDirectory())).mkdirs();

				// Create path of file
				String localPath = cacheMap.createPath(uriString);

				// Map the audio file to the local path
				cacheMap.setPath(uriString, localPath);

				// Create intent to kick off download
				Intent downloaderIntent = new Intent(this, FileDownloader.class);

				// Inform the downloader of the relevant file that may be downloaded
				downloaderIntent.putExtra("com.example.audioapp.extra.FROM_URI", uriString);
				// The path is read back from the map rather than taken from localPath, so the
				// downloader gets whatever setPath stored.
				downloaderIntent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(uriString));

				// Set the mime accept header
				String acceptHeader = "audio/*";
				downloaderIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", acceptHeader);

				// Inform downloader whether we need to autoplay the downloaded file
				downloaderIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);

				// Inform downloader the active file so it can be returned as part of the intent
				downloaderIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);

				// Inform downloader of the request timestamp
				downloaderIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());

				// Inform downloader of the intent that will be dispatched
				// once auto-play is necessary
				if (autoPlayIntent != null) {
					downloaderIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}

				// Inform downloader whether we wish to overwrite the file if it already
				// exists
				downloaderIntent.putExtra("com.example.audioapp.extra.OVERWRITE", overwrite);

				// Checks for bad response on downloader end
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				// An HTML response, such as a server error page, is rejected even when it arrives
				// with a success status.
				unacceptableTypes.add("text/html");

				downloaderIntent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				// Instantiate a notification for the download
				final Notification downloadNotification = getNotificationBuilder()
						.setContentText("")
						.build();

				// Keep track of the number of active downloads and enter into
				// foreground state. Only a download that really starts does so.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, downloadNotification);

				// Kick off the download with a service
				startService(downloaderIntent);

				// Keep track of pending download
				trackPendingDownload(uriString);

				// Return success to the caller
				return true;
			}
		}

		//  Could not start download
		return false;
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public final void setFinished(String key, boolean finished) {
		// cacheMap is null after onDestroy, so these calls become no-ops.
		if (cacheMap != null) {
			cacheMap.setFinished(key, finished);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setProgress(String key, int progressPercent) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progressPercent);
		}
	}

	@Override
	public final String getPath(String key) {
		// Without a map an empty path is returned.
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	@Override
	public final boolean isCached(String key) {
		return cacheMap != null ? cacheMap.isCached(key) : false;
	}

	@Override
	public final boolean hasItem(String key) {
		return cacheMap != null ? cacheMap.hasEntry(key) : false;
	}

	@Override
	public final CacheItem getItem(String key) {
		// Without a map an empty item is returned.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

    /**
     * Queue the downloading of the given file with fewer parameters than the regular download(..)
     * method.
     *
     * @param uriString The URI of the file being downloaded
     * @return same as download(..)
     */
    public final boolean enqueueDownload(String uriString) {
        return download(uriString, false, false, null);
	}

	/**
	 * Deletes the local copy of the given file from the cache, if the cache
	 * map is available, the network is available and the file has been
	 * cached. The cache item itself is kept and reset to the ready status.
	 *
	 * @param uriString The full path of the given file, expressed as a URI
	 *
	 * @return true if the above conditions are met, false otherwise
	 */
	public final boolean deleteCached(final String uriString) {
		// Deletion is refused while offline and for URIs that are not cached. True is returned
		// once these checks pass, even when the stored path is empty and nothing is deleted.
		if ((cacheMap != null) && (uriString != null) && (uriString.length() > 0) &&
				NetworkUtils.isNetworkAvailable() && cacheMap.isCached(uriString)) {
			// Get the path to the local cached file
			final String localPath = cacheMap.getPath(uriString);

			// Only proceed if the path is non-empty
			if ((localPath != null) && (localPath.length() > 0)) {
				// If the associated file exists in the file system...
				if ((new File(localPath)).exists()) {
					// ...then delete only the local file, but not the cache item
					final AudioCacheMap deletingMap = cacheMap;
					(new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							// Report deletion result
							if (result) {
								// The item is reset in the map that the delete started from, even
								// if selectFile or onDestroy ran in between.
								deletingMap.setFinished(uriString, false);
								deletingMap.setStatus(uriString, CacheItem.Status.READY);

								broadcastDeleted(uriString, localPath);
							}

							else {
								broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, localPath));
							}
						}
					})).execute(localPath);
				}

				// Otherwise just reset the cache item
				else {
					// The file is already gone from disk, so only the item is reset, and no
					// DELETED broadcast is sent.
					cacheMap.setFinished(uriString, false);
					cacheMap.setStatus(uriString, CacheItem.Status.READY);
				}
			}

			return true;
		}

		return false;
	}

	final void selectFile(String filename, boolean checkAndRefresh) {
		// Check if the new cache exists
		AudioCacheMap newCache = getCacheMap(filename);

		// If no cache map for the given filename exists...
		if (newCache == null) {
			// ...then instantiate a new one and load it
			cacheMap = new AudioCacheMap(fileRemovalListener);
			cacheMap.statusListener = statusBroadcaster;

            // Register cache so it can be loaded
            registerCacheMap(filename, cacheMap);

			loadFile(filename);
		}
		// Otherwise use the one that exists
		else {
			// Listeners are reattached because the map may have had them removed when a previous
			// service was destroyed.
			newCache.fileRemovalListener = fileRemovalListener;
			newCache.statusListener = statusBroadcaster;

			// ...but first merge the entries of the current cache into
			// the new one, if requested
			if (checkAndRefresh && (cacheMap != null) && (newCache != cacheMap)) {
				newCache.mergeFrom(cacheMap);
			}

			// Activate the new cache map
			cacheMap = newCache;
		}

		// currentFilename is switched last, after the map it names is in place.
		currentFilename = filename;
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action passed in by intent
			String action = intent.getAction();

			// Get the name of the cache file the download was requested for
			final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");

			final boolean activeDownload = (filename != null) && filename.equals(currentFilename);

			// Check for download start
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Scan the incoming intent
				final String downloadingUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ((downloadingUri != null) && (downloadingUri.length() > 0)) {
					// cacheMap is dereferenced without a null check. This holds only because
					// onDestroy unregisters every receiver before it sets cacheMap to null.
					if (activeDownload || cacheMap.hasEntry(downloadingUri)) {
						// Get the local path from the downloader notification
						final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						// Update status of the download
						cacheMap.setStatus(downloadingUri, CacheItem.Status.DOWNLOADING);

						// Also keep track of pending download
						trackPendingDownload(downloadingUri);

						// Now broadcast to bubble the notification further up
						// the hierarchy
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", downloadingUri);
						broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Scan the incoming intent
				final String downloadedUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				// Only proceed if URI is valid...
				if ((downloadedUri != null) && (downloadedUri.length() > 0)) {
					// Only proceed if the download was requested for the current
					// cache file or the cache map has an entry for it...
					if (activeDownload || cacheMap.hasEntry(downloadedUri)) {
						// ...then get the path from the downloader notification
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						// Update map to keep track of download completion status
						cacheMap.setFinished(downloadedUri, true);
						cacheMap.setStatus(downloadedUri, CacheItem.Status.DOWNLOADED);

						// If auto-play is necessary, then dispatch the internal autoplay
						// intent in order to play the downloaded file
						boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);

						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

							// Send the auto-play intent, if possible. Ignore any exceptions
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								}

								catch (PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}

						// Decide if the downloaded file was requested by
						// a different instance of audio cache
						boolean requestedByOtherCache = !activeDownload && !isPending(downloadedUri);

						// Also forget that the file was ever pending
						if (pendingDownloads != null) {
							// The ownership test just above must run before this removal, because
							// isPending reports false once the URI has left the set and every
							// download would then look as if another cache had requested it.
							pendingDownloads.remove(downloadedUri);

							// Cleanup pending downloads list if empty
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Now broadcast to bubble the notification further up
						// the hierarchy
						broadcastDownloaded(downloadedUri, toPath);

						// If download intent/notification is owned by this cache
						// instance...
						if (!requestedByOtherCache) {
							// ...then keep track of the number of downloads being
							// processed
							activeDownloads--;

							// If all the downloads have finished...
							if (activeDownloads <= 0) {
								// ...then make sure the downloads counter doesn't
								// accidentally go negative and take the service
								// out of foreground state
								activeDownloads = 0;

								// Save changes to cache map, if any
								saveIfChanged();

								// Take the service into normal execution state
								stopForeground(true);
							}
						}
					}

					// If the download was not requested for the current cache
					// file, then pass the coordinates to the audio cache
					// updater, if possible...
					if (!activeDownload) {
						// The download was requested while another cache file was current. Its
						// result is handed to the updater so that it can be applied to that file's
						// cache instead of this one.
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						// If the downloaded file has valid path and uri, then
						// we can invoke the updater
						if ((filename != null) && !filename.isEmpty() &&
								(downloadedUri != null) && !downloadedUri.isEmpty() &&
								(toPath != null) && !toPath.isEmpty()) {
							// Start a request to the audio cache updater
							Intent updaterIntent = new Intent(
									"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);

							// Copy the original intent with all its extras so it can
							// be transferred back after the update completes
							if (intent != null) {
								// All original extras are copied first, so AUTOPLAY and
								// AUTOPLAY_INTENT come back in the updater's broadcast. The
								// explicit putExtra calls that follow override any copied values
								// with the same keys.
								updaterIntent.putExtras(intent.getExtras());
							}

							// Store file name so updater can fetch the correct cache
							updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);

							// Inform the updater of the downloaded file and where
							// it currently exists in the file system
							updaterIntent.putExtra("com.example.audioapp.extra.KEY", downloadedUri);
							updaterIntent.putExtra("com.example.audioapp.extra.PATH", toPath);

							// Initiate the update
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Scan the incoming intent
				final String progressUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ((progressUri != null) && (progressUri.length() > 0) &&
						(activeDownload || cacheMap.hasEntry(progressUri))) {
					// Extract progress update parameters
					long newProgressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String progressFilename = "";
					String progressPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

					// Use any local file path to extract the download file name
					if (progressPath != null) {
						// This takes the last path segment as the notification text, for example
						// "/cache/audio/track.mp3" becomes "track.mp3". A path with no separator
						// is shown whole.
						int slashIndex = progressPath.lastIndexOf('/');
						if (slashIndex < 0) {
							slashIndex = progressPath.lastIndexOf('\\');
						}

						if (slashIndex >= 0) {
							progressFilename = progressPath.substring(slashIndex + 1);
						} else {
							progressFilename = progressPath;
						}
					}

					// Show the download progress in bytes
					Notification downloadNotification = getNotificationBuilder()
							.setContentText(progressFilename)
							.setProgress((int) totalBytes, (int) newProgressBytes, false)
							.build();

					// The same id as the foreground notification is used, so this updates that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, downloadNotification);
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Scan the incoming intent
				final String cancelledUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ((cancelledUri != null) && (cancelledUri.length() > 0) &&
						(activeDownload || cacheMap.hasEntry(cancelledUri))) {
					// Update status so the file can be retried or removed as needed
					cacheMap.setStatus(cancelledUri, CacheItem.Status.CANCELLED);

					// Relay the cancellation further up the hierarchy
					broadcastCancelled(cancelledUri);

					// If the download belongs to this cache instance...
					if (activeDownload || isPending(cancelledUri)) {
						// ...then forget that the file was ever pending
						if (pendingDownloads != null) {
							pendingDownloads.remove(cancelledUri);

							// Cleanup pending downloads list if empty
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Keep track of the number of downloads being processed
						activeDownloads--;

						// If all the downloads have finished...
						if (activeDownloads <= 0) {
							// ...then make sure the downloads counter doesn't
							// accidentally go negative and take the service out
							// of foreground state
							activeDownloads = 0;

							// Save changes to cache map, if any
							saveIfChanged();

							// Take the service into background state
							stopForeground(true);
						}
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
				// Scan the incoming intent
				final String downloadedUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ((downloadedUri != null) && (downloadedUri.length() > 0) &&
						(activeDownload || cacheMap.hasEntry(downloadedUri))) {
					// Update download status
					cacheMap.setStatus(downloadedUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");

					// If an error message was given, then re-broadcast it
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						// Now broadcast to bubble the notification further up
						// the hierarchy, with the URI in FILE and the text in ERROR_MESSAGE
						broadcastErrorMessage(downloadedUri, errorMessage);
					}

					// Otherwise broadcast a plain error
					else {
						broadcastError();
					}

					// Does error come from this cache instance...?
					if (activeDownload || isPending(downloadedUri)) {
						// Forget that the file was ever pending
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadedUri);

							// Cleanup pending downloads list if empty
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Keep track of the number of downloads being processed
						activeDownloads--;

						// If all the downloads have finished...
						if (activeDownloads <= 0) {
							// ...then make sure the downloads counter doesn't
							// accidentally go negative and take the service out
							// of foreground state
							activeDownloads = 0;

							// Save changes to cache map, if any
							saveIfChanged();

							// Take the service into background state
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Listens for save events from the AudioCacheSaver and broadcasts the
	 * outcome of these save events.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action passed in by intent
			String action = intent.getAction();

			// Check for completion
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Scan the incoming intent to acquire the file name
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Only proceed if this is the file being saved
				if ((filename != null) && filename.equals(savingFilename)) {
					// ...then update the timestamp of last save
					lastSaveTime = saveStartTime;

					// Save operation outcome can be propagated upwards in the
					// activity hierarchy
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Allow future saves
					savingFilename = "";

					// No longer saving, so if there was a queued load
					// requested...
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						// ...then trigger it
						loadFile(queuedFilename);
						// This is also cleared after loadFile, because loadFile leaves the queue
						// untouched when it refuses to start, for example when the file is already
						// loading.
						queuedFilename = "";
					}
				}
			}

			// Check for cancellation
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Scan the incoming intent to acquire the file name
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Only proceed if this is the file being saved
				if ((filename != null) && filename.equals(savingFilename)) {

					// Save operation outcome can be propagated upwards in the
					// activity hierarchy
					broadcastCancelled(filename);

					// Allow future saves
					savingFilename = "";

					// No longer saving, so if there was a queued load
					// requested...
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						// ...then trigger it
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// Check for errors
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Scan the incoming intent to acquire the file name
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Only proceed if this is the file being saved
				if ((filename != null) && filename.equals(savingFilename)) {
					// ...then propagate upward
					broadcastError();

					// Allow future saves
					savingFilename = "";

					// No longer saving, so if there was a queued load
					// requested...
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						// ...then trigger it
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Listens for load events from the AudioCacheLoader and broadcasts the
	 * outcome of these load events.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action passed in by intent
			String action = intent.getAction();

			// Check for completion
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Scan the incoming intent to acquire the file name
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Check if loaded file is only being merged
				boolean mergeOnly = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

				// Only proceed if file name is valid
				if ((filename != null) && (filename.length() > 0)) {
					if (mergeOnly) {
						// A merge-only load of the current file itself changes nothing. Only a
						// different file is merged with the live map and then retired.
						boolean loadedOtherFile = !filename.equals(currentFilename);

						// If the loaded cache file doesn't match the current one...
						if (loadedOtherFile) {
							// ...then merge the current one into the loaded one
							AudioCacheMap loadedCache = getCacheMap(filename);

							// If the cache was successfully loaded...
							if (loadedCache != null) {
								// ...then set the event listeners
								loadedCache.fileRemovalListener = fileRemovalListener;
								loadedCache.statusListener = statusBroadcaster;

								// Entries from the live map are merged into the loaded one, and
								// the loaded map then becomes the live map. It is registered under
								// currentFilename, not under the name it was loaded from.
								if ((loadedCache != cacheMap) && (cacheMap != null)) {
									loadedCache.mergeFrom(cacheMap);
								}

								cacheMap = loadedCache;

								// ...and register current cache map under the current filename
								registerCacheMap(currentFilename, cacheMap);

								// Now remove the locally loaded file so the contents of it
								// aren't further loaded or used
								File file = getFileStreamPath(filename);
								// The source file is deleted, marked not found and removed from
								// the static collection. Together these keep it from being loaded
								// or merged again.
								final String localPath = file.getAbsolutePath();

								if (file.exists()) {
									(new FileDeleter(new FileDeleter.DeleteCallback() {
										// The deletion result is not acted on. The not-found mark
										// below is written whether or not the delete succeeds.
										@Override
										public void onResult(boolean result) {

										}
									})).execute(localPath);
								}

								// Remember for next session of loading cache files
								markNotFound(AudioCacheService.this, filename);

								// Remove the cache that was just loaded from the static collection
								if ((filename != null) && (filename.length() > 0)) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}

								// Update timestamp of most recent change to the cache
								lastChangeTime = System.currentTimeMillis();

								// Propagate outcome of loading operation to host
								broadcastLoaded(filename);
							}
						}
					} else {
						// If the loaded cache file matches the current one...
						if (filename.equals(currentFilename)) {
							// ...then activate on the spot
							selectFile(filename, true);

							// Make sure the queued file is cleared, if the
							// queued file is same as the active file name
							if (filename.equals(queuedFilename)) {
								// The load for the current file finished, so a queued request for
								// the same name is dropped rather than loading it a second time.
								queuedFilename = "";
							}

							// Update timestamp of most recent change to the cache
							lastChangeTime = System.currentTimeMillis();

							// Propagate outcome of loading operation to host
							broadcastLoaded(filename);

							// Allow more cache loads to happen
							loadingFilename = "";
						}
					}
				}
			}

			// Check for cancellation
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Scan the incoming intent to acquire the file name
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Only proceed if this is the file being loaded
				if ((filename != null) && filename.equals(loadingFilename)) {
					// Cancelled operation can be propagated upwards in the
					// activity hierarchy
					broadcastCancelled(filename);

					// Allow more cache loads to happen
					loadingFilename = "";
				}
			}

			// Check for missing file
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Scan the incoming intent to acquire the file name
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Check if file is only being merged
				boolean mergeOnly = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

				// If file is only being merged, then nothing to do except
				// saving the not found setting to avoid future load/merges
				if (mergeOnly) {
					// Recording the missing file means it will not be merged again.
					markNotFound(AudioCacheService.this, filename);
				}

				// Otherwise the file was requested to be loaded, but it
				// didn't exist. Let the host know.
				else {
					if ((filename != null) && filename.equals(loadingFilename)) {
						// Notify the host of the failure
						broadcastError();

						// Allow more cache loads to happen
						loadingFilename = "";
					}
				}
			}

			// Check for errors
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeOnly = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

				// Ignore errors when loading is being used only to merge data
				if (!mergeOnly) {
					// Only proceed if this is the file being loaded
					if ((filename != null) && filename.equals(loadingFilename)) {
						// Propagate the error to the host
						broadcastError();

						// Allow more cache loads to happen
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Listens for updater events and manages how they are handled before
	 * notifying the client.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action passed in by intent
			String action = intent.getAction();

			// Check for update completion
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Scan the incoming intent to acquire the updated key
				final String updatedUri = intent.getStringExtra("com.example.audioapp.extra.KEY");

				// Only proceed if URI is valid
				if ((updatedUri != null) && (updatedUri.length() > 0)) {
					final String toPath = intent.getStringExtra("com.example.audioapp.extra.PATH");

					// If this was an auto-play operation, notify the caller
					boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);

					// The auto-play intent is sent here whether or not this instance owns the
					// download.
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

						// Send the auto-play  intent, if possible. Ignore any exceptions
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							}

							catch (PendingIntent.CanceledException e) {
								// Do nothing
							}
						}
					}

					// If the downloaded file was specifically requested by this cache
					// service...
					boolean applyChangesHere = isPending(updatedUri);

					// Only downloads this instance tracked as pending end its foreground work. For
					// all other downloads the result is just re-broadcast.
					if (applyChangesHere) {
						// Forget that the file was ever pending
						if (pendingDownloads != null) {
							pendingDownloads.remove(updatedUri);

							// Cleanup pending downloads list if empty
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Now broadcast to bubble the notification further up
						// the hierarchy
						broadcastDownloaded(updatedUri, toPath);

						// Finally keep track of the number of downloads owned by this
						// audio cache being processed
						activeDownloads--;

						// If all the downloads have finished...
						if (activeDownloads <= 0) {
							// ...then make sure the downloads counter doesn't accidentally
							// go negative
							activeDownloads = 0;

							// Save changes to cache map, if any
							saveIfChanged();

							// Take the service into background state
							stopForeground(true);
						}
					}

					// Otherwise just notify other listeners
					else {
						// Now broadcast to bubble the notification further up
						// the hierarchy
						broadcastDownloaded(updatedUri, toPath);
					}
				}
			}

			// Check for cancellation
			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Scan the incoming intent to acquire the updated key
				final String updatedUri = intent.getStringExtra("com.example.audioapp.extra.KEY");

				// Only proceed if URI is valid
				if ((updatedUri != null) && (updatedUri.length() > 0)) {
					// End the download processing only if it was owned
					// by this cache instance
					if (isPending(updatedUri)) {
						// Forget that the file was ever pending
						if (pendingDownloads != null) {
							pendingDownloads.remove(updatedUri);

							// Cleanup pending downloads list if empty
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Keep track of the number of downloads being processed
						activeDownloads--;

						// If all the downloads have finished...
						if (activeDownloads <= 0) {
							// ...then make sure the downloads counter doesn't
							// accidentally go negative and take the service
							// out of foreground state
							activeDownloads = 0;

							// Save changes to cache map, if any
							saveIfChanged();

							// Take the service into background state
							stopForeground(true);
						}
					}
				}
			}

			// Check for errors
			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Scan the incoming intent to acquire the updated key
				String downloadedUri = intent.getStringExtra("com.example.audioapp.extra.KEY");

				// Only proceed if URI is valid
				if ((downloadedUri != null) && (downloadedUri.length() > 0)) {
					// Does error come from this cache instance...?
					if (isPending(downloadedUri)) {
						// Forget that the file was ever pending
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadedUri);

							// Cleanup pending downloads list if empty
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Keep track of the number of downloads being processed
						activeDownloads--;

						// If all the downloads have finished...
						if (activeDownloads <= 0) {
							// ...then make sure the downloads counter doesn't accidentally
							// go negative and take the service out of foreground state
							activeDownloads = 0;

							// Save changes to cache map, if any
							saveIfChanged();

							// Take the service into background state
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * A default status listener to the audio cache map that will send
	 * broadcasts of the status changes onwards down the broadcast hierarchy.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			// First update the last change counter
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The status is sent as its enum name string.
			broadcastIntent.putExtra("com.example.audioapp.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.example.audioapp.extra.FILE", filename);
			broadcastManager.sendBroadcast(broadcastIntent);

			// Also broadcast to listener, if it was provided
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};
}
