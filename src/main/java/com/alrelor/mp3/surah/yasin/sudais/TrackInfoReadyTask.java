/*
 * A Runnable that shows the track-info dialog for an item using only its title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class TrackInfoReadyTask
 * 
 **********************************************************************************************************************/
final class TrackInfoReadyTask implements Runnable {

	TrackInfoReadyTask(final Audio144718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio144718.DIALOG_STREAM_METADATA_PROGRESS_ID);
		owner.dismissTrackInfoLoading();
		// Unlike TrackDetailsListener, this refreshes the view before the fields are reset and the
		// labels are applied.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio144718.DIALOG_STREAM_METADATA_INFO_ID);
	}

	private final Audio144718 owner;
	private final AudioItem item;
}
