/*
 * A Runnable that closes the metadata progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.widget.Toast;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class TrackInfoFailedTask
 * 
 **********************************************************************************************************************/
final class TrackInfoFailedTask implements Runnable {

	TrackInfoFailedTask(final Audio144718 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio144718.DIALOG_STREAM_METADATA_PROGRESS_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio144718 owner;
}
