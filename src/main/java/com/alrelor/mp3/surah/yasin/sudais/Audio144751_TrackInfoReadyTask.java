/*
 * Fills an Audio144751 screen's track-info fields from the item alone, without any looked-up
 * details, and then replaces the metadata progress dialog with the info dialog.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * Shows track info with only the item's title and description. Artist, album and year are left
 * blank.
 */
final class Audio144751_TrackInfoReadyTask implements Runnable {
	final Audio144751 owner;
	final AudioItem item;

	Audio144751_TrackInfoReadyTask(Audio144751 owner, AudioItem audioItem) {
		this.owner = owner;
        item = audioItem;
	}

	@Override
	public final void run() {
		// Same sequence as the details callback, except that resetTrackInfoState runs before
		// showingTrackInfo is set.
		owner.removeDialog(Audio144751.DIALOG_STREAM_METADATA_PROGRESS_ID);
		owner.clearTrackInfo();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// The shoutcast field is blanked too, so nothing from an earlier stream lookup is left in
		// the dialog.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio144751.DIALOG_STREAM_METADATA_INFO_ID);
	}
}
