/*
 * Exercises AudioCacheService through onStartCommand intents and direct calls, checking the local
 * broadcasts it sends, the files it writes and its foreground state. setUp resets TestHost, starts
 * the HTTP server and has listen() collect every AudioCache broadcast into got; the of, one and
 * statuses helpers filter that list by action and by URI. The tests cover downloading and the
 * cache hit that follows, deleting, saving, loading and merging cache files through
 * AudioCacheSaver and AudioCacheLoader, a download that finishes after the current file has
 * changed, cancellation, workers destroyed before they run, and access through ServiceBinder.
 */
package com.ixdaren.kamran.hooman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * X prefixes extra names, and A prefixes the AudioCache action and broadcast names.
	 */
	private static final String X = "com.example.audioapp.extra.", A = "com.example.audioapp.AudioCache.";
	/**
	 * FD prefixes the broadcasts that the FileDownloader worker sends.
	 */
	private static final String FD = "com.example.audioapp.FileDownloader.broadcast.";
	private final Application app = TestHost.app();
	private HttpServer server;
	/**
	 * Reassigned after TestHost.reset in savesLoadsAndMergesCacheFiles, so each test listens with
	 * a fresh list.
	 */
	private List<Intent> got;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		server = TestHost.startServer();
		got = listen();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadsOnceThenAnswersFromCache() throws Exception {
		AudioCacheService s = start();
		List<Notification> shown = new ArrayList<>();
		IntentFilter progress = new IntentFilter(FD + "PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each PROGRESS broadcast records the notification posted at that moment under
		// audio_download_notification, so the last entry shows the final progress.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
			}
		}, progress);
		// The cache file is named c1 here, and the SAVED broadcast checked later must carry that
		// name.
		s.selectFile("c1", false);
		String u = url("/c1.mp3");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		s.onStartCommand(dl(u).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
		TestHost.runStartedServices();

		assertEquals(u, one("DOWNLOADING").getStringExtra(X + "FROM_URI"));
		assertEquals(R.id.audio_download_notification, shadowOf(s).getLastForegroundNotificationId());
		Bundle last = shown.get(shown.size() - 1).extras;
		// The body "audio of /c1.mp3" is 16 bytes, so progress equal to a maximum of 16 means the
		// last notification showed the whole file.
		assertEquals(16, last.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(16, last.getInt(Notification.EXTRA_PROGRESS_MAX));
		Intent done = one("DOWNLOADED");
		assertEquals(u, done.getStringExtra(X + "FROM_URI"));
		String path = done.getStringExtra(X + "TO_PATH");
		assertEquals("audio of /c1.mp3", read(path));
		// The URL's status changes must run QUEUED, DOWNLOADING, DOWNLOADED with no other step
		// between them.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(u));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
		assertEquals("c1", one("SAVED").getStringExtra(X + "FILENAME"));
		assertTrue(app.getFileStreamPath("c1").exists());
		assertTrue(shadowOf(s).isForegroundStopped());

		got.clear();
		s.onStartCommand(dl(u), 0, 1);
		// A URL already in the cache starts no worker, yet ALREADY_IN_CACHE still reports the same
		// path.
		assertNull(shadowOf(app).getNextStartedService());
		TestHost.runStartedServices();
		assertEquals(path, one("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertTrue(shadowOf(s).isForegroundStopped());
		s.onStartCommand(dl(u).putExtra(X + "OVERWRITE", true), 0, 1);
		// With OVERWRITE the service starts a worker again and passes the flag on in its intent.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(X + "OVERWRITE", false));
		TestHost.runStartedServices();

		for (String p : new String[] {"/missing.ogg", "/page.html"}) {
			got.clear();
			s.onStartCommand(dl(url(p)), 0, 1);
			// Both paths must fail the download, each with one ERROR carrying the URL under FILE
			// and a non-empty message.
			TestHost.runStartedServices();
			Intent error = one("ERROR");
			assertEquals(url(p), error.getStringExtra(X + "FILE"));
			assertFalse(error.getStringExtra(X + "ERROR_MESSAGE").isEmpty());
		}
	}

	@Test
	public void deleteRemovesOnlyCachedFiles() throws Exception {
		AudioCacheService s = start();
		String u = url("/d1.mp3");
		s.onStartCommand(dl(u), 0, 1);
		TestHost.runStartedServices();
		File file = new File(s.getPath(u));
		assertTrue(file.exists());

		s.onStartCommand(act("DELETE").putExtra(X + "FROM_URI", u), 0, 1);
		// DELETED is polled with idleUntil rather than asserted straight away after the DELETE
		// request.
		TestHost.idleUntil(() -> !of("DELETED").isEmpty());
		assertEquals(u, one("DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(s.isCached(u));

		got.clear();
		// Once the file is deleted, deleteCached on the same URL returns false.
		assertFalse(s.deleteCached(u));
		s.onStartCommand(act("DELETE").putExtra(X + "FROM_URI", url("/d2.mp3")), 0, 1);
		TestHost.runStartedServices();
		// A DELETE for a URL that was never downloaded sends no broadcast at all.
		assertTrue(got.isEmpty());

		// The service is destroyed before the deletion ends
		s.onStartCommand(dl(u), 0, 1);
		TestHost.runStartedServices();
		got.clear();
		// deleteCached returns true for the re-downloaded file, and the deletion still finishes
		// and broadcasts DELETED after onDestroy.
		assertTrue(s.deleteCached(u));
		s.onDestroy();
		TestHost.idleUntil(() -> !of("DELETED").isEmpty());
		assertFalse(file.exists());
	}

	@Test
	public void changeMadeWhileSavingIsSavedByTheNextOnlyIfChanged() throws Exception {
		AudioCacheService s = start();
		s.selectFile("v1", false);
		TestHost.runStartedServices();
		s.onStartCommand(act("SAVE_CACHE"), 0, 1);
		Intent saving = shadowOf(app).getNextStartedService();
		// The saver is run on this thread, so the file is written before the next download changes
		// the cache.
		Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
		Thread.sleep(5);
		// A change after the saver wrote the file, before its SAVED arrives
		s.onStartCommand(dl(url("/v1.mp3")), 0, 1);
		// Idling the main looper delivers the saver's SAVED only after the change has been made.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("v1", one("SAVED").getStringExtra(X + "FILENAME"));

		s.onStartCommand(act("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
		// The first service started is the worker for the v1 download; the next must be
		// AudioCacheSaver, showing that a change made during the earlier save still counts as
		// unsaved.
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save == null ? null : save.getComponent().getClassName());
	}

	@Test
	public void savesLoadsAndMergesCacheFiles() throws Exception {
		AudioCacheService s = start();
		s.selectFile("s1", false);
		String u = url("/s1.mp3");
		s.onStartCommand(dl(u), 0, 1);
		TestHost.runStartedServices();
		String path = s.getPath(u);
		got.clear();
		// FILENAME saves the cache under s2 instead of the current file s1.
		s.onStartCommand(act("SAVE_CACHE").putExtra(X + "FILENAME", "s2"), 0, 1);
		TestHost.runStartedServices();
		assertEquals("s2", one("SAVED").getStringExtra(X + "FILENAME"));

		// A new process: the maps must come from the files
		TestHost.reset();
		// Both names are registered again after the reset, and listen() runs again so got gathers
		// the broadcasts of the new start.
		AudioCacheService.registerCacheMap("s1", null);
		AudioCacheService.registerCacheMap("s2", null);
		got = listen();
		s = start();
		s.onStartCommand(act("LOAD_CACHE").putExtra(X + "FILENAME", "s1"), 0, 1);
		s.selectFile("s1", false);
		TestHost.runStartedServices();
		assertEquals("s1", one("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(s.isCached(u));
		// The map loaded from s1 gives the same path as before the reset.
		assertEquals(path, s.getPath(u));

		// Merge-only load of s2 into a new, empty current file
		s.selectFile("s3", false);
		// Selecting the new file s3 starts with an empty map, so the URL is no longer cached.
		TestHost.runStartedServices();
		assertFalse(s.isCached(u));
		got.clear();
		Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "s2")
				.putExtra(X + "MERGE_AND_DELETE", true);
		app.startService(merge);
		TestHost.runStartedServices();
		assertEquals("s2", one("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(s.isCached(u));
		TestHost.idleUntil(() -> !app.getFileStreamPath("s2").exists());
		// After the merge the s2 file is gone and marked as not found.
		assertTrue(AudioCacheService.isMarkedNotFound(app, "s2"));
		got.clear();
		app.startService(merge);
		TestHost.runStartedServices();
		// Merging s2 a second time sends no LOADED, since the file no longer exists.
		assertTrue(of("LOADED").isEmpty());
	}

	@Test
	public void downloadForFormerFileGoesThroughUpdater() throws Exception {
		AudioCacheService s = start();
		s.selectFile("a", false);
		String u = url("/a.mp3");
		s.onStartCommand(dl(u), 0, 1);
		// The current file changes to b before the queued download runs, so the result must be
		// recorded in a.
		s.selectFile("b", false);
		TestHost.runStartedServices();

		AudioCacheMap a = new AudioCacheMap(null);
		a.read(app, "a");
		assertTrue(a.isCached(u));
		assertFalse(s.isCached(u));
		Intent done = one("DOWNLOADED");
		assertEquals(u, done.getStringExtra(X + "FROM_URI"));
		// The DOWNLOADED path is the one a's map holds, and b's map does not list the URL.
		assertEquals(a.getPath(u), done.getStringExtra(X + "TO_PATH"));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void cancelledDownloadLeavesForeground() throws Exception {
		AudioCacheService s = start();
		s.selectFile("k1", false);
		String u = url("/k1.mp3");
		s.onStartCommand(dl(u), 0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(s).getLastForegroundNotificationId());
		// A FileDownloader CANCELLED broadcast is faked for the URL and cache file k1 while the
		// download is queued.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FD + "CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", u)
				.putExtra(X + "AUDIO_CACHE_FILENAME", "k1"));
		shadowOf(Looper.getMainLooper()).idle();

		// The service passes it on as its own CANCELLED with the URL under FILENAME, leaves the
		// status at QUEUED then CANCELLED, and stops the foreground.
		assertEquals(u, one("CANCELLED").getStringExtra(X + "FILENAME"));
		assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(u));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void workersDestroyedBeforeTheirWorkEndsSendCancelled() throws Exception {
		AudioCacheService.registerCacheMap("w1", new AudioCacheMap(null));
		String[] workers = {"FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"};
		String[] actions = new String[workers.length];
		for (int i = 0; i < workers.length; i++) {
			actions[i] = "com.example.audioapp." + workers[i] + ".broadcast.CANCELLED";
		}
		List<Intent> cancelled = TestHost.receive(actions);
		String path = new File(app.getCacheDir(), "w1.mp3").getPath();
		for (String worker : workers) {
			// Each intent carries every extra that any of the four workers reads, so one builder
			// serves them all.
			Intent work = new Intent(app, Class.forName("com.ixdaren.kamran.hooman." + worker))
					.putExtra(X + "FROM_URI", url("/w1.mp3")).putExtra(X + "TO_PATH", path)
					.putExtra(X + "FILENAME", "w1").putExtra(X + "AUDIO_CACHE_FILENAME", "w1")
					.putExtra(X + "KEY", url("/w1.mp3")).putExtra(X + "PATH", path);
			// Each worker is created, destroyed and only then given its intent, so its work is
			// handled after destruction.
			Robolectric.buildIntentService(Class.forName(work.getComponent().getClassName())
					.asSubclass(android.app.IntentService.class), work).create().destroy().handleIntent();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Each worker must send its CANCELLED once, in the same order as the array, and leave no
		// file at the target path.
		assertEquals(Arrays.asList(actions), cancelled.stream().map(Intent::getAction).collect(Collectors.toList()));
		assertFalse(new File(path).exists());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientDownloadsThroughBinder() throws Exception {
		// onBind returns a ServiceBinder, whose getService gives the service instance for direct
		// calls.
		AudioCacheService s = ((ServiceBinder<AudioCacheService>) start().onBind(new Intent())).getService();
		String u = url("/b1.mp3");
		assertTrue(s.enqueueDownload(u));
		TestHost.runStartedServices();

		assertTrue(s.isCached(u));
		assertEquals("audio of /b1.mp3", read(s.getPath(u)));
		CacheItem item = s.getItem(u);
		// The item reaches DOWNLOADED and is marked finished.
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.finished);
	}

	private static AudioCacheService start() {
		// Only create runs; no onStartCommand is called until a test sends one.
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static List<Intent> listen() {
		String b = A + "broadcast.";
		// STATUS_CHANGE is included so that statuses() can trace each URL's changes.
		return TestHost.receive(b + "DOWNLOADING", b + "DOWNLOADED", b + "ALREADY_IN_CACHE", b + "ERROR",
				b + "CANCELLED", b + "DELETED", b + "SAVED", b + "LOADED", b + "STATUS_CHANGE");
	}

	private String url(String path) {
		return TestHost.url(server, path);
	}

	private static Intent act(String action) {
		return new Intent(A + "action." + action);
	}

	private static Intent dl(String uri) {
		return act("DOWNLOAD").putExtra(X + "FROM_URI", uri);
	}

	private List<Intent> of(String broadcast) {
		return got.stream().filter(i -> i.getAction().equals(A + "broadcast." + broadcast)).collect(Collectors.toList());
	}

	private Intent one(String broadcast) {
		List<Intent> found = of(broadcast);
		// Fails with the broadcast name as its message unless exactly one such broadcast was
		// received.
		assertEquals(broadcast, 1, found.size());
		return found.get(0);
	}

	private List<String> statuses(String uri) {
		// Keeps the STATUS_CHANGE broadcasts whose FILE extra equals the URI and returns their
		// STATUS values in the order they arrived.
		return of("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(X + "FILE")))
				.map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
	}

	private static String read(String path) throws Exception {
		// The served files are compared as UTF-8 text.
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}
}
