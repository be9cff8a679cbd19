/*
 * Answers from the external storage state alone; auto-download is allowed exactly when storage is
 * mounted writable.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.os.Environment;

/**
 * Whether the track cache, which lives on external storage, can be used.
 */
public final class CacheSettings {

    private CacheSettings() {}

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY is a distinct state, so read-only media counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are started on their own whenever they have storage to go to.
     */
    public static boolean autoDownloadEnabled() {
        return isStorageAvailable();
    }
}
