/*
 * Offline-cache operations that a bound screen can call. They cover choosing and merging cache
 * files, starting and cancelling downloads, and reading or changing the cache entry of a single
 * url.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.PendingIntent;

/**
 * What the screens ask of the bound AudioCacheService.
 */
public interface AudioCacheApi {

    void selectFile(String filename);

    void mergeAndDelete(String filename);

    boolean download(String url);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    /** Saves a track's playback position in milliseconds. */
    void setProgress(String url, int progress);

    void setStatus(String url, CacheItem.CacheState status);

    void setDownloaded(String url, boolean downloaded);

    CacheItem getCacheItem(String url);

    boolean isDownloaded(String url);

    /** The file path of a cached url, or of a file name in the cache directory. */
    String getFilePath(String url);
}
