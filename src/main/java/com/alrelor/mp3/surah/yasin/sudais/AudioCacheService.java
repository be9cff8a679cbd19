/*
 * Runs as an Android service that holds the current AudioCacheMap of audio items and switches
 * between named cache files. It drives separate FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services through intents, and their results come back as local broadcasts.
 * Clients reach it through the AudioCacheApi binder or through start intents. The nested receivers
 * turn those broadcasts into item state changes, AudioCache broadcasts for activities, and the
 * foreground download notification. A static table maps cache filenames to maps, time stamps track
 * unsaved changes, and savingFile, loadingFile and pendingDownloads keep a repeated request for
 * the same file or URL from starting a second job; onCreate must run before the rest, since it
 * creates the broadcaster and registers the receivers.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service to manage an AudioCache Map.  Manages cache load/save and cache updates
 */
public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Static, so it is shared by every instance of the service. It is created on the first
     * putCache and never set back to null, so a map registered here outlives onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers map under filename, or drops the entry when map is null; a null or empty filename
     * does nothing. ConcurrentHashMap accepts neither null keys nor null values, which is why both
     * are screened before put.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the table exists, or when nothing is
     * registered under the name. switchFile treats null as the cue to create a fresh map and start
     * a load.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }

        return map;
    }

    /**
     * currentFile starts empty, which selectFile reads as no file chosen yet. savingFile and
     * loadingFile name the file whose save or load is in flight, and a second request for that
     * same name is dropped until the matching reply clears it; nextFile, when non-empty, is loaded
     * once the in-flight save ends with any outcome.
     */
    private String currentFile = "";
    private String savingFile;
    private String loadingFile;
    private String nextFile = "";
    /**
     * Unsaved changes exist while lastChangeTime is later than lastSaveTime; both are wall-clock
     * millis and start at 0, which counts as no changes. A SAVED reply sets lastSaveTime to the
     * time its save started (savingTime), so changes made while the saver ran stay unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;

    /**
     * Raised by each enqueueDownload call that starts the downloader and lowered by download
     * outcomes; the foreground ends when it reaches zero.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; PROGRESS updates to the download notification go through it.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs queued by enqueueDownload or announced by a DOWNLOADING broadcast. It is null instead
     * of empty, and is set back to null whenever its last URL is removed, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Handed to every AudioCacheMap this service adopts; it turns a map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose message includes the path. It is
     * declared above cache because field initializers run in order, so it already exists when
     * cache is built.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String key, String path, boolean result) {

            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /* The main map used to manage cache */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Set in onCreate; every broadcast method and receiver registration goes through it, so none
     * of them may run earlier. LocalBroadcastManager delivers only within this process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Optional extra listener; statusListener forwards each status change to it when it is set.
     */
    private ItemStatusListener callback;

    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy; the null
     * checks guard against registering the same receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Android creates the service through this no-argument constructor.
     */
    public AudioCacheService()
    {}

    /**
     * Save the current cache only if we have unsaved changes
     */
    private void saveCurrentCache() {

        // Unlike saveCache, which always starts the saver, this writes only when a status change
        // has happened since the last confirmed save. onDestroy uses it, and so does each handler
        // where the last active download ends.
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Records in private SharedPreferences that filename has no cache file left to merge, as a
     * boolean under notfound_ followed by the name; mergeAndDelete reads the same key and then
     * skips the loader. apply updates the in-memory preferences at once and writes to disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Publishes map in the static table under filename and passes only the filename to
     * AudioCacheSaver. A request for a file already being saved is dropped, not queued. Example: a
     * save of file a starts at 150 and a change follows at 180; a second save of a at 200 is
     * dropped, and SAVED then sets lastSaveTime to 150, so the change at 180 still counts as
     * unsaved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent saveCache = new Intent(this, AudioCacheSaver.class);

                putCache(filename, map);
                saveCache.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
                savingFile = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveCache);
            }
        }
    }

    /**
     * Switch to the given filename's map
     * @param filename - the file map to switch to
     * @param keepItems - if true, the current map is merged into the new map
     */
    private void switchFile(String filename, boolean keepItems) {
        // When no map is registered, an empty map becomes current at once and a load starts;
        // keepItems has no effect on that path, and the old map is not merged. The loader's LOADED
        // reply later calls this method again with keepItems true, and if getCache then returns a
        // different map, items added to the placeholder meanwhile are merged into it. A map that
        // is already registered just gets this service's listeners before it becomes current.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The map != cache test keeps a map from merging into itself when the file is already
            // current.
            if (keepItems && cache != null && map != cache) {
                map.merge(cache);
            }

            cache = map;
        }

        currentFile = filename;
    }

    // AudioCacheApi

    /**
     * Select a new cache file to process.
     * If the file does not have an existing cache, a new cache is created and the file
     * is loaded.
     * @param filename - the filename to switch to
     */
    public final void selectFile(String filename) {

        // filename must not be null, since length is called on it directly. Example: with
        // currentFile a, selecting b registers the current map under a and starts a save of a,
        // whether or not it changed, unless a save of a is already running. It then switches to b
        // without merging, and selecting b a second time returns at once.
        if (filename.length() > 0) {

            if (cache != null) {
                // nothing to do if we are already there
                if (filename.equals(currentFile)) {
                    return;
                }

                // Items gathered before any file was chosen are carried into the first selected
                // file's map.
                if (currentFile == null || currentFile.length() <= 0) {
                    // no file selected yet, so keep the current items
                    switchFile(filename, true);
                    return;
                }

                // save current cache, then switch to the new one
                putCache(currentFile, cache);
                saveCache(currentFile);
            }

            // Also reached directly when cache is null, in which case the previous file is not
            // saved.
            switchFile(filename, false);
        }
    }

    /**
     * Merge the audio manager cache the given filename, reading it from disk if it is not
     * already in the cache and then deleting the disk file.
     * @param filename - the filename to merge to the current selected file and delete
     */
    public final void mergeAndDelete(String filename) {

        // filename must not be null. A file flagged by markNotFound is skipped, and so is the
        // current file. The LOADED reply, handled in AudioCacheLoaderReceiver, merges the current
        // items into the loaded map, makes that map current, deletes the private file and flags
        // the name. loadingFile is not set here, so this load neither blocks nor is blocked by
        // loadFile.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
                loadCache.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.MERGE_AND_DELETE", true);
                startService(loadCache);

            }
        }
    }

    /**
     * Save the current cache to the given file
     */
    private void saveCache(String file) {

        // Saves the current map under file, whatever file that map was selected for; the only skip
        // is a save of the same file already in flight.
        startSaver(file, cache);
    }

    /**
     * Load a cache from a file if the cache is not already being loaded
     * @param file - the file to load
     */
    final void loadFile(String file) {
        // A request for the file already loading is dropped. loadingFile is cleared again by the
        // loader's CANCELLED, FILE_NOT_FOUND and ERROR replies, and by LOADED when the file is
        // still current. The result is applied only by AudioCacheLoaderReceiver, and only if the
        // file is still current when LOADED arrives.
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", file);
                loadingFile = file;
                startService(loadCache);

                // A direct load of nextFile satisfies that waiting request, so it is cleared to
                // keep the saver receivers from loading it again.
                if (file.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
     * Set an individual item progress
     * @param url - the url to set
     * @param progress - the progress
     */
    public final void setProgress(String url, int progress) {
        // Each setter delegates to the current map and does nothing after onDestroy has set cache
        // to null.
        if (cache != null)
            cache.setProgress(url, progress);
    }

    /**
     * Set an individual cache item status
     * @param url -  the url
     * @param status - the status to set
     */
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    /**
     * Set the downloaded state for a given URL
     * @param url - the url to set
     * @param downloaded - true if this url has been downloaded
     */
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(url, downloaded);
    }

    /**
     * Returns false when no downloads are pending or url is null.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Created lazily because the set is dropped to null each time its last URL is removed.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * Plain download with no overwrite and no autoplay; it gets the same checks and results as
     * enqueueDownload.
     */
    public final boolean download(String url) {

        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true when a download was started, is already pending, or the file is already on
     * disk, and false for a null cache, an empty URL or unavailable storage. Example: a URL in the
     * map whose file exists, with overwrite false, is set READY and announced as ALREADY_IN_CACHE,
     * with no download and no notification. If that file is missing, the URL is downloaded again.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        if (isPending(url)) {
            // already scheduled or being dealt with
            return true;
        }

        if (cache == null) {
            return false;
        }

        if (url == null || url.length() <= 0) {
            return false;
        }

        if (!overwrite && cache.isInCache(url)) {
            String toPath = cache.getFilePath(url);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(url, CacheItem.CacheState.READY);
                Intent completed = new Intent();
                completed.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.ALREADY_IN_CACHE");
                completed.addCategory(Intent.CATEGORY_DEFAULT);
                completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", url);
                completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH", toPath);
                broadcaster.sendBroadcast(completed);
                return true;
            }
            // not available
        }

        // Checked after the in-cache shortcut, so a file already on disk is reported even when
        // this check would fail.
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }

        // QUEUED is one of the two states in which cancelDownload will act.
        cache.setStatus(url, CacheItem.CacheState.QUEUED);

        // ensure the directory exists
        new File(cache.getDirectory()).mkdirs();
        // The generated path is stored with setPath and TO_PATH is read back with getFilePath, so
        // the downloader gets the same path the map reports.
        String saveTo = cache.generatePath(url);
        cache.setPath(url, saveTo);

        // start the download service
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", url);
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH", cache.getFilePath(url));
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current cache file. FileDownloaderReceiver compares this tag
        // with currentFile when the download reports back, and a different non-empty tag sends the
        // result through AudioCacheUpdater.
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUDIO_CACHE_FILENAME", currentFile);
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        download.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        download.putStringArrayListExtra("com.alrelor.mp3.surah.yasin.sudais.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // The service enters the foreground only for a download that starts, since only download
        // outcomes lower the count. The notification starts with empty text, and PROGRESS
        // broadcasts fill in the file name.
        Notification note = getNotificationBuilder()
                                    .setContentText("")
                                    .build();
        // Each started download moves the service into the foreground again. Only the text is
        // reset on the shared builder, so a progress bar from an earlier download carries over
        // until the next PROGRESS update. The same notification id is updated by PROGRESS and
        // removed by stopForeground(true) once the count is back to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);

        startService(download);
        // Once added, the URL makes a repeat request return true at the top, and it tells the
        // outcome handlers that this download was counted in activeDownloads.
        addPendingDownload(url);

        return true;
    }

    public final void cancelDownload(String url) {

        // Only a QUEUED or DOWNLOADING item is cancelled. The map is not changed here; the later
        // CANCELLED broadcast from FileDownloader sets the state and may lower activeDownloads.
        if (cache == null) {
            return;
        }

        if (url == null || url.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(url);
        if (status == CacheItem.CacheState.QUEUED
        || status == CacheItem.CacheState.DOWNLOADING) {

            // start the cancel service
            Intent cancel = new Intent("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            cancel.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", url);
            cancel.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries the same kind of cache file tag as a download, so the reply can be matched
            // to the current file.
            cancel.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(cancel);
        }
    }

    /**
     * Returns true whenever the URL is in the map, even when its path is empty or the asynchronous
     * delete later fails, so true does not mean a file was removed. A file already missing from
     * disk is treated as deleted: the item is reset at once, and no DELETED broadcast is sent.
     */
    public final boolean deleteCached(String url) {

        if (cache == null) {
            return false;
        }

        if (url == null || url.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }

        boolean deleted = false;
        if (cache.isInCache(url)) {
            String filePath = cache.getFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // cache is read when this callback runs, so the reset goes to
                            // whichever map is current at that time.
                            if (result) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, filePath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // the file is already gone
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            deleted = true;
        }

        return deleted;
    }

    /**
     * These queries fall back to an empty item, false, or an empty path once cache is null.
     */
    public final CacheItem getCacheItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        return cache != null ? cache.isDownloaded(url) : false;
    }

    public final boolean isInCache(String url) {
        return cache != null ? cache.isInCache(url) : false;
    }

    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    // rebroadcasting

    final void broadcastError() {
        // Generic error with no message; FILE is the empty string, so it names no item.
        Intent error = new Intent();
        error.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILE", "");
        broadcaster.sendBroadcast(error);
    }

    /**
     * Unlike broadcastError, this carries the item key and a message. It is used for delete
     * failures and for download errors that come with text.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent error = new Intent();
        error.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE", message);
        error.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILE", key);
        broadcaster.sendBroadcast(error);
    }

    /**
     * Sent from FileDownloaderReceiver for downloads handled in the current map, and from
     * AudioCacheUpdaterReceiver for downloads routed through the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent completed = new Intent();
        completed.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.DOWNLOADED");
        completed.addCategory(Intent.CATEGORY_DEFAULT);
        completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", url);
        completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH", path);
        broadcaster.sendBroadcast(completed);
    }

    final void broadcastDeleted(String url, String path) {
        Intent completed = new Intent();
        completed.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.DELETED");
        completed.addCategory(Intent.CATEGORY_DEFAULT);
        completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", url);
        completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH", path);
        broadcaster.sendBroadcast(completed);
    }

    /**
     * Sent after a load of the current file and after a finished merge, each time with the name of
     * the file just read.
     */
    final void broadcastLoaded(String filename) {
        Intent completed = new Intent();
        completed.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.LOADED");
        completed.addCategory(Intent.CATEGORY_DEFAULT);
        completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
        broadcaster.sendBroadcast(completed);
    }

    /**
     * Shared by the saver and loader CANCELLED paths, so the filename may belong to either a save
     * or a load.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
        broadcaster.sendBroadcast(cancelled);
    }

    // service lifecycle

    @Override
    public IBinder onBind(Intent intent)
    {

        // Binding clients get this service wrapped in a ServiceBinder typed as AudioCacheApi.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id audio_cache must match the one getNotificationBuilder uses. Channels
        // exist only from Android O, and low importance with secret lockscreen visibility keeps
        // the download notice quiet and off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // replace a missing or shared empty map with our own
            cache = new AudioCacheMap(deleteListener);
        }
        // statusListener is declared after cache, so the field initializer built cache without it;
        // it is attached here for whichever map is current at startup.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Reset so that no saver reply counts as the in-flight save until startSaver names
                // one.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Reset for the same reason, for loader replies.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Every status change in a map that carries this listener lands here. The time stamp makes
     * hasUnsavedChanges true, and the new state is broadcast to activities by its enum name under
     * STATUS, with the URL under FILE. It is declared after cache, so onCreate and switchFile
     * attach it to each map that becomes current.
     */
    private ItemStatusListener statusListener = new ItemStatusListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {

            lastChangeTime = System.currentTimeMillis();

            // broadcast changes to the Activity(s)
            Intent broadcast = new Intent();
            broadcast.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.STATUS", state.name());// state is an enum
            broadcast.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILE", url);
            broadcaster.sendBroadcast(broadcast);

            if (callback != null) {
                callback.onStatusChanged(url, state);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent must carry an action, since equals is called on it directly; an
        // unknown action falls through and is ignored.
        String action = intent.getAction();
        if (action.equals("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.START")) {

            // just launch it

        } else if (action.equals("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing FILENAME falls back to currentFile. The current map is saved
            // under whichever name results, even a name other than currentFile.
            String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
            && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if (intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ONLY_IF_CHANGED", false)) {

                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }

            } else {

                saveCache(filename);
            }

        } else if (action.equals("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
            && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // The loaded data reaches the current map only if the name still equals currentFile
            // when LOADED arrives; otherwise the receiver ignores the reply.
            loadFile(filename);

        } else if (action.equals("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.SET_ITEM")) {

            // nothing to do

        } else if (action.equals("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD")) {

            boolean overwrite = intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT");
            enqueueDownload(intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI"), overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DELETE")) {

            deleteCached(intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI"));
        }


        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so replies that arrive after this point are not handled by
        // this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is emptied before saveCurrentCache, so the final save is not dropped as a
            // repeat of a save still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs while cache is still set. startSaver publishes the map in the static
        // table, where it stays after this instance is gone.
        saveCurrentCache();

        // detach the AudioCacheMap from this service
        if (cache != null) {
            // Listeners are detached so the map, which the static table still holds, no longer
            // calls into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // this allows calls to onRebind
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // internals

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * When a download starts, mark the item as downloading
         * When complete, mark the item as downloaded and check if we should play it
         * @param context - the receiver context
         * @param intent - the intent to take action on
         */
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUDIO_CACHE_FILENAME");
            // selected is true when the download was tagged with the current cache file. Results
            // for other tags still update the current map when it already marks the URL as
            // downloaded; otherwise only the updater path further down handles them.
            final boolean selected = filename != null && filename.equals(currentFile);

            if ("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // download started

                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (selected || cache.isDownloaded(url)) {
                        String toPath = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // A start reported by the downloader marks the URL pending, even one this
                        // service did not enqueue, but it does not raise activeDownloads.
                        addPendingDownload(url);
                        Intent downloading = new Intent();
                        downloading.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", url);
                        downloading.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // completed, optionally start playing
                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (selected || cache.isDownloaded(url)) {
                        String toPath = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH");

                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // A download the updater below writes into its own cache file is played
                        // and broadcast when the updater replies, so not here as well.
                        boolean updating = !selected && filename != null && !filename.isEmpty();
                        // Example: a download queued before any file was chosen carries an empty
                        // tag. While currentFile is still empty it counts as selected. Once a file
                        // has been chosen it is neither selected nor updating, so it is played and
                        // broadcast here, and no updater is started.
                        boolean autoPlay = !updating && intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // the pending intent is no longer valid
                                }
                            }
                        }

                        // foreground is read before the URL leaves pendingDownloads, which would
                        // make isPending false. Example: with two downloads counted, the first
                        // DOWNLOADED brings activeDownloads to 1 and the notification stays; the
                        // second brings it to 0, saves any unsaved changes and removes the
                        // notification.
                        boolean foreground = selected || isPending(url);

                        // Removing the URL here means the updater's later SAVED reply finds it not
                        // pending, so that reply broadcasts without lowering the count a second
                        // time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (!updating) {
                            broadcastDownloaded(url, toPath);
                        }

                        if (foreground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is written into that file by
                    // AudioCacheUpdater, whose result comes back to AudioCacheUpdaterReceiver.
                    // This runs even when the branch above already updated the current map, which
                    // then leaves the autoplay and the DOWNLOADED broadcast to the updater's reply.
                    if (!selected) {

                        String toPath = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty()
                        && toPath != null && !toPath.isEmpty()) {

                            // start the update service for the cache file the download belongs to
                            Intent update = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first, including
                            // any AUTOPLAY and AUTOPLAY_INTENT it carries, and then the updater's
                            // own fields are set.
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.KEY", url);
                            update.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PATH", toPath);

                            // If the block above was skipped, the URL is still pending, so the
                            // updater's reply is what broadcasts DOWNLOADED and lowers
                            // activeDownloads.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.PROGRESS".equals(action)) { // update progress

                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (selected || cache.isDownloaded(url)) {
                        // Missing byte counts read as 0. Both counts are narrowed to int for
                        // setProgress, so values above Integer.MAX_VALUE wrap.
                        long progress = intent.getLongExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH");
                        String filePart = "";
                        if (toPath != null) {
                            // only use the filename in the status bar
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0)
                                slash = toPath.lastIndexOf('\\');
                            if (slash >= 0)
                                toPath = toPath.substring(slash + 1);
                            filePart = toPath;
                        }
                        Notification note = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int)length, (int)progress, false)
                                .build();
                        // Reusing the foreground notification id updates that notification instead
                        // of adding a second one; the builder is shared, so the text and progress
                        // set here stay on it.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.CANCELLED".equals(action)) { // download cancelled

                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (selected || cache.isDownloaded(url)) {
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);

                        // The count is lowered only for a counted download: one tagged with the
                        // current file or one still pending.
                        boolean foreground = selected || isPending(url);

                        if (foreground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast.ERROR".equals(action)) { // download error

                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (selected || cache.isDownloaded(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);

                        // A message from the downloader is passed on with the URL; without one,
                        // the generic error is sent.
                        String message = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(url, message);
                        } else {
                            broadcastError();
                        }

                        boolean foreground = selected || isPending(url);

                        if (foreground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused for every notification on the audio_cache channel created in
        // onCreate. Later callers change only the content text and progress, and those values
        // persist on this builder between builds; ongoing keeps it from being swiped away, and
        // alert-once keeps updates silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Replies are matched against savingFile, so one for any other file is ignored. Only
            // SAVED advances lastSaveTime; after CANCELLED or ERROR the changes still count as
            // unsaved, so the next saveCurrentCache tries again. Every matched outcome empties
            // savingFile, which lets a new save of that file start, and then loads nextFile if one
            // is waiting.
            final String action = intent.getAction();
            if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = savingTime;
                    Intent completed = new Intent();
                    completed.setAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.SAVED");
                    completed.addCategory(Intent.CATEGORY_DEFAULT);
                    completed.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(completed);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // LOADED has two uses: a merge requested by mergeAndDelete, and an ordinary load of
            // the current file.
            if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // the merge and delete action uses the loader to get the file from private storage
                    if (intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.MERGE_AND_DELETE", false)) {

                        // Merge and delete is only performed if the filename is different from current file
                        AudioCacheService service = AudioCacheService.this;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(service.currentFile)) {

                                // With no map registered under filename, nothing is merged and the
                                // file is not deleted or flagged, so a later mergeAndDelete starts
                                // the loader again.
                                AudioCacheMap map = getCache(filename);
                                if (map != null) {
                                    map.deleteListener = service.deleteListener;
                                    map.statusListener = service.statusListener;

                                    // The current items are merged into the loaded map, which then
                                    // replaces the current map and is registered under
                                    // currentFile. The entry under the merged file's own name is
                                    // removed below.
                                    if (map != service.cache && service.cache != null) {
                                        map.merge(service.cache);
                                    }
                                    service.cache = map;
                                    putCache(service.currentFile, service.cache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs as a task, and its outcome
                                    // is not checked.
                                    File internalFile = service.getFileStreamPath(filename);
                                    String filePath = internalFile.getAbsolutePath();
                                    if (internalFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // the result is ignored
                                            }
                                        });
                                        deleteTask.execute(filePath);
                                    }
                                    // Either way we now mark not found so if we repeat this operation, we dont come back
                                    markNotFound(service, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    // Marks the merged map as changed, so the next
                                    // saveCurrentCache writes it under currentFile.
                                    service.lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }

                    } else if (filename.equals(currentFile)) {
                        // switchFile with keepItems true adopts whatever map is now registered for
                        // the file, and merges into it the items the placeholder gathered during
                        // the load.
                        switchFile(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }

                        // The loaded map counts as changed, so any merged placeholder items are
                        // written at the next saveCurrentCache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                // For a merge, the flag stops future mergeAndDelete calls for this name. For an
                // ordinary load, the empty placeholder map made by switchFile stays current.
                if (intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.MERGE_AND_DELETE", false)) {
                    // remember the missing file so the merge is not tried again
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILENAME");
                // Errors from a merge load are not flagged, so mergeAndDelete will start the
                // loader again next time.
                if (!intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Handles replies from AudioCacheUpdater for downloads tagged with another cache file,
            // keyed by URL under KEY. SAVED plays the item when AUTOPLAY is set and always
            // broadcasts DOWNLOADED. The count is lowered only when the URL is still pending,
            // which means FileDownloaderReceiver did not already account for it.
            final String action = intent.getAction();
            if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.KEY");
                if (url != null && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // the pending intent is no longer valid
                            }
                        }
                    }

                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);

                        }
                    } else
                        broadcastDownloaded(url, toPath);
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // An updater cancel or error sends no broadcast to activities; it only releases
                // the pending URL and its share of activeDownloads.
                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.KEY");
                if (url != null && url.length() > 0) {

                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);

                        }
                    }
                }

            } else if ("com.alrelor.mp3.surah.yasin.sudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.KEY");
                if (url != null && url.length() > 0) {

                    // Same release as for a cancel: a URL that is no longer pending was already
                    // counted down when the downloader reported.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
