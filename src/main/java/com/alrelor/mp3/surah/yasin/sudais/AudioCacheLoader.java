/*
 * Loads one saved cache file on the IntentService worker thread and makes its map available to
 * other code through AudioCacheService.putCache. AudioCacheUpdater also uses read when no map is
 * registered for a file. The outcome goes out as a local broadcast whose action ends in the result
 * word, so a receiver chooses the outcomes it wants by action.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers its map with
 * AudioCacheService.putCache before broadcasting LOADED. A missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR. Each broadcast carries the FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in the named file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The whole file is read into one array sized from its length. A file that does not exist
        // makes FileInputStream throw FileNotFoundException, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // A state name unknown to CacheState makes valueOf in fromJson throw
        // IllegalArgumentException, which is why onHandleIntent catches that exception as well.
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
        broadcast.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
