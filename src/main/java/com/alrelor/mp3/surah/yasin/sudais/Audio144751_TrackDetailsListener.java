/*
 * Turns the result of a details lookup for one AudioItem into the track-info dialog on an
 * Audio144751. The progress dialog is removed and the screen's track-info fields are refilled from
 * the item and the details. The views are then refreshed and the info dialog is opened.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * Fills the track-info fields from the loaded details and then shows dialog 2.
 */
final class Audio144751_TrackDetailsListener implements DetailsCallback {
	final Audio144751 owner;
	final AudioItem item;

	Audio144751_TrackDetailsListener(Audio144751 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(Audio144751.DIALOG_STREAM_METADATA_PROGRESS_ID);
        owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// With null details, artist, album and year are blanked so values from an earlier track do
		// not show.
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Details carry no shoutcast text, so this field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		owner.showDialog(Audio144751.DIALOG_STREAM_METADATA_INFO_ID);
	}
}
