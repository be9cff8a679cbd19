/*
 * A one-method callback that receives a track url and its new cache state.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * Told of every change to an item of an AudioCacheMap.
 */
public interface ItemStatusListener {

    void onStatusChanged(String url, CacheItem.CacheState state);
}
