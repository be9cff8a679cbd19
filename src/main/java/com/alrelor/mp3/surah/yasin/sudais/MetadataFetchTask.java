/*
 * Fetches a stream server's status page on a worker thread and parses it into TrackInfo.
 * onPostExecute runs on the main thread: it reports an error first when the result is null, then
 * always delivers some TrackInfo.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class MetadataFetchTask
 * 
 **********************************************************************************************************************/
/**
 * Reads a live stream's statistics from the status page ("/7.html") of the server the stream's url names.
 */
final class MetadataFetchTask extends LoadTask<String, TrackInfo> {
	interface TrackCallback {
		void onTrackInfo(TrackInfo info);

		/**
		 * url is the stream whose status page failed; status is -1 when the page could not be read (no
		 * connection, or a reply other than 200), -3 when it is not a status line. onTrackInfo follows with
		 * TrackInfo.empty().
		 */
		void onTrackInfoError(String url, int status);
	}

	MetadataFetchTask(final TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final TrackInfo doInBackground(final String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(url);
			// getPort() gives -1 when the stream url names no port, and the URL constructor then
			// uses the protocol's default, so the page is asked of the stream's own endpoint.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			// The server sends the audio itself to clients that do not name themselves a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				final String page = read(connection.getInputStream());
				// Set only after a 200 reply was read in full, so a null from parse reports -3. A
				// failed connection or a non-200 reply keeps -1; e.g. a 404 gives
				// onTrackInfoError(url, -1).
				status = -3;
				return TrackInfo.parse(page);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	private static String read(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			// Decoding once at the end keeps multi-byte characters intact when they straddle two
			// 4096-byte reads.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected final void onPostExecute(final TrackInfo info) {
		// A cancelled AsyncTask gets onCancelled instead of this, so neither callback runs after a
		// cancel.
		if (info == null) {
			callback.onTrackInfoError(url, status);
		}
		callback.onTrackInfo(info != null ? info : TrackInfo.empty());
	}

	private final TrackCallback callback;
	private String url;
	/** The failure code: -1 until the page has been read, then -3 (not a status line). */
	private int status = -1;
}
