/*
 * Callback for fetched track details: it fills the owner's track-info fields from the item and the
 * details, then opens the metadata info dialog in place of the progress dialog.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class TrackDetailsListener
 * 
 **********************************************************************************************************************/
final class TrackDetailsListener implements DetailsCallback {
	TrackDetailsListener(final Audio144718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetails(final TrackDetails details) {
		owner.removeDialog(Audio144718.DIALOG_STREAM_METADATA_PROGRESS_ID);
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year; title and
		// description always come from the item.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are assigned before the labels are applied and the view is refreshed.
		owner.applyTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(Audio144718.DIALOG_STREAM_METADATA_INFO_ID);
	}

	private final Audio144718 owner;
	private final AudioItem item;
}
