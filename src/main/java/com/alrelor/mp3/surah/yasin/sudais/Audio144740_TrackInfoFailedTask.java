/*
 * Runnable that ends a failed track info lookup in Audio144740, holding only the activity it
 * reports to.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.widget.Toast;

final class Audio144740_TrackInfoFailedTask implements Runnable {
	Audio144740_TrackInfoFailedTask(Audio144740 activity){
		outer = activity;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3, then reports the failure with a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio144740 outer;
}
