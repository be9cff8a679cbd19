/*
 * Fills an Audio144748 screen's track-info fields from the item alone, with no looked-up details,
 * and then swaps the progress dialog for the info dialog.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * Opens the track info dialog with only the item's title and description. All other fields are
 * blank.
 */
final class Audio144748_TrackInfoReadyTask implements Runnable {
	Audio144748_TrackInfoReadyTask(Audio144748 activity, final AudioItem item){
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// The shoutcast field is blanked too, so text from an earlier stream lookup does not
		// appear in the dialog.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio144748 outer;
	private final AudioItem item;
}
