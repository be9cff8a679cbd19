package com.alrelor.mp3.surah.yasin.sudais;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class TrackInfoListener
 * 
 **********************************************************************************************************************/
final class TrackInfoListener implements MetadataFetchTask.TrackCallback {
	/**
	 * Keeps the item the request was made for, so the result is shown against that item.
	 */
	TrackInfoListener(final Audio144718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(final String url, final int errorKind) {
		// Only error kinds -3 and -1 keep the stream url in owner.lastBadUrl. Every other kind
		// is dropped without effect.
		switch (errorKind) {
		case -3:
		case -1:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
	}

	private final Audio144718 owner;
	private final AudioItem item;
}
