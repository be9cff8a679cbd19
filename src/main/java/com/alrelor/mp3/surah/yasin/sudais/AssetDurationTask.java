/*
 * Background task that reads the tag details of a packaged asset through MediaMetadataRetriever
 * and hands the resulting TrackDetails, or null, to a DetailsCallback. The caller opens the
 * AssetFileDescriptor; from execute onward the task owns it and always closes it.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class AssetDurationTask
 * 
 **********************************************************************************************************************/
/**
 * Reads the tags of an asset from its file descriptor, which it closes when done.
 */
final class AssetDurationTask extends LoadTask<AssetFileDescriptor, TrackDetails> {
	AssetDurationTask(final DetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final TrackDetails doInBackground(final AssetFileDescriptor... files) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor can point into a larger file, so the offset and length bound
			// what the retriever reads.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			// TrackDetails reads from the retriever here, before the finally block releases it.
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever understands.
			return null;
		} finally {
			// Runs on success and on failure alike; a close error is only printed, and the result
			// already chosen is still returned.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(final TrackDetails details) {
		// details is null when the retriever could not read the asset, and it is passed on as
		// null.
		callback.onDetails(details);
	}

	private final DetailsCallback callback;
}
