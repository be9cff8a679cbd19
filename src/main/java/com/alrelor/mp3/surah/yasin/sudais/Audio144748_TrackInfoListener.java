/*
 * Relays one item's metadata lookup back to an Audio144748 screen. A successful lookup goes to
 * showTrackInfo together with the item, and some failures leave the stream url in the screen's
 * lastBadUrl field.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/** Passes the result of a track info lookup for an item back to Audio144748. */
final class Audio144748_TrackInfoListener implements MetadataFetchTask.TrackCallback {
	Audio144748_TrackInfoListener(Audio144748 activity, final AudioItem item){
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// The item is kept from construction because the callback itself reports only the track,
		// not which item asked for it.
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onTrackInfoError(String url, int status) {
		// Only failures with status -3 or -1 keep the stream url, as lastBadUrl on the outer
		// activity. Other failures are dropped.
		if (status == -3 
				|| status == -1) {
			outer.lastBadUrl = url;
		}
	}
	
	private final Audio144748 outer;
	private final AudioItem item;
}
