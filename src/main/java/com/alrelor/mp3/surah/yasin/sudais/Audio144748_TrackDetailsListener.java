/*
 * DetailsCallback for Audio144748 that runs when a tag read finishes. It removes dialog 3 and
 * fills the activity's package-private trackInfo fields from its item and the TrackDetails. It
 * then updates the views and opens dialog 2. The activity and item are fixed at construction, so
 * each read gets its own listener.
 */
package com.alrelor.mp3.surah.yasin.sudais;

final class Audio144748_TrackDetailsListener implements DetailsCallback {
	Audio144748_TrackDetailsListener(Audio144748 activity, final AudioItem item){
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onDetails(TrackDetails details){
    	outer.removeDialog(3);
    	// The fields are cleared and then refilled before updateTrackInfoViews reads them.
    	outer.clearTrackInfo();
    	outer.trackInfoTitle = item.title;
    	// A null details result still opens the dialog. Artist, album and year are set to empty
    	// strings rather than left null.
    	if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
    	} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
    	}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}

	private final Audio144748 outer;
	private final AudioItem item;
}
