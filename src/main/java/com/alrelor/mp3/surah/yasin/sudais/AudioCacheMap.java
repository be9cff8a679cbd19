/*
 * Holds the offline-cache entries of one cache file in a concurrent map from url to CacheItem.
 * File paths are derived from each entry's bare file name plus the fixed cache directory. Setters
 * create an entry on first use and notify statusListener only when a value actually changes. merge
 * folds another map into this one, deleting superseded files asynchronously and reporting each
 * result to deleteListener. toJson and fromJson define the on-disk format that AudioCacheSaver and
 * AudioCacheLoader use.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track url. Each item's file lives in one directory
 * of the app on external storage. The status listener hears of every change to an item, the
 * delete listener of every file the map deletes.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** A shared map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Concurrent because the UI thread, the cache sync task and the saver all reach it. */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public ItemStatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null url counts as not listed, because ConcurrentHashMap.get throws on a null key.
     */
    private CacheItem find(String url) {
        return url != null ? items.get(url) : null;
    }

    /**
     * The url's item, listed on first use.
     */
    private CacheItem obtain(String url) {
        // putIfAbsent makes creation atomic: when two threads race, both get the same item and the
        // spare one is discarded. The url must not be null, because ConcurrentHashMap rejects null
        // keys.
        CacheItem created = new CacheItem();
        CacheItem item = items.putIfAbsent(url, created);
        return item != null ? item : created;
    }

    /**
     * Only the item's state is passed on, so a change of progress, path or downloaded flag reaches
     * the listener as a status callback carrying the unchanged state.
     */
    private void changed(String url, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(url, item.state);
        }
    }

    /**
     * The url's item, or CacheItem.empty() when the url is not listed.
     */
    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isInCache(String url) {
        return find(url) != null;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = obtain(url);
        if (item.state != state) {
            item.state = state;
            changed(url, item);
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        CacheItem item = obtain(url);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(url, item);
        }
    }

    /**
     * Saves the url's playback position in milliseconds.
     */
    public void setProgress(String url, int progress) {
        CacheItem item = obtain(url);
        // AudioService saves progress on every pause and completion, so the comparison avoids a
        // listener call when the position has not moved.
        if (item.progress != progress) {
            item.progress = progress;
            changed(url, item);
        }
    }

    /**
     * Records the url's file; only its name is kept, the directory is getDirectory().
     */
    public void setPath(String url, String path) {
        CacheItem item = obtain(url);
        // Given a path ending in /audio_cache/a.mp3, only a.mp3 is stored, so the file must live
        // in getDirectory() for getFilePath to find it again.
        String name = new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(url, item);
        }
    }

    /**
     * The path of a listed url's file ("" while it has none); for any other key, the path of the
     * file of that name in the cache directory.
     */
    public String getFilePath(String key) {
        CacheItem item = find(key);
        // An unlisted key is taken as a file name, so getFilePath("x.mp3") gives the cache
        // directory plus /x.mp3.
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The app's own directory on external storage, which needs no storage permission.
     */
    public String getDirectory() {
        // The path is rebuilt on every call, and nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * A path for the url's download: its file when it has one, otherwise a free name in the
     * cache directory taken from the url's last path segment.
     */
    public String generatePath(String url) {
        if (getItem(url).fileName.length() > 0) {
            return getFilePath(url);
        }
        // Uri decodes the segment. For a url whose path ends in /a/surah.mp3 the name is
        // surah.mp3, and a url with no path falls back to audio.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a name that starts with a dot, such as .mp3, whole as the base with no
        // extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // If surah.mp3 exists on disk or belongs to another entry, the loop tries surah-1.mp3,
        // then surah-2.mp3 and so on, until a name is free on both counts.
        for (int n = 1; file.exists() || isNameTaken(file.getName()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isNameTaken(String name) {
        // A linear scan over every entry, repeated for each candidate name that generatePath
        // tries.
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes over the other map's items. Where this map holds a url downloaded and the other does
     * not, this map's item stays; where both hold it downloaded in different files, this map's
     * file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem mine = find(url);
            if (mine != null && mine.downloaded) {
                if (!item.downloaded) {
                    continue;
                }
                // When both downloads share a fileName, the entry is simply replaced and the file
                // on disk is kept.
                if (!mine.fileName.equals(item.fileName)) {
                    // The path is taken before the put below, while the url still names this map's
                    // file; after the put it would name the other map's file.
                    deleteFile(url, getFilePath(url));
                }
            }
            // The other map's CacheItem object itself is stored, so both maps share it from then
            // on.
            items.put(url, item);
        }
    }

    private void deleteFile(final String url, final String path) {
        // Deletion runs in a FileDeleteTask, so merge returns before the file is gone. The
        // listener field is read when the result arrives, not when the task starts.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(url, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * The items as JSON, one object per url.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by enum name and read back with valueOf, so renaming a
            // CacheState constant stops earlier files from loading.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return json;
    }

    /**
     * A map of the items toJson wrote, with no listeners.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> urls = json.keys();
        while (urls.hasNext()) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            // getString, getBoolean and getInt throw JSONException for a missing or mistyped
            // field, so one bad entry fails the whole file.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(url, item);
        }
        return map;
    }
}
