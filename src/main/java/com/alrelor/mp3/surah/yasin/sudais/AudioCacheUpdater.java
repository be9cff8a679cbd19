/*
 * Finishes a download into a cache file other than the selected one, running in the foreground
 * with the saver's notification. It prefers the live registered map, so any holder of that map
 * sees the change, and falls back to the saved file or to a new empty map.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService has selected: in its registered map if there is one, else in the
 * file's map read from disk, and writes the file. Broadcasts SAVED or ERROR with all the
 * request's extras, so AUTOPLAY and AUTOPLAY_INTENT travel back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground is entered at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A file that has never been written starts as a new, empty map, so the update
                // does not fail.
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The order is path, then downloaded flag, then status. Each setter adds the entry if
            // it is missing, and a registered map's status listener hears each change in that
            // order.
            map.setPath(key, intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, so every other entry read from disk is written back
            // unchanged.
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including KEY, PATH and the cache file
        // name.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
