/*
 * An IntentService that loads, expands and saves the app's playlist on its worker thread and
 * reports each outcome as a local broadcast. LOAD, EXPAND and SAVE intents run one at a time in
 * onHandleIntent. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so readStatus and the is... helpers can report progress to other components.
 * A successful load or expansion is kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so they need a prior load or a setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread, and onDestroy cancels running work too.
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

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class Audio144718_PlaylistManager, playlists loading tasks.
 * 
 **********************************************************************************************************************/
public class Audio144718_PlaylistManager extends IntentService {

	// playlist loading/expansion status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The store for the current load or save, held in a field so that onStartCommand and onDestroy
	 * on the main thread can mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore loader;

	// expands the loaded playlist by appending the audio tracks
	// defined in resource arrays.
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance, which stops once its queue is empty; other
	 * components reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	// -----------------------------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// -----------------------------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// -----------------------------------------------------------------------------------------------------------------
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN until setStatus first writes a value; setStatus stores the enum name, which
		// valueOf turns back into the constant, while a string naming no constant would throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// -----------------------------------------------------------------------------------------------------------------
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------------------------------------------------
	public static String getActionPrefix() {
		return "com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager.";
	}

	// -----------------------------------------------------------------------------------------------------------------
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio144718_PlaylistManager.class);
		intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public Audio144718_PlaylistManager() {
		super("Audio144718_PlaylistManager");
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void savePlaylist(final Playlist list, final String filename) {
		// done stays false for a null list, a null or empty filename, or an IOException. Each of
		// these ends as ERROR_SAVING plus an ERROR broadcast. SAVED is stored before the
		// PLAYLIST_SAVED broadcast, so receivers that call readStatus already see it.
		boolean done = false;
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					done = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// A new store for each load, published in the field before load runs, so that a CANCEL
		// arriving meanwhile can mark this store.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// get the date now
				long now = System.currentTimeMillis();
				long savedTime = 0;
				loader.load(this, filename);
				// A failure is an ERROR_LOADING, as an IOException is. A cancel returns null without
				// changing the status, and the caller reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				savedTime = loader.savedTimeMillis; // load_time - file_date
				// Example: with a one-day max age (86,400,000 ms), a file saved two days ago has
				// an age of 172,800,000 and is STALE. A negative age, with the saved time after
				// now, counts as stale as well.
				long age = now - savedTime;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call, which sends every broadcast
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// reaches the running loader and expander at once. The CANCEL intent is still passed to
		// super, and onHandleIntent does nothing with it.
		if (intent != null
				&& "com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads are marked cancelled, and a running or
		// pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME");
				final long max_age_millis = intent.getLongExtra(
						"com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, max_age_millis);
					// Any of the three cancel signals wins, giving CANCELLED_LOADING even if a
					// playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (null != playlist) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before broadcaster.sendBroadcast(i), so
							// getCurrentPlaylist already returns the new playlist at that point.
							currentPlaylist = playlist;
							i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(i);
						}
						return;
					}
					// loadPlaylist returned null without a cancel; the STATUS extra carries
					// whatever it last stored, such as STALE, NOT_FOUND or ERROR_LOADING, so
					// receivers can tell these apart.
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.STATUS", this.status.name());
					i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);

					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// during the expansion.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					String playlistId = tempPlaylist.id;
					// All four array extras are required. A missing extra leaves id 0, for which
					// getStringArray throws Resources.NotFoundException.
					int files_arr_id = intent.getIntExtra(
							"com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_arr_id = intent.getIntExtra(
							"com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_arr_id = intent.getIntExtra(
							"com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_arr_id = intent.getIntExtra(
							"com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename passes this test, and
					// savePlaylist then ends it as ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							"com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
							if (expander != null) {
								String[] mp3_files = res.getStringArray(files_arr_id);
								String[] mp3_titles = res.getStringArray(titles_arr_id);
								String[] mp3_descriptions = res.getStringArray(descriptions_arr_id);
								String[] mp3_track_types = res.getStringArray(track_types_arr_id);
								// The expander starts from the current playlist's tracks and
								// folder, and expand builds on these.
								expander.files = tempPlaylist.files;
								expander.descriptions = tempPlaylist.descriptions;
								expander.titles = tempPlaylist.titles;
								expander.trackTypes = tempPlaylist.trackTypes;
								expander.storageKey = tempPlaylist.folder;

								playlist = expander
										.expand(mp3_files, mp3_titles, mp3_descriptions, mp3_track_types).build();
							}
						}
					}
					// A cancel takes priority over a playlist that was already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service receives the expanded playlist before currentPlaylist is
						// replaced with it.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(i);
						}
						// The save follows the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager.action.SAVE".equals(action)) {

				// With no current playlist, savePlaylist ends this as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first, then persisted with commit, which writes synchronously, so the
		// stored status is in place before the broadcast that follows.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.alrelor.mp3.surah.yasin.sudais.Audio144718.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();

		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers call setStatus first.
		i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

}
