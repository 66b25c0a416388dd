/*
 * Drives the Audio271328 list activity against the local HTTP server from TestHost: loading the
 * playlist at startup, tapping an item to cache it and show its track info, a download that fails,
 * and a long press. setUp resets TestHost and starts the server before each test, and tearDown
 * stops it. start() calls TestHost.bindableCacheService before building the activity and runs
 * TestHost.runStartedServices after it. startWith() first writes a playlist file through the
 * playlist manager's SAVE intent, so the activity finds those items when it starts.
 */
package com.ixdaren.kamran.hooman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		server = TestHost.startServer();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	private static ActivityController<Audio271328> start() throws Exception {
		TestHost.bindableCacheService();
		// setup() takes the activity through create, start and resume before the started services
		// are run.
		ActivityController<Audio271328> controller = Robolectric.buildActivity(Audio271328.class).setup();
		TestHost.runStartedServices();
		return controller;
	}

	private static List<String> titles(Audio271328 activity) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			// The adapter's items are cast to String, so the list must hold plain titles.
			titles.add((String) activity.getListAdapter().getItem(i));
		}
		return titles;
	}

	/**
	 * Starts the app with a saved playlist of the given served paths.
	 */
	private Audio271328 startWith(String... paths) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		for (String path : paths) {
			// Arguments follow AudioItem's order of title, source, description and track type: the
			// title is the bare path and the source its full server URL.
			playlist.items.add(new AudioItem(path, TestHost.url(server, path), "", "music"));
		}
		Audio271328_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = new Intent(Audio271328_PlaylistManager.getPrefix() + "action.SAVE", null,
				TestHost.app(), Audio271328_PlaylistManager.class)
				.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", Audio271328.PLAYLIST_FILENAME);
		// The SAVE intent is handled at once on this thread, so the file exists before the
		// activity starts.
		Robolectric.buildIntentService(Audio271328_PlaylistManager.class, save).create().handleIntent();
		// The current playlist is cleared after saving, as the first test also does before its
		// second start, so the activity's list has to come from the saved file.
		Audio271328_PlaylistManager.setCurrentPlaylist(null);
		return start().get();
	}

	private static String trackInfoShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown or the latest one is no longer showing.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void firstStartShowsTheBundledPlaylistAndTheNextStartLoadsIt() throws Exception {
		// With no saved playlist, the first start is expected to show the bundled titles and to
		// write the playlist file.
		ActivityController<Audio271328> first = start();
		assertEquals(List.of("Morning", "River", "Night"), titles(first.get()));
		assertTrue(new File(TestHost.app().getFilesDir(), Audio271328.PLAYLIST_FILENAME).exists());
		first.destroy();

		Audio271328_PlaylistManager.setCurrentPlaylist(null);
		Audio271328 next = start().get();
		// After the first run wrote the file, the second start reads it and its status is expected
		// to be FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio271328_PlaylistManager.readStatus(next));
		assertEquals(List.of("Morning", "River", "Night"), titles(next));
	}

	@Test
	public void tappingAnItemCachesItThenShowsItsTrackInfo() throws Exception {
		Audio271328 activity = startWith("/song.mp3");
		String url = TestHost.url(server, "/song.mp3");
		// The metadata is registered under the path the cache map derives for this URL, which is
		// where the downloaded file is expected to be read from.
		DataSource cached = DataSource.toDataSource(new AudioCacheMap(null).createPath(url));
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

		shadowOf(activity.getListView()).performItemClick(0);
		TestHost.runStartedServices();
		TestHost.idleUntil(() -> trackInfoShown() != null);
		// The message has one line per field, in the order title, artist, album, genre, source.
		assertEquals("Title: /song.mp3\nArtist: Ann\nAlbum: Dawn\nGenre: Folk\nSource: " + url, trackInfoShown());
		assertTrue(activity.showingTrackInfo);

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing the positive button must clear showingTrackInfo; idleUntil waits for that.
		TestHost.idleUntil(() -> !activity.showingTrackInfo);
	}

	@Test
	public void tappingAnItemThatCannotBeDownloadedShowsItsUrl() throws Exception {
		Audio271328 activity = startWith("/missing");
		shadowOf(activity.getListView()).performItemClick(0);
		TestHost.runStartedServices();
		// A URL the server cannot serve ends in a toast naming it, with no dialog, and errorUrl is
		// null again once the error has been reported.
		assertEquals("Unable to download " + TestHost.url(server, "/missing"), ShadowToast.getTextOfLatestToast());
		assertNull(trackInfoShown());
		assertNull(activity.errorUrl);
	}

	@Test
	public void longPressShowsTitleAndSourceOfAnUncachedItem() throws Exception {
		Audio271328 activity = startWith("/a.mp3", "/b.mp3");
		ListView list = activity.getListView();
		// The listener is called directly with position 1, the second item; the view argument is
		// not needed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// An item not in the cache shows only its title and source, with no artist, album or genre
		// lines.
		assertEquals("Title: /b.mp3\nSource: " + TestHost.url(server, "/b.mp3"), trackInfoShown());

		// A cached file whose metadata cannot be read
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
				new AudioCacheMap(null).createPath(TestHost.url(server, "/a.mp3"))), new RuntimeException());
		// The retriever throws for a.mp3's cached path, so tapping it still downloads the file but
		// reading its metadata fails and ends in a toast.
		shadowOf(list).performItemClick(0);
		TestHost.runStartedServices();
		TestHost.idleUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
	}
}
