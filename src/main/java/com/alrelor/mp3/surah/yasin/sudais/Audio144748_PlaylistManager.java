/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast. Progress is stored as a PlaylistStatus name in private shared preferences,
 * so other components can query it through readStatus and the is... helpers. A load reads a stored
 * playlist through Playlist.PlaylistStore, checks its age and keeps it in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources plus that
 * playlist's metadata and can chain a save. Expand and save both need currentPlaylist to be set
 * first, by a load or by setCurrentPlaylist; cancel is flagged in onStartCommand on the main
 * thread.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144748_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast strings are built from this prefix, so receivers must filter on
	 * these exact constants.
	 */
	private static final String ACTION_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.Audio144748" + ".PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String PREFS_NAME = "com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Shared preferences key written by updateStatus and read by readStatus.
	 */
	static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives each short-lived service instance; later expand and save intents read
	 * whatever the last load, expand or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 means loadPlaylist accepts a stored playlist of any age; an intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio144748_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last updateStatus even after the service has
	 * stopped; UNKNOWN only when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean 	  cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander 	expander;
	private volatile Playlist.PlaylistStore 	loader;
	/**
	 * Mirrors the last value passed to updateStatus; broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus 	status = PlaylistStatus.UNKNOWN;

	public Audio144748_PlaylistManager() {
		super("Audio144748_PlaylistManager");
	}

	/**
	 * EXTRA_STATUS carries the current status, which is how receivers tell which failure happened;
	 * the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an IO error, and
	 * status records which; a cancel that does not throw leaves status at LOADING. The
	 * age is measured from just before open. For example, with maxAge 86400000 (one day), a file
	 * stamped 90000000 ms earlier becomes STALE. A negative age, meaning the stamp is in the
	 * future, is also STALE unless maxAge <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before the read, so a slow load does not add to the measured age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled()) && !(loader.hasFailed())) {
					long age = timestamp - loader.savedTimeMillis;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					// a failed read is an ERROR_LOADING, as an IOException is
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a store that is loading or saving while status is not SAVING gets marked cancelled;
		// a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any store is created, so the ERROR
				// broadcast carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel check runs after the load and wins over its result, so a playlist
					// that was read but cancelled is dropped with CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Kept here so later expand and save intents operate on this playlist.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
					}
					else {
						// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id comes back as 0, so callers must supply all four ids
					// for the arrays read below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, and savePlaylist then turns it into
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// This check runs before any resources are read, and the early return skips
					// both the expand and the save.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander is given the playlist's id and name; the metadata
							// copied next carries artist, genre, album and artwork into the
							// result, with folder passed as storageKey.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files		= resources.getStringArray(filesResId);
								String[] titles		= resources.getStringArray(titlesResId);
								String[] descs		= resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(tracktypesResId);
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;
								expander.storageKey = playlist.folder;
								expanded = expander.expand(files, titles, descs, tracktypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expand takes priority over any result
					// that was built.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast. currentPlaylist is then
						// replaced, so a following save or expand works on the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
						// The save runs synchronously on the same worker thread, so status goes
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING. A PLAYLIST_SAVED or ERROR
						// broadcast follows PLAYLIST_EXPANDED.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if no playlist was ever set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
	 * expand that is already running. The cancel intent itself is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching storage.
	 * Otherwise the store that wraps the playlist replaces loader, so cancel and onDestroy see it,
	 * and SAVED is set only when save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentBroadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously on the
	 * worker thread, so a readStatus right after returns the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
