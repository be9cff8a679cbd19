package com.alrelor.mp3.surah.yasin.sudais;

/** Passes the result of a track info lookup for an item back to Audio144740. */
final class Audio144740$16 implements MetadataFetchTask.TrackCallback {
	Audio144740$16(Audio144740 acontext, final AudioItem item){
		outer = acontext;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onTrackInfoError(String html, int count) {
		// Only failures with count -3 or -1 keep the returned html on the outer activity. Any
		// other failure is dropped silently.
		if (count == -3 
				|| count == -1) {
			outer.lastHtml = html;
		}
	}
	
	private final Audio144740 outer;
	private final AudioItem item;
}
