/*
 * Holds one snapshot of a live stream's listener counts, bitrate and song title. parse builds one
 * from the status page text, giving null when the text does not fit. empty hands out a shared
 * instance with all counts zero and a blank title.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.text.Html;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class TrackInfo
 * 
 **********************************************************************************************************************/
/**
 * A live stream's statistics as its server's status page gives them.
 */
final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	TrackInfo(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one shared instance that stands for "no statistics"; callers compare with it by reference.
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses a SHOUTcast "7.html" page, whose body is one line
	 * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas and HTML entities).
	 * Gives null when the page is not such a line.
	 */
	static TrackInfo parse(final String page) {
		// Tags are stripped first, then the limit of 7 keeps any commas in the title inside one
		// field; for example, "3,1,10,100,5,128,A, b" gives the title "A, b".
		final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields gives null, and so does an empty page, which splits into one
		// field.
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
					Html.fromHtml(values[6]).toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	String getSongTitle() {
		return songTitle;
	}

	final int currentListeners;
	/** 1 when the stream is on the air, 0 when the server runs without a source. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;
}
