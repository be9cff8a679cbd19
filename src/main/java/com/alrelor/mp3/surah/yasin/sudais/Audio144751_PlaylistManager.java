package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding
 * and saving a Playlist in a background thread.
 */
public class Audio144751_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.";

    /**
     * This stays null until onCreate. Broadcasts only reach receivers inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    // the 24 hours that a Playlist is considered fresh
    private static final long DEFAULT_MAX_AGE_MS      = 1000 * 60 * 60 * 24;

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    // the current Playlist, shared as a static field
    private static Playlist currentPlaylist = null;

    private static final String PREFERENCES_FILE_NAME =
            "com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager";

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * The field is volatile because the worker thread writes it while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled = false;

    // for use by the service when loading or saving a Playlist.
    private volatile Playlist.PlaylistStore loader = null;

    // for use by the service when expanding a Playlist.
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio144751_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super(Audio144751_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // load the given Playlist file, whatever its age
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audio144751_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return loadIntent;
    }

    /**
     * Try to load a Playlist file,
     * but only if it is fresh enough or if
     * there is no maximum allowable age.
     *
     * @param filename the name of the Playlist file to load
     * @param maxAgeMilliSecs the maximum age of the file before
     *                         it is considered stale.
     * @return the Playlist loaded, or null if the file was NOT loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistStore();
        if (null != loader) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                // load in the Playlist details but don't expand them
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    boolean wholePlaylistTooOld = false;

                    long deltaMilliSeconds = currentTimeMillis - loader.savedTimeMillis ;

                    // Age only matters when maxAgeMilliSecs is positive, so 0 or a negative value
                    // loads any file. A save time in the future (negative delta) counts as stale.
                    // With the 24-hour default, 86,400,000 ms, a file saved 25 hours ago has a
                    // delta of 90,000,000 and is STALE.
                    wholePlaylistTooOld = ((0 < maxAgeMilliSecs) &&
                                            ((0 > deltaMilliSeconds) || (deltaMilliSeconds > maxAgeMilliSecs)));

                    if (wholePlaylistTooOld) {
                        // A stale file is read but not returned, so the caller broadcasts
                        // NOT_LOADED carrying this status.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (loader.hasFailed()) {
                    // a failed read is an ERROR_LOADING, as an IOException is
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Check to see what state the service is in
     * from the last time it was run.
     *
     * @return the last saved PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // The status is read from shared preferences rather than the instance field, so it can be
        // checked without a running service and reflects the last run. UNKNOWN is returned when
        // nothing was stored.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // get the current status from the shared preferences
        if (null != settings) {
            if (settings.contains(PREFERENCES_KEY_STATUS)) {
                String statusName =
                        settings.getString(PREFERENCES_KEY_STATUS,
                                            PlaylistStatus.UNKNOWN.name());
                if (null != statusName) {
                    // valueOf needs the stored name to match a PlaylistStatus constant exactly.
                    readStatus = PlaylistStatus.valueOf(statusName);
                }
            }
        }

        return readStatus;
    }

    /**
     * The Playlist is static, so it outlives each service instance and is shared with callers in
     * the same process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Check to see if the service is currently expanding a Playlist.
     *
     * @param contextWrapper the context to get the state from
     * @return true, if the service is currently expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    /**
     * Check to see if the service is currently loading or expanding a Playlist.
     * Note that this will also return true if the service is currently expanding
     * a Playlist as part of a load etc.
     * @param contextWrapper the context to get the state from
     * @return true, if the service is currently loading or expanding a Playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading because expansion normally follows a load.
        return ((PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Check to see if the service is currently saving or expanding a Playlist.
     *
     * @param contextWrapper the context to get the state from
     * @return true, if the service is currently saving or expanding a Playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Loading alone does not count as busy, only saving or expanding.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // flag the loader to stop if it is still running
        if (PlaylistStatus.SAVING != status) {
            if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // flag the expander to stop if it is still running
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle a request to cancel before other tasks
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours. 1000 * 60 * 60 * 24 = 86,400,000 is
                // computed in int arithmetic but stays well below Integer.MAX_VALUE.
                final long maxAgeMilliSeconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MS);

                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Cancellation is checked after loading, because onStartCommand or onDestroy
                    // may have flagged the loader while it ran.
                    if (cancelled ||
                            (((null != loader) && loader.isCancelled()) ||
                             ((null != expander) && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (null != playlist) {

                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared Playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the Playlist to expand
                final Playlist loadedPlaylist = Audio144751_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    final String playlistId = loadedPlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename does
                    // not, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(filename)) ?
                                    false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // expand the Playlist using the given resource arrays
                    Playlist expandedPlaylist = null;
                    // If a cancel arrived before expansion started, no expander is built and the
                    // error is reported here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else {
                        // get the Resources of the service
                        Resources res = getResources();
                        if (null != loadedPlaylist) {

                            if (null != res) {

                                // do the expanding
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (null != expander) {

                                    final String [] files = res.getStringArray(filesResId);
                                    final String [] titles = res.getStringArray(titlesResId);
                                    final String [] descriptions = res.getStringArray(descriptionsResId);
                                    final String [] trackTypes = res.getStringArray(trackTypesResId);

                                    // carry the settings of the loaded Playlist over
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // The loaded Playlist's index, repeat, position, shuffle and
                                    // folder carry over, so expanding does not reset playback.
                                    playlistExpander.currentIndex = loadedPlaylist.currentIndex;
                                    playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                    playlistExpander.currentPosition = loadedPlaylist.currentPosition;
                                    playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                    playlistExpander.storageKey = loadedPlaylist.folder;

                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                                            .build();
                                }
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread during expand().
                    // That outcome takes precedence over any result.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (null != expandedPlaylist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded Playlist replaces the shared one before receivers are
                            // told.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving happens after EXPANDED is broadcast, so the status then moves
                            // on to SAVING and SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // The Playlist to save
                Playlist playlist = Audio144751_PlaylistManager.getCurrentPlaylist();
                // The filename to save it under.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // attempt to save the Playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //intent to cancel which is already handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null Playlist, or a null or empty filename, skips the store and falls through to
        // ERROR_SAVING.
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The save uses the same loader field as loading, so a cancel or onDestroy can reach
            // the store doing the save.
            loader = new Playlist.PlaylistStore(playlist);
                if (null != loader) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Only a successful save returns here. An IOException falls through to the
                        // error status and broadcast below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current state for the service.
     *
     * @param status one of the possible states
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // save it in the shared preferences
        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                // set the current status then write it out
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                // commit() writes synchronously, so the status is persisted before the next step.
                // This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status is always included. Filename and Playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(Audio144751_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
