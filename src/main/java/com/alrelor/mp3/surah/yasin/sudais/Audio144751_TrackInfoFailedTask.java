/*
 * Ends a failed track-info lookup on an Audio144751 and leaves whatever info the screen already
 * held in place.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast. No track-info fields are changed.
 */
final class Audio144751_TrackInfoFailedTask implements Runnable {

    final Audio144751 owner;

	Audio144751_TrackInfoFailedTask(Audio144751 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio144751.DIALOG_STREAM_METADATA_PROGRESS_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
