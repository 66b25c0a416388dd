/*
 * Fetches a URL over HTTP into a local file on the IntentService worker thread and reports each
 * stage through local broadcasts. onDestroy sets a shared volatile flag that the copy loop checks,
 * so a destroyed service stops reading and removes its partial file. Every outgoing intent goes
 * through broadcast, which copies the request's extras onto it so that receivers can match each
 * event to its request.
 */
package com.ixdaren.kamran.hooman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Each broadcast carries all of
 * the request's extras: DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED, ERROR with an
 * ERROR_MESSAGE, or CANCELLED once the service is destroyed before the download ends.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written by onDestroy and read by the worker thread's copy loop, so it has to be volatile.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String toPath = request.getStringExtra("com.example.audioapp.extra.TO_PATH");
		// Sent before the URL is parsed, so a malformed URL (a MalformedURLException, which is an
		// IOException) still gives DOWNLOADING and then ERROR.
		broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING"), request);

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.audioapp.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER"));
			int responseCode = connection.getResponseCode();
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");

			// Only the media type counts, without parameters such as the charset
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
			// Any status outside 2xx is an error, e.g. 404 sends "HTTP 404 " followed by the
			// server's reason phrase, and no file is created.
			if ((responseCode < 200) || (responseCode > 299)) {
				broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
			} else if ((unacceptableTypes != null) && unacceptableTypes.contains(mimeType)) {
				broadcastError(request, "Unacceptable content type " + contentType);
			} else {
				// HttpURLConnection returns -1 when the length is unknown, so TOTAL_BYTES can be
				// -1.
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				byte[] buffer = new byte[8192];
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(toPath);
				try {
					int count;
					// The flag is checked before each read, so a cancel stops the loop after the
					// current read at the latest.
					while (!cancelled && ((count = in.read(buffer)) != -1)) {
						out.write(buffer, 0, count);
						progressBytes += count;
						// One PROGRESS per read of up to 8192 bytes, e.g. a 20000-byte body gives
						// at least three.
						broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.PROGRESS")
								.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes)
								.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes), request);
					}
				} finally {
					out.close();
					in.close();
				}

				// A cancel that arrives after the last read still deletes the file and reports
				// CANCELLED.
				if (cancelled) {
					// A partial file is of no use
					new File(toPath).delete();
					broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.CANCELLED"), request);
				} else {
					broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED"), request);
				}
			}
		} catch (IOException e) {
			// toString puts the exception's class name before its message.
			broadcastError(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent request, String message) {
		broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.ERROR")
				.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message), request);
	}

	/**
	 * Only extras are copied; the request's action is not.
	 */
	private void broadcast(Intent intent, Intent request) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
