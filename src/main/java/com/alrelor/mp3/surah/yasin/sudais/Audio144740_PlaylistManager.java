/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * current one from string-array resources, and saving it. Loading goes through loadPlaylist,
 * expanding through a Playlist.PlaylistExpander, and saving through savePlaylist; each result is
 * reported by a local broadcast and by a PlaylistStatus that setStatus keeps both in memory and in
 * SharedPreferences. The static helpers read that stored status, so other components can check
 * progress without binding to the service. The last loaded or expanded playlist sits in a static
 * field that expanding and saving read, so a load or setCurrentPlaylist must come first. Cancel
 * requests arrive on the main thread through onStartCommand and reach the worker through volatile
 * fields.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144740_PlaylistManager extends IntentService {
    
    /**
     * SharedPreferences file whose single "STATUS" key is written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager";
    /**
     * Actions and broadcasts all share this prefix, which getActionPrefix hands out so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * These broadcasts go through the local broadcast manager, so only receivers in this app
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // Keys for extras data in broadcasts and start intents
    private static final String EXTRA_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Milliseconds a saved playlist may age before loading reports STALE; zero or less turns the
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the four string arrays handed to the expander, in the order files, titles,
     * descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty EXTRA_FILENAME, which names the file to save to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Created in onCreate; every broadcast below goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * In-memory copy of the last status set; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; the main thread may set its state to CANCELLED while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked by the load and expand handlers; it starts false in each
     * new service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; expand and save read it, and successful loads and
     * expands replace it.
     */
    private static Playlist currentPlaylist;
    
    public Audio144740_PlaylistManager() {
        super("Audio144740_PlaylistManager");
    }

    /** Get the prefix string for actions and broadcasts */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /** True iff the saved status says the playlist is being expanded. */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio144740_PlaylistManager.readStatus(cw);
        boolean isExpanding = status.equals(PlaylistStatus.EXPANDING);
        return isExpanding;
    }
    
    /** True iff the saved status says the playlist is being loaded or expanded. */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio144740_PlaylistManager.readStatus(cw);
        boolean isLoadingOrExpanding = 
            status.equals(PlaylistStatus.LOADING) ||
            status.equals(PlaylistStatus.EXPANDING);
        return isLoadingOrExpanding;
    }

    /** True iff the saved status says the playlist is being saved or expanded. */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio144740_PlaylistManager.readStatus(cw);
        boolean isSavingOrExpanding = 
            status.equals(PlaylistStatus.SAVING) ||
            status.equals(PlaylistStatus.EXPANDING);
        return isSavingOrExpanding;
    }
    
    /** Get the status info left by playlist manager. */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // With no stored status the result is UNKNOWN; stored names come only from setStatus,
        // which writes enum names.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    /** 
     * Create an intent to load the named playlist.
     */
    static Intent createLoadIntent(Context context, 
            String playlistFilename) {
        // Explicit intent aimed at this service, so startService delivers it to onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audio144740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist skip its staleness check, so any readable saved
        // playlist is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** May be null */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later expand or save will use, without loading one.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Under the SAVING status the store is left alone so its write can finish. Otherwise a
        // store that is loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status, unlike the store above.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
            	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Three sources are checked because a cancel can arrive on the main thread while
                // loadPlaylist is still running.
                if (cancelled || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) { 
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                // The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a setCurrentPlaylist during expansion does not change
                // which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                String[] titlesArray = null;
                String[] filesArray = null;
                String[] descriptionsArray = null;
                String[] trackTypesArray = null;
                String filenameToExpandTo = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                boolean saveAfterExpanding = false;
                
                playlistId = playlistToExpand.id;
                
                // Missing resource extras default to 0.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filenameToExpandTo = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "a.pl" with the flag true saves; "" never saves; a null
                // filename passes this test, but savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filenameToExpandTo) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) 
                        ? true : false;
                
                if (cancelled) { 
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {                    	
                        	// The expander gets the source playlist's id and name, and the lines
                        	// below copy its metadata, so the expanded playlist keeps them; the
                        	// folder becomes the expander's storageKey.
                        	expander = new Playlist.PlaylistExpander(
                        			playlistToExpand.id, 
                        			playlistToExpand.name);
                            if (expander != null) {
                                filesArray = resources.getStringArray(filesResID);
                                titlesArray = resources.getStringArray(titlesResID);
                                descriptionsArray = resources.getStringArray(descriptionsResID);
                                trackTypesArray = resources.getStringArray(trackTypesResID);
                                expander.source = playlistToExpand.source;
                                expander.artwork = playlistToExpand.artwork;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.storageKey = playlistToExpand.folder;
                                playlist = expander.expand(filesArray, titlesArray, 
                                		descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }
                
                // A cancel that arrived during expand() ends here, before any EXPANDED status or
                // broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    // nothing more to do if cancelled
                    return;
                }
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    // AudioService is told first, then currentPlaylist is replaced and EXPANDED is
                    // broadcast; any save follows, so receivers get EXPANDED before SAVED or
                    // ERROR.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameToExpandTo);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or an empty or missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilenameToWrite = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, playlistFilenameToWrite);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * cancel takes effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel loading and expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state  = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again; the cancel intent is still
                // passed to super and queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously, so the stored status is updated before the caller's next step
     * or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns the playlist on success; returns null when cancelled, failed, stale, not found or on
     * an IOException, setting the matching status in every case except cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus failureStatus;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // was handled.
                long currentTimeMillis = System.currentTimeMillis();		
                loader.load(this, playlistFilename);
                // A failed read is an ERROR_LOADING, as an IOException is. A cancelled one returns
                // null without changing the status, and the caller reports it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long playlistAge = currentTimeMillis - loader.savedTimeMillis;		
                // Example: max age one day (86,400,000 ms) and saved two days earlier gives an age
                // of 172,800,000, which is STALE; a saved time in the future gives a negative age,
                // also STALE.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 
                        || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);	
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here; the caller stores it in currentPlaylist and
                // broadcasts afterwards.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; every other path has already returned.
            setStatus(failureStatus);
        }
        
        return playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null 
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // loader now wraps the playlist being written; while the status is SAVING, onDestroy
            // leaves it alone.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or after an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is the in-memory status, so every caller sets the status before calling
     * this; filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
