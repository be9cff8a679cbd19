/*
 * Holds the artist, album and year tags of one track. They are read once in the constructor from a
 * retriever that the caller prepared and still owns and must release.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.media.MediaMetadataRetriever;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class TrackDetails
 * 
 **********************************************************************************************************************/
final class TrackDetails {
	/**
	 * Reads the tags from a retriever whose data source is set. A missing tag gives an empty string.
	 */
	TrackDetails(final MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		// Fields are never null, so callers can test for an empty string before showing a tag.
		return value != null ? value : "";
	}

	final String artist;
	final String album;
	final String year;
}
