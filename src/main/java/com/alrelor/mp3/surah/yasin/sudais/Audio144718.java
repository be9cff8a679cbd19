/*
 * Screen listing the Audio144718 tracks. The list comes from the Audio144718_PlaylistManager
 * service. onCreate asks it to load a saved copy, a NOT_LOADED broadcast triggers an expand from
 * resource arrays, and LOADED or EXPANDED hands the list to the adapter; onStop asks the service
 * to save it back. Choosing track info from a row's menu shows a progress dialog whose prepare
 * step starts a fetch suited to the item type: stream status, asset tags or remote file tags. The
 * result fills the package-private trackInfo fields shown in the info dialog, and these survive
 * through the saved instance state.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A track list with track info: the playlist comes through Audio144718_PlaylistManager, and each
 * track's context menu opens the track info dialog.
 */
public class Audio144718 extends AndromoActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener
{
    /**
     * Called from AndromoActivity.onCreate, so the recycler exists when this class's onCreate
     * looks it up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the playlist receiver with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio144718_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // Restores what onSaveInstanceState wrote. The framework recreates managed dialogs itself
        // and calls onPrepareDialog again, so a restored trackInfoItem restarts its fetch there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(STATE_LAST_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // A missing key reads as 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
        }

        // A load that is already running in the manager is not started again.
        if (!Audio144718_PlaylistManager.isLoadingOrExpanding(this))
        {
            // DAY_IN_MILLIS goes to the manager as the load's MAX_AGE_MILLISECS extra.
            startPlaylistLoad(PLAYLIST_CACHE_AGE_MILLIS);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered only between onStart and onStop, so a broadcast sent while the screen is
        // stopped is not received here.
        if (playlistReceiver == null)
        {
            // Each action is the manager's prefix plus a fixed suffix, the same strings
            // PlaylistManagerReceiver compares against.
            IntentFilter filter = new IntentFilter(Audio144718_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(Audio144718_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(Audio144718_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is busy, so a save never runs alongside a load or expand.
        if (playlist != null && !Audio144718_PlaylistManager.isSavingOrExpanding(this))
        {
            // Hands the current list to the manager and asks it to write PLAYLIST_FILENAME.
            savePlaylist();
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            // Cleared so the next onStart registers a fresh receiver.
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so its result is not shown on a destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch that was still pending has an item to save.
        if (trackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        // Kept so the recreated screen still skips a stream whose status fetch failed.
        outState.putString(STATE_LAST_HTML, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Read from the live view only while the info dialog shows; otherwise the last stored
        // offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }

        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    }

    @Override
    public void onTrackClicked(int position)
    {
        // A tap opens the same menu as a long press: track info is this screen's only action.
        View row = trackList.getLayoutManager().findViewByPosition(position);

        // findViewByPosition returns null for a row that is not laid out, such as one scrolled off
        // screen, and the tap then does nothing.
        if (row != null)
        {
            row.showContextMenu();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Before the playlist arrives there is no item, and the menu stays empty.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The menu item's id carries the row position and the group marks it as this screen's;
            // row 4 gives item id 4, which onContextItemSelected reads back.
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items of any other group go to the default handling.
        if (item.getGroupId() == TRACK_INFO_CONTEXT_MENU_GROUP)
        {
            // Kept for onPrepareDialog, which starts the fetch when the progress dialog is
            // prepared. A missing item reaches onPrepareDialog as null.
            trackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            // showDialog creates the dialog on first use and calls onPrepareDialog on every show,
            // which is where the fetch begins.
            showDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_STREAM_METADATA_INFO_ID:
                // Kept in a field so applyTrackInfoLabels and onSaveInstanceState can reach the
                // views; it is replaced each time the dialog is created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear the flag, so a later state save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_STREAM_METADATA_PROGRESS_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since no progress amount is known while the fetch runs.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, so no track info dialog follows.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                        }

                        dismissTrackInfoLoading();
                        // Removed rather than only dismissed, so the framework drops the dialog
                        // instead of keeping it to restore.
                        removeDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);
                    }
                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_STREAM_METADATA_INFO_ID)
        {
            // The info dialog's views are refilled from the fields on every show, including a
            // dialog recreated after a restore.
            applyTrackInfoLabels();
        }
        else if (id == DIALOG_STREAM_METADATA_PROGRESS_ID)
        {
            // Copied so the branches below work on the item set when the dialog was prepared.
            final AudioItem item = trackInfoItem;

            if (item == null)
            {
                // Posted, so the progress dialog is removed after this prepare call returns.
                handler.post(new TrackInfoFailedTask(this));
            }
            else if (item.type.isLiveStream())
            {
                // A stream whose status page failed before is not asked again.
                if (item.uri != null && !item.uri.equals(lastBadUrl))
                {
                    MetadataFetchTask task = new MetadataFetchTask(new TrackInfoListener(this, item));
                    // Remembered so onDestroy or a cancel of the progress dialog can stop it.
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    handler.post(new TrackInfoReadyTask(this, item));
                }
            }
            else if (item.isAsset())
            {
                // A progress dialog restored before the playlist has loaded tries the uri alone.
                String folder = playlist != null ? playlist.folder : null;
                // Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
                // "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;

                try
                {
                    AssetDurationTask task = new AssetDurationTask(new TrackDetailsListener(this, item));
                    // openFd runs before trackInfoTask is set, so a failed open leaves no task
                    // behind; once opened, the descriptor belongs to the task, which closes it.
                    AssetFileDescriptor descriptor = getAssets().openFd(path);
                    trackInfoTask = task;
                    task.execute(descriptor);
                }
                catch (IOException error)
                {
                    // The dialog still opens, with the title and description alone.
                    handler.post(new TrackInfoReadyTask(this, item));
                }
            }
            else
            {
                // Any other item type is read from its uri by UrlDurationTask.
                UrlDurationTask task = new UrlDurationTask(new TrackDetailsListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows the stream's statistics for the item, or the title and description alone when info is
     * TrackInfo.empty().
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Ends the loading state before the info dialog opens: the progress dialog goes and the
        // scroll resets to the top.
        dismissTrackInfoLoading();
        removeDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);
        refreshTrackInfoView();

        // The platform line separator joins the lines shown in the dialog.
        String separator = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";

        // TrackInfo.empty() is compared by reference, so only that exact instance skips the
        // statistics.
        if (info != null && info != TrackInfo.empty())
        {
            if (info.getSongTitle().length() > 0)
            {
                // A title "A" with song "B" becomes "A", two line breaks, then "B"; an empty song
                // title leaves the item title alone.
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }

            // Status 0 reads as offline and any other value as online; four lines of listener
            // counts and bitrate follow, each on its own line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Streams carry no tags here, so empty text hides these sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Applied to the existing view now, and again by onPrepareDialog when showDialog runs.
        applyTrackInfoLabels();
        showingTrackInfo = true;
        showDialog(DIALOG_STREAM_METADATA_INFO_ID);
    }

    /**
     * The fetch is over: forgets its task and item, so a state save no longer records it.
     */
    void dismissTrackInfoLoading()
    {
        // Also called when the progress dialog is cancelled.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Puts the trackInfo fields into the dialog's views. A section shows with its heading and line
     * only when its text is non-empty.
     */
    void applyTrackInfoLabels()
    {
        // Null until the info dialog has first been created; onPrepareDialog applies the labels at
        // that point.
        if (trackInfoView == null)
        {
            return;
        }

        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title falls back to the track_has_no_title string.
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

        // Posted so the scroll runs after the dialog is laid out.
        scroller.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Reads trackInfoScrollY when the runnable runs, so a restored offset returns the
                // reader to the same place.
                scroller.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    /**
     * A new track's info starts at the top of the dialog.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    private void showSection(int headingId, int lineId, int textId, String text)
    {
        // Null and empty text both hide the heading, the line and the text view together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);

        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    private void startPlaylistLoad(long maxAgeInMilliseconds)
    {
        // The action name uses the same manager prefix the receiver listens with.
        Intent intent = new Intent(Audio144718_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                this,
                Audio144718_PlaylistManager.class);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    private void startPlaylistExpand()
    {
        Intent intent = new Intent(Audio144718_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null,
                getApplicationContext(),
                Audio144718_PlaylistManager.class);
        // Configured with this screen's storage key, automatic expansion and the full class name
        // as id before build().
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.id = getClass().getName();

        // The manager expands the playlist built here with the resource arrays.
        Audio144718_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144718_track_files);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144718_track_titles);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144718_track_descriptions);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144718_track_types);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Uses the same PLAYLIST_FILENAME that startPlaylistLoad asks for, so a saved expansion
        // can be loaded the next time.
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(Audio144718_PlaylistManager.getActionPrefix() + "action.SAVE",
                null,
                this,
                Audio144718_PlaylistManager.class);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list is handed over through the manager's static slot before the service is started.
        Audio144718_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showPlaylist(Playlist loadedPlaylist)
    {
        // A null list leaves the current list and the adapter untouched.
        if (loadedPlaylist == null)
        {
            return;
        }

        playlist = loadedPlaylist;

        // The adapter is created once, with this screen as context and as both listeners; later
        // lists replace its playlist instead of building a new adapter.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144718));
        }
        else
        {
            ((AudioListAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((Audio144718_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved playlist, or a stale one, so expand it from the resources.
                startPlaylistExpand();
            }
            else
            {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both leave the list in the manager.
                showPlaylist(Audio144718_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Storage key, file name and cache age used by the load, expand and save requests.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio144718/playlist";
    private static final String PLAYLIST_FILENAME = "Audio144718_playlist.json";
    private static final long PLAYLIST_CACHE_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Group id that marks the context menu items this screen adds.
     */
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    /**
     * Ids for showDialog: 2 is the track info dialog, and 3 is the progress dialog shown while
     * info loads.
     */
    static final int DIALOG_STREAM_METADATA_INFO_ID = 2;
    static final int DIALOG_STREAM_METADATA_PROGRESS_ID = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key is read back with the type
     * it was written with.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Handler on the thread that creates the activity; posts from onPrepareDialog run after the
     * current call returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView trackList;
    private Playlist playlist;

    /**
     * The fetch in progress, kept so it can be cancelled; null once dismissTrackInfoLoading runs.
     */
    private LoadTask trackInfoTask;
    /**
     * The item whose info is being fetched, set from the context menu and read by onPrepareDialog.
     */
    private AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved and restored with the state.
     */
    private int trackInfoScrollY;

    /**
     * The stream url whose status fetch failed; volatile, so a write from another thread is
     * visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Package-private so helper classes can fill them; applyTrackInfoLabels shows them and
     * onSaveInstanceState saves them.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
}
