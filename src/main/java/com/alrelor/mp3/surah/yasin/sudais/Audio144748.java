package com.alrelor.mp3.surah.yasin.sudais;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu listener interfaces so each row tap reaches
 * onTrackClicked and each long press reaches onCreateTrackContextMenu with the row position, which
 * later comes back as the menu item id.
 */
public class Audio144748 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;

    /** Enables valid parent to be found. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls bar; it keeps its default 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the title needs
     * replacing or blanking.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it stays null until the bind
     * completes; every use in this class checks it or is reached only after isPlayingPlaylist,
     * which checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the boolean returned by bindService in onStart, not the connection state, so it is
     * true from the bind request on; onStop unbinds only while it is true, and
     * onServiceDisconnected clears it.
     */
    private boolean cacheServiceBound;
    /**
     * Reached directly once bound; when it is null the context actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache service connection and cancelled in onStop, so at most one sync
     * runs per started period of the activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once each time onCreateDialog builds dialog 2; prepareTrackInfoDialog fills its
     * child views and onSaveInstanceState reads its scroll offset, so both do nothing until the
     * dialog has been created.
     */
    private View trackInfoView;

    /** Information retrieved for track info dialog. */
    int trackInfoScrollY;
    /**
     * These trackInfo strings outlive the dialog: onSaveInstanceState writes them and onCreate
     * reads them back, so a recreated info dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line station status text built by setTrackInfo for live streams; it is empty for every
     * other track and when no status came back, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Track whose info is being fetched. */
    AudioItem pendingTrackInfoItem;

    /** Fetches track info data on a thread. */
    LoadTask metadataLoader;

    /** Url of the last stream whose status page failed. */
    volatile String lastBadUrl;

    /**
     * True when the resource track arrays need expanding through the playlist manager; it picks
     * the loading path in onCreate, drives the reload in onRestart and the save in onStop, and
     * survives recreation in instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean resumingFromConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever
     * needRefreshAction is false and the item is removed; showRefresh and hideRefresh check it
     * before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but the menu item did not exist yet;
     * onCreateOptionsMenu calls showRefresh again when it is set, and it is saved under
     * StartProgressWhenActionReady so a recreated screen keeps the spinner.
     */
    private boolean refreshVisible;
    /**
     * Decides whether the options menu keeps the refresh item at all; set when the playlist is
     * expandable and restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo posts dialog 2 until the user dismisses it;
     * prepareTrackInfoDialog fills the dialog only while it is set, and onCreate uses it to choose
     * a zero max age when reloading.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; it can be the same object as the service's playlist after
     * onServiceConnected replaces it, so changes to its current index or modes are then seen by
     * the service too.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheService;

    /** Contains static references to views. */
    private SeekBar seekBar;
    /**
     * currentTimeView, totalTimeView, trackTitleView and the two buttons are looked up lazily by
     * findViewById on first use; onStop and playTrackAt null some of them so the next use looks
     * them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of the branding name used in generic share text; -1 means none chosen and onCreate
     * replaces it with AppBranding's default index.
     */
    int appNameIndex = -1;

    /**
     * permissionRequestCode and permissionTrackIndex carry a pending set-as-sound action (menu
     * group 1, 2 or 3 and the row position) across the permission dialog and the system Settings
     * screen; both are -1 when nothing is pending and are reset after every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * colorNormal tints the play, pause, skip and time views and colorAccent tints the shuffle and
     * repeat indicators; updateControlColors overwrites both from the toolbar theme.
     */
    private int colorNormal = 0xdfffffff;
    private int colorAccent = 0xdfffffff;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop,
     * while serviceBinding is set at every bindService call and cleared only in onStop, so onStop
     * can unbind even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /** Flags for set ringtone popup menu items. */
    private boolean ringtoneEnabled = true;
    /**
     * notificationEnabled and alarmEnabled gate both the context menu entries (groups 2 and 3) and
     * their handling in onContextItemSelected, as ringtoneEnabled does for group 1.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Gates the per-track share entry, group 4, and its handling.
     */
    private boolean shareEnabled = true;

    /**
     * When false the share action is removed from the options menu instead of being shown with an
     * icon.
     */
    private boolean shareActionVisible = true;

    /**
     * Flipped on each blink tick; the tick shows the time view when it is true and hides it when
     * false, so the view alternates.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so background fetch callbacks post dialog
     * changes through it to run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1; it is consumed once by
     * onServiceConnected or refreshAdapter and then reset to -1 so it cannot start playback a
     * second time.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; it reconciles this screen's playlist with the service's once
     * bound and starts any playback requested by the launching intent.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is this app's ServiceBinder; audioService can still come out null here,
            // which is why each step below checks it before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // Runs after audioService is assigned because updateControls reads the service's
            // state, duration and position.
            updateControls();

            // Rebinding to a service that is paused on this same playlist restarts the blinking
            // time display that the Paused broadcast would otherwise have started.
            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.State.Paused))
                startSeekBlink();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding no playlist or an empty one goes to the else branch and
                // receives this activity's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // If the service playlist matches this one, use it so the
                    // current status of the playlist is shown.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's own playlist object means the current index and
                        // player state shown in the rows are the service's live ones, and later
                        // changes to playlist reach the service directly.
                        playlist = servicePlaylist;
                        // Every hand-over in this class sets startIndex to 0 and turns auto-play
                        // off, and the same pair is kept here.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter
                                = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Set playlist in audio service manually.
                    audioService.setPlaylist(playlist);
                    // New playlist; ensure first play starts at first track.
                    audioService.startIndex = 0;
                    // Auto-play is a one-shot deal.
                    audioService.setAutoPlay(false);
                }

                // Start playback if the item was activated from a view.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators read the stored shuffle and repeat modes, so they are redrawn after the
            // service could have changed the playlist in use.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // serviceBinding is left set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once bound it prepares the cache file and starts a
     * CacheSyncTask that reconciles each row's download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            // selectFile and mergeAndDelete run in this order before the sync task starts, so the
            // task reads the cache after both calls have returned.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio144748_cache.dat");
            // A fresh task per connection, because an AsyncTask can be executed only once; it
            // reads playlist, audioService and audioCacheService from the activity on its
            // background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio144748.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Dropping the bound flag lets the next onStart bind the cache service again.
            pendingCacheService = null;
        }
    };

    /** Used to flash the current playback position. */
    private BlinkRunnable seekBlinker = new BlinkRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            // Before the time view has been looked up the tick does nothing and blinkOn does not
            // flip.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** Updates seekBar in response to changes in playback position. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The activity can outlive its service reference after onDestroy; a tick without a
            // service stops the cycle.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the text shows 0:00 instead of
                // formatting -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reschedule myself.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item: "Title (Artist, Album, Year)" with only the non-empty
     * parts, the stream uri appended for remote items, or the uri alone when there is no title,
     * wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // Song strings are either "Name" or "Name (Artist, Album, Year)".
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Yasin", no artist, album "Live", year "2001" takes the hasAlbum
                // branch and gives "Yasin (Live, 2001)"; with none of the three the title stays
                // bare.
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    String text = title + " (";

                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    title = text + ")";
                }

                // Remote items get their uri after a space, for example "Yasin (Live) " followed
                // by the uri, so the shared text points at the stream.
                if (item.isRemote())
                    nowPlaying = ((title.length() > 0) ? title + " " : title) + item.uri;
                else
                    nowPlaying = title;
            }
            else
            {
                // An item without a title is shared by its uri alone; with neither title nor uri
                // nowPlaying stays empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = item.uri;
            }
        }

        // Empty with neither title nor uri, so the caller shares the app name.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /** Requests permission to write external storage before setting a ringtone. */
    private void requestRingtonePermission(int menuId, int trackIndex)
    {
        // Stored before any dialog so the rationale's OK button and the later permission result
        // can find the action and row again.
        permissionRequestCode = menuId;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the platform says so; its OK button then
            // makes the same request as the direct path below.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener buttonListener
                        = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored field rather than menuId because the listener
                                // runs later; they hold the same value unless another request
                                // replaced it.
                                ActivityCompat.requestPermissions
                                        (Audio144748.this
                                                , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }
                                                , permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel, or any other button, abandons the pending action so a
                                // later Settings or permission result cannot run it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
                return;
            }

            // Without a rationale the request goes straight to the system; the answer arrives in
            // onRequestPermissionsResult, which runs setAsRingtone and clears the stored fields.
            ActivityCompat.requestPermissions
                    (this
                            , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }
                            , menuId);
            return;
        }

        // Permission was granted.
        switch (menuId)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the caller's
     * maxAge; onCreate passes a day, or 0 while track info is showing or being fetched, and
     * onRestart passes a day. PlaylistManagerReceiver installs a loaded list or expands a new one
     * on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.action.LOAD"
                , null, this, Audio144748_PlaylistManager.class);

        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME"
                , "Audio144748_playlist.json");
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , maxAge);

        startService(intent);
    }

    /** Fills the track info fields from a live stream's status. */
    private void setTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcastText;
        // Station details are used only when info is neither null nor TrackInfo.empty(); otherwise
        // only the item's title and description are shown.
        if ((info != null) && (info != TrackInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" with song title "News" gives "Radio", two line
            // separators, then "News"; an empty song title leaves just "Radio".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // One line each for online or offline (status nonzero counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString((info.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so those dialog sections hide and do not show values
        // left from a previous track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch completes, on whatever thread the listener runs on; it drops the
     * finished loader at once and posts the dialog swap to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        metadataLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing dialog 3 instead of dismissing it makes the next showDialog(3)
                    // build a new progress dialog, whose onPrepareDialog then starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // The info dialog for a new track always opens scrolled to the top; only a
                    // restore after recreation keeps a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints and sets the shuffle icon: SEQUENTIAL uses the accent color, SHUFFLE the normal color
     * and keeps the current drawable, and any other mode resets the icon and uses the accent
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorAccent;
                    break;
                case SHUFFLE:
                    color = colorNormal;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * stores the mode for the next session and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only switching to SHUFFLE reorders the local list and redraws the rows; going
                // back to SEQUENTIAL changes the flag but leaves the order as it is.
                playlist.shuffle();
                refreshAdapter();
            }
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Avoid shuffling the same list twice.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
                servicePlaylist.shuffle();
        }

        // Update indicator in case this was initiated from menu.
        updateShuffleIndicator(shuffleMode);

        // Stored in the shared preferences file under PLAYLIST_MODE; commit writes synchronously,
        // so getShuffleMode called right after already sees the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Store shuffle mode for next playback session.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sets the repeat icon and tint: OFF shows the plain icon in the accent color, ONE_TRACK the
     * repeat-one icon in the normal color, ALL_TRACKS the plain icon in the normal color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorAccent;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorNormal;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.colorAttr(this, R.attr.colorPrimary));
                    color = colorNormal;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, redraws the indicator and stores
     * the mode under REPEAT_MODE; the service is updated even when playlist is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update in case this was initiated from menu.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Store repeat mode for next playback session.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause; pause appears only while playing is true and the
     * service is playing this screen's list, so playback of another list leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = ((playing) && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** True if a cached file exists for the given path. */
    private boolean isCachedFileAvailable(String path)
    {
        return (audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && (new File(audioCacheService.getFilePath(path)).exists());
    }

    /**
     * False for a null url; while lastBadUrl is null every non-null url differs, so a stream's
     * status is fetched.
     */
    private boolean differsFromLastBadUrl(String url)
    {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /** Asks the user to allow this app to write system settings. */
    private void requestWriteSettingsPermission(int menuId, int trackIndex)
    {
        // Stash these values so the action can resume after return
        // from the Settings activity.
        permissionRequestCode = menuId;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener
                = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent changeSettingsIntent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData
                                (Uri.parse("package:com.alrelor.mp3.surah.yasin.sudais"));
                        // Request code 50 is the value onActivityResult checks to recognize the
                        // return from this screen.
                        startActivityForResult(changeSettingsIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining clears the stash, so onActivityResult has nothing to resume.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /** Hands the new playlist to the audio service, keeping the current track where possible. */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((audioService == null)
                || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.syncState();

            // Index carry-over happens only when the service's list differs from playlist by
            // matches but is the same as newPlaylist by isSameAs; a list of other tracks returns
            // early and is not installed.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // Check if current item is still current.
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Trusts the service list's current index only while the item there is the
                // service's current item; otherwise it searches newPlaylist with indexOf, then by
                // uri.
                if ((currentIndex == -1)
                        || (!AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        // Example: the service is playing an item that sits at index 2 of
                        // newPlaylist; indexOf finds 2 and newPlaylist's current index becomes 2.
                        // With no current item the index stays -1 and isValidIndex leaves
                        // newPlaylist as it is.
                        currentIndex = newPlaylist.indexOf(serviceItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }

            // The player state is copied whenever the service has a list, so rows in the new list
            // show playing or paused correctly.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached whenever both the service and newPlaylist exist and the early return was not
        // taken, including when the service had no list at all.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Empty or null messages show nothing; otherwise the one Toast is created on first use and its
     * text replaced each time.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Colors the playback controls; -1 takes the color from the toolbar theme. */
    private void updateControlColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeId));
                colorNormal = color;
            }
        }
        else
        {
            colorNormal = color;
        }

        // The accent starts equal to the normal color and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        colorAccent = colorNormal;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            colorAccent = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, themeId), colorNormal);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(colorNormal);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(colorNormal);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(colorNormal);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, the device has a phone; the first failing
     * check shows a long toast and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage
                            , getRingtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex)
                : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream
                            , getRingtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without a phone radio; only the ringtone type
        // is refused.
        if ((!hasPhone())
                && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Send the item to the file manager through a service.
        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.AUDIO_ITEM", item);
        startIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(startIntent);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes position current in the local list, then, when the adapter has an item there and the
     * service exists, hands the list to the service and starts playback of that row; without an
     * item or a service only the local index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((((adapter != null) ? adapter.getItem(position) : null) != null)
                && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action comes from the service itself, and TRACK_INDEX tells it which row to
            // start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the next setTrackTitle to look up the title view again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind and the method returns;
            // onServiceConnected then calls updateControls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers here pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * no_track comparisons follow the last title set.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager and saves it;
     * the refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio144748_PlaylistManager.class);

        // The expander carries the storage key, automatic expansion, the stored shuffle and repeat
        // modes and this class's name as id, and is handed over through setCurrentPlaylist before
        // the intent starts the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio144748/playlist_607949_622955_144748";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Instruct expander to get saved or default shuffle and repeat modes.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio144748_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource array ids are passed as ids, not contents, together with the file name
        // and the request to save after expanding.
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio144748_track_files);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio144748_track_titles);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio144748_track_descriptions);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio144748_track_types);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME"
                , "Audio144748_playlist.json");
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, restores
     * the saved scroll row, then starts any playback requested by the launching intent.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The first refresh creates the adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this
                    , this     /* clickListener       */
                    , this     /* contextMenuListener */
                    , playlist
                    , R.layout.audio_list_row_audio144748));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Start playback if the item was activated from a list view.
        if ((playlist != null) && (audioService != null))
        {
            // A requested row is played only while the service is preparing, or is paused on a
            // list other than this one; autoPlayTrack is cleared in either case so the request is
            // used at most once.
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistUpdated
                        = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isPreparing())
                        || ((audioService.isPaused()) && (!servicePlaylistUpdated)))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method returns here, leaving autoPlayPending as it was.
                if (!autoPlayPending)
                    return;
                boolean servicePlaylistUpdated
                        = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isPreparing())
                        || ((audioService.isPaused()) && (!servicePlaylistUpdated)))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by the mode getters and setters; its name holds no part specific to
     * this screen, so the stored modes are not keyed to it.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.alrelor.mp3.surah.yasin.sudais.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored string that names no RepeatMode makes valueOf
     * throw. The playlist, service and OFF fallbacks are reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored string that names no ShuffleMode
     * makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks are reached only when
     * prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /** Saves the first visible row and the playlist position. */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example on a short screen; row 0 is stored
            // instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            // Uses the activity's own preferences, separate from getPrefs, together with the
            // player state name and current index of the playlist.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the local list exist and the service's list isSameAs
     * this one; most play and seek updates are limited to that case.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /** Writing system settings needs a grant on API 23 and higher. */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /** True unless the device reports no phone radio. */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Shows the refresh progress, or remembers to once the menu item exists. */
    private void showRefresh()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        // refreshVisible ends true only when the spinner could not be shown yet, so
        // onCreateOptionsMenu retries it.
        refreshVisible = pending;
    }

    /**
     * Zeroes the progress and shows 0:00, looking up the seek bar first if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if the item exists and clears the pending flag either way, so a later
     * menu creation does not show it again.
     */
    private void hideRefresh()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshVisible = false;
    }

    /**
     * Redraws the whole control bar from the service: enabled seek bar, times, title and play or
     * pause while the service plays this list, otherwise a disabled bar at 0:00 with the no_track
     * title. The seek bar is looked up again on every call.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null)
                    && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Before the service is prepared there is no duration, so the bar stays at 0 and
                // the times are not touched.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Restore title text if the track text appears to be not yet set.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    String positionText;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // Restarts the once-a-second progress ticks while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Changes made by setProgress from the updater or broadcasts arrive with
                        // fromUser false and are ignored, so only drags reach the service.
                        if ((!fromUser) || (audioService == null))
                            return;

                        // Dragging while another list plays moves only the displayed time, not the
                        // playback.
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopSeekBlink();

            // Rows are redrawn so no row still shows a playing or paused icon.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the current playlist to the manager through setCurrentPlaylist and asks it to write
     * the playlist file; a PLAYLIST_SAVED broadcast follows, which the receiver ignores.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.action.SAVE"
                , null, this, Audio144748_PlaylistManager.class);

        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME"
                , "Audio144748_playlist.json");

        // The playlist manager takes the playlist directly.
        Audio144748_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startSeekBlink()
    {
        if (seekBlinker != null)
            seekBlinker.start();
    }

    /** Stops blinking and shows the current time. */
    private void stopSeekBlink()
    {
        // Stopping needs the time view because it also leaves it visible; before the view is
        // looked up the blinker is not stopped.
        if ((seekBlinker != null) && (currentTimeView != null))
        {
            seekBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators read the stored modes, not the playlist's fields.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Menu entries use the group id as the action code and the row position as item id;
        // onContextItemSelected decodes the same numbers, so they must stay in step.
        if ((playlist != null)
                && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // Playback: play (14) or resume (15) unless playing, pause (16) while playing, stop
                // (17) while playing or paused, rewind (18) for a file playing, paused or with a
                // saved position.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                // audioService cannot be null here because current is true only after
                // isPlayingPlaylist checked it.
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // With no cache service CacheItem.empty() stands in, so the progress and state
                // checks below read its values.
                CacheItem cacheItem = (audioCacheService != null)
                        ? audioCacheService.getCacheItem(item.uri)
                        : CacheItem.empty();
                // Example: a track paused in the service gets resume (15), stop (17) and rewind
                // (18); a non-current track with saved progress gets resume and rewind; a fresh
                // track gets play (14) only.
                if (playing)
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                else if (paused || (cacheItem.progress > 0))
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                else
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (playing || paused)
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                // Live streams never get rewind, even while playing.
                if ((playing || paused || (cacheItem.progress > 0)) && !item.type.isLiveStream())
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                // Offline cache, for downloadable files only: cancel (13) while queued or
                // downloading, delete (19) once downloaded, else download and play (11) or
                // download (12).
                if (item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Exactly one cache choice appears: cancel while queued or downloading, delete
                    // once downloaded, otherwise the pair download-and-play and download.
                    if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                            || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (cacheItem.downloaded)
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check setAsRingtone makes.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio144748_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static parentChecker with the "material" key to decide whether up
        // navigation has a reachable parent.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returned from the write settings screen.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both stashed values must be set, so a return with nothing pending does nothing.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Pass the playlist to the audio service before starting it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the list's current row, or row 0 when there is no playlist;
                    // unlike playTrackAt this does not bind a service that is not bound yet.
                    playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }

            case R.id.prev:
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the highlighted row moves and nothing plays.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Not playing this playlist; move the current item manually.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next:
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Not playing this playlist; move the current item manually.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle:
            {
                // Toggles between the two modes using the stored mode, not the playlist's field,
                // and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode; an
                // unlisted mode returns without changes.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(repeatMode, message);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Decodes the track context menu: the group id picks the action and the item id is the row
     * position set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items without an id are not from the track menu and go to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // The item is stored first because onPrepareDialog(3) reads
                    // pendingTrackInfoItem to start the fetch behind the progress dialog.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
            case 2:
            case 3:
            {
                // The group id picks the flag for its sound type, and it is passed on as the
                // permission request code.
                boolean enabled = (groupId == 1) ? ringtoneEnabled
                        : (groupId == 2) ? notificationEnabled
                        : alarmEnabled;
                if (enabled)
                {
                    // Write-settings access comes first; once granted, onActivityResult continues
                    // with the storage permission step.
                    if (canWriteSettings())
                        requestRingtonePermission(groupId, itemId);
                    else
                        requestWriteSettingsPermission(groupId, itemId);
                }
                return true;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = getNowPlayingText(audioItem);
                            // With neither title nor uri the share text falls back to listening_to
                            // with the app name chosen by appNameIndex.
                            String shareText = (text.length() == 0)
                                    ? getString(R.string.listening_to, AppBranding.getName(this, appNameIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }

            // Download and play.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // with flag 0 an existing PendingIntent for an equal intent and code would
                        // be returned with its old extras, so distinct codes keep each download's
                        // track index and title.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144748_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TITLE", title);

                        // The nested load intent lets the play request reload this screen's
                        // playlist file when it runs.
                        Intent loadIntent = Audio144748_PlaylistManager.createLoadIntent(this, "Audio144748_playlist.json");
                        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means playback could not be arranged, so nothing is
                        // queued and the error toast shows.
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service queues the download directly with the play
                        // PendingIntent; otherwise AudioCacheService is started with a DOWNLOAD
                        // intent that carries AUTOPLAY true and the same PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Download.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A bound service downloads directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false starts the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            // Cancel download.
            case 13:
            {
                // Cancelling needs the bound cache service; with none the selection is consumed
                // and nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }

            case 14:
            case 15:
            {
                // Play and resume share playTrackAt.
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause.
            case 16:
            {
                // Pause and stop act only when the row is the current one of the list the service
                // is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Stop.
            case 17:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Start over from the beginning.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the current track playback jumps to 0 and the saved progress is cleared;
                    // for any other track only the saved progress is cleared, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when something was reset, so the resume entry and
                    // progress display update.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Delete download.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // A bound service deletes directly; otherwise a DELETE intent starts the
                        // cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores track info and refresh state, reads the launch
     * intent, then either builds the playlist now or asks the playlist manager for it, and finally
     * loads ads and colors the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio144748_activity_title);

        // The control bar is inflated from its stub; with View.NO_ID the inflated root keeps its
        // own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no name has been chosen yet.
        if (appNameIndex == -1)
            appNameIndex = AppBranding.getDefaultNameIndex(this);

        // gettingTrackInfo tells the load path below that a track info dialog or fetch was active
        // before recreation.
        boolean gettingTrackInfo;

        // Restore track info variables from saved instance state.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog was up, so a fetch counts as in
            // progress.
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view gets the saved title at once instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Check the intent that started the activity.
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack, when present, names the row to play once the service is bound or the
            // list is shown.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made.
        if (!Audio144748_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio144748_track_types
                    , R.array.Audio144748_track_files);

            if (playlistExpandable)
            {
                // Need a refresh action while playlist is expanding.
                needRefreshAction = true;
                // A day is passed normally; 0 is passed when a track info dialog was showing or
                // being fetched.
                loadPlaylist(((!showingTrackInfo) && (!gettingTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A list that does not need expanding is built from the four resource arrays and
                // shown at once, with the stored modes and this class's name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio144748/playlist_607949_622955_144748";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this
                        , R.array.Audio144748_track_files
                        , R.array.Audio144748_track_titles
                        , R.array.Audio144748_track_descriptions
                        , R.array.Audio144748_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Instruct expander to get saved or default shuffle and repeat modes.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The playlist manager is still loading or expanding.
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy both flags are computed from the
                // arrays; after recreation their saved values are kept.
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(this,
                                        R.array.Audio144748_track_types,
                                        R.array.Audio144748_track_files);
            }

            if (Audio144748_PlaylistManager.isExpanding(this))
                showRefresh();
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        updateControlColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
     * dialog shown while track info is fetched; others go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo so a recreation or
                                // later prepare does not fill or reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new fetch; with no loader
                        // set, cancelling does nothing here.
                        if (metadataLoader != null)
                        {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an always-shown action with its icon, or removed entirely.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded; a spinner wanted before
        // the item existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible)
                showRefresh();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's overload taking the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch and drops the service reference so later callbacks find no
        // service.
        if (metadataLoader != null)
        {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Options menu: refresh saves the scroll row then re-expands the list; the repeat items
        // count as handled only when a playlist exists; share builds text from the service or the
        // list; stop asks the service to stop.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first so refreshAdapter can return to it once the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Share text prefers the service's current track, then this playlist's current
                // item, then a generic text built from appNameIndex.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // When the service is not prepared, the list's current item is described with
                    // getNowPlayingText.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the branding name.
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppBranding.getName(this, appNameIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but leave handled false, so the item is also
                // passed to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The first visible row is stored on every pause so refreshAdapter can restore it.
        saveListState();
        resumingFromConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, including re-shows, so dialog 2 is refilled from the trackInfo
        // fields and showing dialog 3 starts a fetch each time.
        prepareTrackInfoDialog(id);
    }

    /** Drops the finished fetch, so a later cancel or save does not act on it. */
    void clearTrackInfo()
    {
        // Also done by showTrackInfo; after it, cancelling the progress dialog finds no loader.
        metadataLoader = null;
        pendingTrackInfoItem = null;
    }

    /** Applies the trackInfo fields to the info dialog's views, hiding empty sections. */
    void updateTrackInfoViews()
    {
        // Reuses the id 2 path, so it does nothing unless showingTrackInfo is set and the view
        // exists.
        prepareTrackInfoDialog(2);
    }

    /** Opens the info dialog's description at its top. */
    void resetTrackInfoState()
    {
        trackInfoScrollY = 0;
    }

    /** Fills the info dialog (2), or starts the fetch behind the progress dialog (3). */
    private void prepareTrackInfoDialog(int id)
    {
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together only when its text
                // is non-empty, otherwise all three are gone; artist, album, year, station status
                // and description follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // For a live stream, station status is fetched unless this URI equals lastBadUrl;
                // in that case the empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    // A live stream's status is fetched unless its uri equals lastBadUrl; in that
                    // case the empty info is shown at once.
                    if (differsFromLastBadUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // The listener receives the result and the activity; metadataLoader holds
                        // the task so cancel and onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio144748_TrackInfoListener(this, item));
                        metadataLoader = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                DetailsCallback listener = new Audio144748_TrackDetailsListener(this, item);

                // Assets need a file descriptor, opened here on the UI thread; any other item goes
                // to UrlDurationTask with its uri.
                if (item.isAsset())
                {
                    AssetDurationTask task = new AssetDurationTask(listener);
                    metadataLoader = task;
                    try
                    {
                        String uri = item.uri;
                        // A progress dialog restored before the playlist has loaded tries the uri
                        // alone.
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataLoader = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null)
                        {
                            // The removal is posted so it happens after showDialog, which is still
                            // running this prepare, has returned.
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                UrlDurationTask task = new UrlDurationTask(listener);
                metadataLoader = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // A progress dialog with no pending item, such as one restored after its fetch ended,
            // is removed instead of spinning.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Defaults to the off item; only ONE_TRACK and ALL_TRACKS choose another.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the menu groups passed by requestRingtonePermission; a grant
        // runs the action for the stashed row, while a denial or empty result, as after a
        // cancelled request, does nothing.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stash is cleared after every result, including those passed to the base class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed on restart: an EXPANDED status expands it again, a
        // SAVED status reloads it with a day's max age, and any other status leaves it.
        if (playlistExpandable)
        {
            AdHelper.reload();
            PlaylistStatus status = Audio144748_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        resumingFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate can count the fetch as in progress after
        // recreation.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every trackInfo field and flag is written under the key onCreate reads, so the two lists
        // of keys must match.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is already done or requested;
        // onServiceConnected then reconciles the playlists.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The offline cache service is bound beside the audio service.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and clears the field, so registrations stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.broadcast.STATE_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.POSITION_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.TRACK_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Draws the controls from whatever state is known before the service connection completes.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is busy saving or expanding,
        // which would write the file itself.
        if (playlistExpandable && !Audio144748_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding marks every bindService call, so the binding is released even before
        // onServiceConnected or after onServiceDisconnected.
        if (serviceBinding)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again; the spinner is
        // collapsed and its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background swatch, which leaves the control bar's background as it is; the
        // text color is always passed on, where -1 again means use the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        updateControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /** Receives intents from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /** Receives intents from PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or its
                // list is the same as the old local one.
                boolean playingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read first and then applied to the incoming list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio144748_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateIndicators();

                    // Save the playlist immediately.
                    savePlaylist();

                    // If the playlist was playing, make sure the list in the
                    // audio service is updated.
                    if (playingPlaylist)
                    {
                        // The service keeps playing through the new list object only if it was on
                        // this screen's list or had none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    // Redraws from the service and, when it is paused on this list, resumes the
                    // blinking time display.
                    if ((audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.State.Paused))
                        startSeekBlink();
                }
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so expand and save a new one.
                expandPlaylist();
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except the list is not saved here; expandPlaylist
                // asked the manager to save after expanding.
                boolean playingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio144748_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateIndicators();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager had no playlist to give.
                hideRefresh();
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144748.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // A status string that names no PlaylistStatus makes valueOf throw; only
                    // ERROR_EXPANDING has a visible effect, hiding the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Receives intents from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, or the cache file was read in: the rows show it.
            if (recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Receives intents from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.STATE");
                intent.getIntExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);

                // A state name that names no AudioService.State makes valueOf throw.
                switch (AudioService.State.valueOf(stateName))
                {
                    case Preparing:
                    {
                        // Preparing shows the new title, the pause button, and a zeroed position
                        // with the blink stopped.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopSeekBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopSeekBlink();
                        // On stop a real title is blanked, while no_track is left as it is.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }

                    case Playing:
                    {
                        // Playing redraws the whole bar, which also starts the progress ticks.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopSeekBlink();
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and blinks the frozen time.
                        updatePlayPauseButtons(false);
                        startSeekBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Update the view so the state icon is set.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A jump reported by the service moves the bar and the time text; a missing
                    // extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.alrelor.mp3.surah.yasin.sudais.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a title that is already a real
                // one is replaced by an empty string.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped))
                {
                    if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track))))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.ERROR".equals(action))
            {
                // The service's error message becomes the title when present.
                String title = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE");
                if (title != null)
                    setTrackTitle(title);
            }
        }
    }

    /** Brings the cache state of each playlist item in line with the cache service. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields
         * directly from its background thread.
         */
        Audio144748 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Local files count only while storage is available; auto-download decides whether
                // queued items start.
                boolean autoCache = CacheSettings.isStorageAvailable();
                boolean queueDownloads = CacheSettings.autoDownloadEnabled();

                // With a bound audio service the first loop also fixes playing states; without one
                // the second loop only corrects downloaded flags.
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list other than the service's, AudioItem.empty() stands in, so
                    // isSameAs finds no current track.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A downloaded flag whose file is missing, or whose storage is
                            // unavailable, is cleared.
                            if (cacheItem.downloaded)
                            {
                                // Downloaded file is gone.
                                if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items are
                            // started.
                            if (queueDownloads && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrentTrack))
                            {
                                // Item is no longer playing or streaming.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Set status of the current item.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // As the last step of the loop body, continue here skips only the
                                // status write and the modified flag.
                                if (!activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, state);
                            modified = true;
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }

            // The boolean is boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
