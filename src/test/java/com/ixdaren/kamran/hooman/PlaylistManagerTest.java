/*
 * Tests the playlist intent service under Robolectric. Each test builds an action intent, runs it
 * on a fresh or a kept service, drains the main looper, then checks three things: the local
 * broadcast that came back, the status read from preferences and the static current playlist.
 * setUp clears the app's statics through TestHost and registers one receiver for all five
 * broadcast actions, so got fills in the order the broadcasts were sent. save() stores a two-item
 * playlist in a file for later loads, and tests must reset the current playlist themselves.
 */
package com.ixdaren.kamran.hooman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are built as P plus "action." or "broadcast." plus a name, while
	 * extras use the fixed prefix in X.
	 */
	private static final String P = Audio271328_PlaylistManager.getPrefix();
	private static final String X = "com.example.audioapp.PlaylistManager.extra.";
	private List<Intent> got;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		// The returned list is the one the receiver appends to, so clearing it here in run() also
		// resets what the receiver collects.
		got = TestHost.receive(P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
				P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
	}

	/**
	 * An explicit intent for the service, with the FILENAME extra always present; a null filename
	 * is stored as a null string value.
	 */
	private static Intent of(String action, String filename) {
		return new Intent(P + "action." + action, null, TestHost.app(), Audio271328_PlaylistManager.class)
				.putExtra(X + "FILENAME", filename);
	}

	/** Runs the intent on a new service, or on the given one, and returns the first broadcast. */
	private Intent run(Audio271328_PlaylistManager on, Intent intent) {
		// Cleared so that index 0 is this intent's broadcast, not one left over from save() or an
		// earlier run.
		got.clear();
		if (on == null) {
			// With no service given, a new one is built and handleIntent() passes it the intent on
			// the test thread.
			Robolectric.buildIntentService(Audio271328_PlaylistManager.class, intent).create().handleIntent();
		} else {
			// Calling onHandleIntent directly keeps the instance's state, such as the cancellation
			// set through onStartCommand.
			on.onHandleIntent(intent);
		}
		// Local broadcasts are delivered through the main looper, so without idling got stays
		// empty and get(0) throws.
		shadowOf(Looper.getMainLooper()).idle();
		return got.get(0);
	}

	private static void check(Intent broadcast, String action, PlaylistStatus status) {
		assertEquals(P + "broadcast." + action, broadcast.getAction());
		// A null status means the broadcast must carry no STATUS extra at all.
		assertEquals(status == null ? null : status.name(), broadcast.getStringExtra(X + "STATUS"));
	}

	private static PlaylistStatus status() {
		return Audio271328_PlaylistManager.readStatus(TestHost.app());
	}

	private static Intent expand(String filename) {
		return of("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private void save(String id, String filename) {
		Playlist p = new Playlist(id, "Walks");
		p.metadata = "meta";
		p.flags = 3;
		p.options = 5;
		p.items.add(new AudioItem("One", "http://h/1.mp3", "First", "music"));
		// A null description tests that null fields survive the save and load round trip.
		p.items.add(new AudioItem("Two", "http://h/2.mp3", null, "ambient"));
		Audio271328_PlaylistManager.setCurrentPlaylist(p);
		Intent saved = run(null, of("SAVE", filename));
		check(saved, "PLAYLIST_SAVED", null);
		assertEquals(filename, saved.getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		// Cleared so that a later load has to build the playlist from the file.
		Audio271328_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void loadReadsBackWhatSaveWrote() {
		save("pl-1", "walks.pls");
		Intent loaded = run(null, Audio271328_PlaylistManager.createLoadIntent(TestHost.app(), "walks.pls"));
		check(loaded, "PLAYLIST_LOADED", null);
		assertEquals("walks.pls", loaded.getStringExtra(X + "FILENAME"));
		assertEquals("pl-1", loaded.getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist p = Audio271328_PlaylistManager.getCurrentPlaylist();
		// Joined into one string for a single assertion; extras was never set, so it reads back as
		// "null".
		assertEquals("pl-1 Walks meta 3 5 null 2", p.id + " " + p.name + " " + p.metadata + " " + p.flags + " "
				+ p.options + " " + p.extras + " " + p.items.size());
		for (int i = 0; i < 2; i++) {
			AudioItem a = p.items.get(i);
			assertEquals(i == 0 ? "One http://h/1.mp3 First music" : "Two http://h/2.mp3 null ambient",
					a.title + " " + a.source + " " + a.description + " " + a.trackType);
		}
	}

	@Test
	public void loadOfMissingEmptyOrForeignFileIsNotLoaded() throws Exception {
		check(run(null, of("LOAD", "missing.pls")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// A missing file and an empty filename are reported differently: NOT_LOADED with
		// NOT_FOUND, versus ERROR with ERROR_LOADING.
		check(run(null, of("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);
		// Writes text that is not a playlist into the app's private files, under a name that LOAD
		// can find.
		try (OutputStream out = TestHost.app().openFileOutput("junk.pls", Context.MODE_PRIVATE)) {
			out.write("this is not a playlist".getBytes("UTF-8"));
		}
		// Only the action is fixed for a foreign file; its status is left unchecked.
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", run(null, of("LOAD", "junk.pls")).getAction());
		assertNull(Audio271328_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
		save("pl-1", "old.pls");
		// After sleeping 20 ms, the file is at least 20 ms old, well past the 1 ms
		// MAX_AGE_MILLISECS passed below.
		Thread.sleep(20);
		check(run(null, of("LOAD", "old.pls").putExtra(X + "MAX_AGE_MILLISECS", 1L)), "PLAYLIST_NOT_LOADED",
				PlaylistStatus.STALE);
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(Audio271328_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsOneItemPerArrayIndex() {
		Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("id", "name"));
		Intent expanded = run(null, expand(null));
		check(expanded, "PLAYLIST_EXPANDED", null);
		assertEquals("id", expanded.getStringExtra(X + "PLAYLIST_ID"));
		// Without SAVE_AFTER_EXPANDING, expanding sends exactly one broadcast.
		assertEquals(1, got.size());
		assertEquals(PlaylistStatus.EXPANDED, status());
		Playlist p = Audio271328_PlaylistManager.getCurrentPlaylist();
		assertEquals("id name", p.id + " " + p.name);
		Resources res = TestHost.app().getResources();
		String[] files = res.getStringArray(R.array.playlist_files);
		// Three items, one for each index of the resource arrays.
		assertEquals(3, p.items.size());
		for (int i = 0; i < 3; i++) {
			AudioItem a = p.items.get(i);
			assertEquals(res.getStringArray(R.array.playlist_titles)[i], a.title);
			assertEquals(files[i], a.source);
			assertEquals(res.getStringArray(R.array.playlist_descriptions)[i], a.description);
			assertEquals(res.getStringArray(R.array.playlist_track_types)[i], a.trackType);
		}
	}

	@Test
	public void expandWithSaveAfterExpandingWritesLoadableFile() {
		Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("id", "name"));
		run(null, expand("bundled.pls").putExtra(X + "SAVE_AFTER_EXPANDING", true));
		// Expanding then saving sends two broadcasts: EXPANDED first, then SAVED.
		assertEquals(2, got.size());
		check(got.get(1), "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, status());
		Audio271328_PlaylistManager.setCurrentPlaylist(null);
		check(run(null, Audio271328_PlaylistManager.createLoadIntent(TestHost.app(), "bundled.pls")),
				"PLAYLIST_LOADED", null);
		Playlist p = Audio271328_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, p.items.size());
		// The third item's title is checked against a known entry in the bundled titles array.
		assertEquals("Night", p.items.get(2).title);
	}

	@Test
	public void expandOrSaveWithoutPlaylistOrFilenameReportsError() {
		// With no current playlist, expanding fails with ERROR_EXPANDING.
		check(run(null, expand(null)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
		check(run(null, of("SAVE", "x.pls")), "ERROR", PlaylistStatus.ERROR_SAVING);
		Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("id", "name"));
		check(run(null, of("SAVE", null)), "ERROR", PlaylistStatus.ERROR_SAVING);
		check(run(null, of("SAVE", "")), "ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelMakesLaterLoadAndExpandReportCancellation() {
		save("pl-1", "walks.pls");
		Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist("id", "name"));
		Audio271328_PlaylistManager service = Robolectric
				.buildIntentService(Audio271328_PlaylistManager.class, null).create().get();
		// The cancel goes through onStartCommand instead of run(), and the later intents then run
		// on this same instance.
		service.onStartCommand(of("CANCEL", null), 0, 1);
		Intent load = run(service, Audio271328_PlaylistManager.createLoadIntent(TestHost.app(), "walks.pls"));
		check(load, "ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertEquals("walks.pls", load.getStringExtra(X + "FILENAME"));
		// Kept so the cancelled expand can be shown to leave the current playlist unchanged.
		Playlist current = Audio271328_PlaylistManager.getCurrentPlaylist();
		Intent expand = run(service, expand(null));
		check(expand, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(1, got.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals("id", expand.getStringExtra(X + "PLAYLIST_ID"));
		assertSame(current, Audio271328_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusQueriesFollowStoredStatus() {
		// With no status stored yet, readStatus reports UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus s : PlaylistStatus.values()) {
			// Writes straight to the preferences file and STATUS key that readStatus reads;
			// commit() is synchronous, so the next read sees the value.
			TestHost.app().getSharedPreferences("com.example.audioapp.Audio271328.PlaylistManager", 0).edit()
					.putString("STATUS", s.name()).commit();
			assertEquals(s, status());
			// EXPANDING makes all three queries true, while LOADING and SAVING each make only
			// their own combined query true.
			boolean e = s == PlaylistStatus.EXPANDING;
			assertEquals(e, Audio271328_PlaylistManager.isExpanding(TestHost.app()));
			assertEquals(e || s == PlaylistStatus.LOADING, Audio271328_PlaylistManager.isLoadingOrExpanding(TestHost.app()));
			assertEquals(e || s == PlaylistStatus.SAVING, Audio271328_PlaylistManager.isSavingOrExpanding(TestHost.app()));
		}
	}
}
