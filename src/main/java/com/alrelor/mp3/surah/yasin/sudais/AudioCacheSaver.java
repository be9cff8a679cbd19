/*
 * Saves one registered cache map to private app storage on the IntentService worker thread,
 * running in the foreground with a silent notification. AudioCacheUpdater also uses write and
 * notification, so both services write the same JSON format and show the same notification.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME with AudioCacheService.putCache to that file in the
 * app's files directory, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map as JSON to the named file in the app's files directory.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file and keeps it readable only by this
        // app.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            // The JSON is encoded as UTF-8, which matches the charset AudioCacheLoader.read
            // decodes with.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The notification a cache file writer shows in the foreground, on AudioCacheService's
     * channel.
     */
    static Notification notification(Context context) {
        // The channel id must match a channel that exists at runtime, because on Android O and
        // later a notification on an unknown channel is not posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground is entered at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // The superclass call queues the intent for onHandleIntent and stops the service once the
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under the name, the file is left untouched and the result
        // stays ERROR.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
