package com.ixdaren.kamran.hooman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part in tests: what Android does around the app, and a local HTTP server.
 */
final class TestHost {
	private TestHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new test starts as a new process would: the app's statics are cleared, and java.io.tmpdir
	 * points at the app's cache directory, as Android sets it.
	 */
	static void reset() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Audio271328_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCacheMap(Audio271328.CACHE_FILENAME, null);
		System.setProperty("java.io.tmpdir", app().getCacheDir().getPath());
	}

	/**
	 * Creates the audio cache service and hands its binder to whoever binds it.
	 */
	static AudioCacheService bindableCacheService() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AudioCacheService.class), service.onBind(null));
		return service;
	}

	/**
	 * Runs each service started so far, and those they start in turn, from its intent, handing
	 * on the broadcasts in between.
	 */
	static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// A bound service is recorded here too; bindableCacheService already runs it
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Hands on the main thread's work until the condition holds, for work done off that thread.
	 */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Collects the local broadcasts of the given actions.
	 */
	static List<Intent> receive(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Serves audio for paths ending in .mp3, an HTML page for .html and 404 for anything else.
	 */
	static HttpServer startServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			byte[] body = (html ? "<html></html>" : "audio of " + path).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(html || path.endsWith(".mp3") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
