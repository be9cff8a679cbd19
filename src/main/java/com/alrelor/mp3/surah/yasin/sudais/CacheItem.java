/*
 * Holds one track's mutable cache record in public fields, starting at NONE with an empty fileName
 * and a progress of 0; empty() hands back one static record.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * The cache entry of one track: its state, its file and its saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance for all callers, so a write to its public fields is seen by every holder.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True once the file was downloaded completely. */
    public boolean downloaded;
    /** The file's name in the cache directory; empty when none is assigned. */
    public String fileName = "";
    /** Saved playback position in milliseconds. */
    public int progress;

    /**
     * The one shared item handed out for tracks that are not in a cache.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
