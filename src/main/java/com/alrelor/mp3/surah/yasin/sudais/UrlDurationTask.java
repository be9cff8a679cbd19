/*
 * Reads the url's tags in doInBackground and passes the TrackDetails, or null when reading fails,
 * to the callback's onDetails from onPostExecute.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class UrlDurationTask
 * 
 **********************************************************************************************************************/
/**
 * Reads the tags of a remote file from its url.
 */
final class UrlDurationTask extends LoadTask<String, TrackDetails> {
	UrlDurationTask(final DetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final TrackDetails doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first url is read; the empty header map adds no request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a media file the retriever understands.
			return null;
		} finally {
			try {
				// Runs in every case, including failure, so the native retriever is always freed.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(final TrackDetails details) {
		callback.onDetails(details);
	}

	private final DetailsCallback callback;
}
