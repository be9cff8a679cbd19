package com.alrelor.mp3.surah.yasin.sudais;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * interface DetailsCallback
 * 
 **********************************************************************************************************************/
interface DetailsCallback {
	/**
	 * Called on the main thread with the tags of a file, or with null when none could be read.
	 */
	void onDetails(TrackDetails details);
}
