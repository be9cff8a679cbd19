package com.alrelor.mp3.surah.yasin.sudais;

import android.os.AsyncTask;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class LoadTask
 * 
 **********************************************************************************************************************/
/**
 * Common type of the track info tasks. The screens keep the running one in a single field so that
 * cancelling the progress dialog cancels it, whichever it is.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
