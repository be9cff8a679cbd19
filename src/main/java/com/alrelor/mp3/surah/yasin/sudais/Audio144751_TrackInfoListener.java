/*
 * Callback handed to a MetadataFetchTask for one AudioItem. On success the result goes to
 * onTrackInfoLoaded together with that item, and some failures leave the url in the activity's
 * lastBadUrl field.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * Relays track-info results for one item to the owning activity.
 */
final class Audio144751_TrackInfoListener implements MetadataFetchTask.TrackCallback {
	final Audio144751 owner;
	final AudioItem item;

	Audio144751_TrackInfoListener(Audio144751 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onTrackInfoError(String url, int status) {
		// Only error statuses -3 and -1 keep the stream url. Other codes are ignored.
		if (status == -3 || status == -1) {
			owner.lastBadUrl = url;
		}
	}
}
