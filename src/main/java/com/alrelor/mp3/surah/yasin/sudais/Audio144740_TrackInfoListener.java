/*
 * MetadataFetchTask.TrackCallback bound to one item: a result goes to Audio144740.showTrackInfo,
 * and some errors record the url on the activity.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/** Passes the result of a track info lookup for an item back to Audio144740. */
final class Audio144740_TrackInfoListener implements MetadataFetchTask.TrackCallback {
	Audio144740_TrackInfoListener(Audio144740 activity, final AudioItem item){
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// The item captured at construction pairs the result with the track it was requested for.
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onTrackInfoError(String url, int status) {
		// Only failures with status -3 or -1 keep the stream url on the outer activity. Any
		// other failure is dropped silently.
		if (status == -3 
				|| status == -1) {
			outer.lastBadUrl = url;
		}
	}
	
	private final Audio144740 outer;
	private final AudioItem item;
}
