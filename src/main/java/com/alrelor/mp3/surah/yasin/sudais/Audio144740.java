/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls. Playback runs through AudioService and downloads through AudioCacheService; both are
 * bound in onStart and released in onStop. The playlist is either built in onCreate from the
 * Audio144740 resource arrays or, when those need expanding, loaded from or expanded into a JSON
 * file by Audio144740_PlaylistManager, whose local broadcasts replace the playlist and hand it to
 * the audio service. That playlist field is the state everything shares: the service connection,
 * the receivers, the click and context-menu handlers and the background CacheSyncTask all read or
 * replace it, and isPlayingThisPlaylist gates most UI updates on the service holding the same
 * list. Context-menu actions set sounds after the write-settings and storage permission steps,
 * share, download, rewind, or open a track info dialog whose data a background fetch fills and
 * whose state survives recreation through the saved bundle.
 */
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

public class Audio144740 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener
{
  private static boolean isEnabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached, passing the "material" key.
   */
  private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();
  /**
   * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music controls;
   * it stays 0 until a swatch other than -1 arrives.
   */
  private int swatchColor;
  /**
   * Last text given to setTrackTitle, recorded even when the title view is absent.
   * updatePlaybackUi and the receivers compare it with the no_track string to decide whether to
   * overwrite the title, and it is saved and restored with the instance state.
   */
  private String statusText;
  /**
   * Playback service taken from the binder in onServiceConnected; null before the first connection
   * and after onDestroy, while onStop unbinds without clearing it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Holds the result of bindService from onStart, so it turns true before onServiceConnected runs
   * and stays false when binding fails, letting the next onStart try again; onStop unbinds only
   * while it is true.
   */
  private boolean cacheBound;
  /**
   * Bound cache service, null until connected. Download and delete menu actions fall back to
   * starting the service with an intent while it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Reconciles cache state once per cache connection; onStop cancels it, and its loop checks for
   * cancellation between tracks.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog, inflated when dialog 2 is first created and filled by
   * prepareTrackInfoDialog.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the dialog's description, read from the scroll view when state is
   * saved and reapplied by a posted scrollTo; reset to 0 for each newly fetched track.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog. fillTrackInfo sets the title, stream status and
   * description and blanks artist, album and year; all six survive recreation through the saved
   * state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched, non-null only while the progress dialog's fetch runs.
   * It is saved as a parcelable, so a recreated screen restores the progress dialog and starts the
   * fetch again for it.
   */
  AudioItem trackInfoItem;
  /**
   * Running fetch behind the progress dialog; cancelled when that dialog is cancelled or the
   * activity is destroyed, and cleared when the results are shown.
   */
  LoadTask trackInfoTask;
  /**
   * Stream uri for which no metadata fetch is made: hasNewUrl is false for it, so a live stream
   * with this uri gets an empty TrackInfo at once. Being volatile, a write from any thread is
   * visible to the main thread; it is kept in the saved state.
   */
  volatile String lastBadUrl;
  /**
   * True when Playlist.isExpandable says the track resources need the playlist manager. Then the
   * playlist is loaded or expanded by that service instead of being built in onCreate, saved in
   * onStop and refreshed in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or playlist refresh starts track 0 if the service is
   * free, then clears it; onCreate resets it to false.
   */
  private boolean pendingPlaylistRefresh;
  private boolean retainingInstance;
  /**
   * Track list. Its adapter is created by refreshPlaylistView only once a playlist is shown, which
   * is why adapter lookups elsewhere check for null.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, kept only while needsRefresh is set; null before the menu is built, so
   * spinner requests made earlier are deferred through refreshSpinning.
   */
  private MenuItem refreshItem;
  /**
   * A spinner requested while refreshItem was null; onCreateOptionsMenu shows it once the item
   * exists. Saved in state so a recreation during expansion keeps the spinner.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps the refresh action; set for expandable playlists and saved with
   * the instance state.
   */
  private boolean needsRefresh;
  /**
   * True while the track info dialog is meant to be visible; prepareTrackInfoDialog fills the
   * views only when it is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist. It may be replaced by the service's equal instance on connection, or
   * by the playlist manager's instance when a load or expansion broadcast arrives.
   */
  private Playlist playlist;
  private AudioCacheApi cacheHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Selects the app name AppBranding supplies for share text when no track text is available;
   * chosen once in onCreate while still -1.
   */
  int appNameIndex = -1;
  /**
   * Sound-setting request carried across the permission dialogs and the write-settings screen: the
   * request code (1 ringtone, 2 notification, 3 alarm) and the track index, both -1 when nothing
   * is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrack = -1;
  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
   * of queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Tint colors, normal for the transport controls, title and times and accent for the shuffle and
   * repeat indicators, set by applyTheme; the initial value stays when the toolbar theme cannot be
   * resolved.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  /**
   * True from onServiceConnected until a disconnect or onStop; playTrack binds again while it is
   * false.
   */
  private boolean serviceBound = false;
  /**
   * Set with every bindService call on the audio connection; onStart skips binding while it is
   * set, and onStop unbinds and clears it.
   */
  private boolean bindPending = false;
  /**
   * Switches for the context-menu sound and share entries and for the toolbar share action; each
   * menu entry is both added and handled only while its switch is on.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the paused-time blink; each blink tick shows or hides the current time label by it
   * and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables that fetch callbacks post through
   * it run where views may be touched.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded when the screen is created.
   */
  private int rotation = -1;
  /**
   * Track to start taken from the launching intent's AutoPlayTrack extra, or -1. It plays once
   * both the service and the playlist are present, then goes back to -1.
   */
  private int autoPlayIndex = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // Takes the service instance from the binder, then reconciles playlists: a service playlist
    // that isSameAs this screen's replaces the local one, an empty or absent one is replaced by
    // this screen's playlist, and a different non-empty one is left as it is.
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio144740.this.audioService = (AudioService)((ServiceBinder)paramIBinder).service.get();
      Audio144740.this.serviceBound = true;
      Audio144740.this.updatePlaybackUi();
      // Reconnecting while the service is paused on this playlist restarts the time blink.
      if ((Audio144740.this.audioService != null) && (Audio144740.this.isPlayingThisPlaylist()) && (Audio144740.this.audioService.getState() == AudioService.State.Paused))
        Audio144740.this.startBlinking();
      if ((Audio144740.this.playlist != null) && (Audio144740.this.audioService != null))
      {
        Playlist localPlaylist = Audio144740.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio144740.this.playlist.isSameAs(localPlaylist))
          {
            // Adopting the service's instance means this screen and the service work on one
            // object, and the adapter is pointed at that same object.
            Audio144740.this.playlist = localPlaylist;
            Audio144740.this.audioService.startIndex = 0;
            Audio144740.this.audioService.setAutoPlay(false);
            AudioListAdapter localAudioListAdapter = (AudioListAdapter)Audio144740.this.recyclerView.getAdapter();
            if (localAudioListAdapter != null)
              localAudioListAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio144740.this.audioService.setPlaylist(Audio144740.this.playlist);
          Audio144740.this.audioService.startIndex = 0;
          Audio144740.this.audioService.setAutoPlay(false);
        }
        // A pending auto-play index wins over the start-at-zero request; both are cleared once a
        // track is started.
        if (Audio144740.this.autoPlayIndex >= 0)
        {
          Audio144740.this.playTrack(Audio144740.this.autoPlayIndex);
          Audio144740.this.autoPlayIndex = -1;
          Audio144740.this.pendingPlaylistRefresh = false;
        }
        else if (Audio144740.this.pendingPlaylistRefresh)
        {
          Audio144740.this.playTrack(0);
          Audio144740.this.pendingPlaylistRefresh = false;
        }
      }
      Audio144740.this.updateModeIcons();
    }

    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      // audioService is left set here, and bindPending stays set so onStop still unbinds.
      Audio144740.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // The shared cache file is selected before mergeAndDelete is given this screen's own cache
    // file name, and the sync task starts only after both calls, so it works on the resulting
    // cache state.
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio144740.this.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).service.get();
      Audio144740.this.cacheBound = true;
      Audio144740.this.cacheService.selectFile("audio_cache.dat");
      Audio144740.this.cacheService.mergeAndDelete("Audio144740_cache.dat");
      Audio144740.this.cacheSyncTask = new CacheSyncTask();
      Audio144740.this.cacheSyncTask.owner = Audio144740.this;
      Audio144740.this.cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio144740.this.cacheBound = false;
      // The cache holder is dropped together with the connection.
      Audio144740.this.cacheHolder = null;
    }
  };
  // Toggles the current time label on and off while playback is paused
  private BlinkRunnable blinkHandler = new BlinkRunnable(new Runnable()
  {
    // Runs on each tick while paused: shows the label if blinkVisible was set, hides it otherwise,
    // then flips the flag, so ticks alternate between visible and hidden.
    public void run()
    {
      if (Audio144740.this.currentTimeView != null)
      {
        if (Audio144740.this.blinkVisible)
          Audio144740.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio144740.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio144740.this.blinkVisible = !Audio144740.this.blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    // Reschedules itself every 1000 ms on the seek bar only while the service reports playing, so
    // the loop ends by itself on pause or stop. A position of -1 shows 0:00 as the time.
    public void run()
    {
      if (Audio144740.this.audioService != null)
      {
        if (Audio144740.this.seekBar != null)
        {
          int position = Audio144740.this.audioService.getPosition();
          if (position != -1)
          {
            Audio144740.this.seekBar.setProgress(position);
            Audio144740.this.setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            Audio144740.this.seekBar.setProgress(position);
            Audio144740.this.setCurrentTime("0:00");
          }
          if (Audio144740.this.audioService.isPlaying())
            Audio144740.this.seekBar.postDelayed(Audio144740.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text. For example, title "A" with artist "B", album "C" and year "D" gives "A
   * (B, C, D)", and missing parts are skipped, as in "A (D)". Remote items add a space and the
   * uri. Without a title, only the uri is used. With neither, the text stays empty, so the
   * caller shares the app name.
   */
  private String describeItem(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (paramAudioItem.isRemote())
          text = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        else
          text = title;
      }
      else
      {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          text = paramAudioItem.uri;
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  private void setSoundWithPermission(int requestCode, int track)
  {
    // The request is recorded before any permission check, because the rationale dialog and
    // onRequestPermissionsResult only reach it through these fields.
    this.pendingRequestCode = requestCode;
    this.pendingTrack = track;
    // Writing the sound file needs external storage write access. Without it, either a rationale
    // dialog or a direct system request is shown, and the work resumes in
    // onRequestPermissionsResult under the same request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface paramDialogInterface, int which)
          {
            switch (which)
            {
            // The stored request code is reused, so
            // onRequestPermissionsResult can tell which sound type to set.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio144740.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio144740.this.pendingRequestCode);
              return;
            // Declining drops the pending request.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio144740.this.pendingRequestCode = -1;
              Audio144740.this.pendingTrack = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface paramDialogInterface)
          {
            Audio144740.this.pendingRequestCode = -1;
            Audio144740.this.pendingTrack = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission already held: request codes map to sound types, 1 to 1, 2 to 2 and 3 to 4, and
    // the pending request is cleared because it is done.
    switch (requestCode)
    {
    case 1:
      startSetRingtone(track, 1);
      break;
    case 2:
      startSetRingtone(track, 2);
      break;
    case 3:
      startSetRingtone(track, 4);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrack = -1;
  }

  /**
   * maxAgeMillis is the maximum age of the saved file in milliseconds.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.action.LOAD", null, this, Audio144740_PlaylistManager.class);
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", "Audio144740_playlist.json");
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
    // expands the resources instead.
    startService(localIntent);
  }

  /**
   * Fills the dialog texts from the item and optional stream metadata. With metadata, the title is
   * the item title, a blank line and the song title, so "Radio" and "Song" give Radio, an empty
   * line, then Song; the stream section lists status, current and unique listeners, peak, maximum
   * and bitrate on five lines. Without metadata only the item title and description remain.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackInfo paramTrackInfo)
  {
    String shoutcastText;
    // Comparison is by identity, so a TrackInfo other than the object TrackInfo.empty() returns
    // takes the metadata branch even when it holds no data.
    if ((paramTrackInfo != null) && (paramTrackInfo != TrackInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      if (paramTrackInfo.getSongTitle().length() > 0)
        this.trackInfoTitle = (paramAudioItem.title + lineSeparator + lineSeparator + paramTrackInfo.getSongTitle());
      else
        this.trackInfoTitle = paramAudioItem.title;
      // A nonzero status picks the online text, zero the offline text.
      shoutcastText = getString(paramTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, Integer.valueOf(paramTrackInfo.currentListeners), Integer.valueOf(paramTrackInfo.uniqueListeners)) + lineSeparator
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(paramTrackInfo.peakListeners)) + lineSeparator
          + getString(R.string.metadata_max_listeners, Integer.valueOf(paramTrackInfo.maxListeners)) + lineSeparator
          + getString(R.string.metadata_bitrate, Integer.valueOf(paramTrackInfo.bitrate));
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Takes a fetch result. Task and item are cleared at once, so a later state save no longer
   * restarts the fetch; the dialog swap is posted to the handler so it runs on the main thread,
   * where it removes the progress dialog, fills the texts, resets the scroll and shows the info
   * dialog.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackInfo paramTrackInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        public void run()
        {
          Audio144740.this.removeDialog(3);
          Audio144740.this.fillTrackInfo(paramAudioItem, paramTrackInfo);
          Audio144740.this.trackInfoScrollY = 0;
          Audio144740.this.showingTrackInfo = true;
          Audio144740.this.showDialog(2);
          Audio144740.this.hasNewUrl(paramAudioItem.uri);
        }
      });
  }

  private void updateShuffleIcon(Playlist.ShuffleMode paramMode)
  {
    // Sequential mode shows the shuffle icon in the accent color and shuffle mode in the normal
    // color; nothing happens when the indicator is not in the layout.
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.accentColor;
        break;
      case SHUFFLE:
        color = this.normalColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode paramMode, String paramString)
  {
    // Changes this screen's playlist first, reshuffling it and redrawing the rows on entering
    // shuffle, then mirrors the mode on the service's playlist. The mode name is stored under
    // PLAYLIST_MODE, which getShuffleMode reads back, and the message shows only when non-empty,
    // so menu callers pass null for silence.
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramMode;
      if (paramMode == Playlist.ShuffleMode.SHUFFLE)
      {
        this.playlist.shuffle();
        refreshPlaylistView();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramMode;
      // Avoid shuffling the same list twice
      if ((paramMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true))
        localPlaylist.shuffle();
    }
    updateShuffleIcon(paramMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void updateRepeatIcon(Playlist.RepeatMode paramMode)
  {
    // Off shows the repeat icon in the accent color; one track shows the repeat-one icon and all
    // tracks the repeat icon, both ending in the normal color.
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.accentColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.normalColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.colorAttr(this, R.attr.colorPrimary));
        color = this.normalColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode paramMode, String paramString)
  {
    // The service gets the mode first, then this screen's playlist; the name is stored under
    // REPEAT_MODE, which getRepeatMode and later launches read back.
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramMode;
    updateRepeatIcon(paramMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // One listener handles both buttons, told apart by its which argument; the cancel listener
    // covers back presses and outside touches, so every way out of the dialog can clear pending
    // state.
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    // The pause button shows only when the caller says playing and the service holds this
    // playlist; otherwise the play button shows. Both views are looked up once and kept.
    boolean playing = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isCachedFileAvailable(String paramString)
  {
    // Needs a bound cache service and a non-empty file name; the service turns the name into a
    // path, which is then checked on disk.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }

  /**
   * True for any non-null uri that differs from lastBadUrl. A null uri gives false.
   */
  private boolean hasNewUrl(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadUrl));
  }

  private void requestWriteSettingsPermission(int requestCode, int track)
  {
    // Used while the app cannot yet write system settings. OK opens the system write-settings
    // screen for this package with request code 50, and onActivityResult then resumes through
    // setSoundWithPermission with the stored request; any other button or a cancel drops the
    // request.
    this.pendingRequestCode = requestCode;
    this.pendingTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramDialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.alrelor.mp3.surah.yasin.sudais"));
          Audio144740.this.startActivityForResult(localIntent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio144740.this.pendingRequestCode = -1;
          Audio144740.this.pendingTrack = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface paramDialogInterface)
      {
        Audio144740.this.pendingRequestCode = -1;
        Audio144740.this.pendingTrack = -1;
      }
    });
  }

  /**
   * Hands a newly loaded playlist to the service while keeping the service's current track. If the
   * service's playlist matches this screen's, the index is left alone; if it is not the same list
   * at all, nothing is handed over. Otherwise the current index comes from the service's playlist
   * or is found in the new one by item and then by uri, e.g. a current item moved from index 3 to
   * 5 gives 5.
   */
  private void selectPlaylistInService(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.syncState();
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;
          int index = localPlaylist.getCurrentIndex();
          // Find the service's current track in the new playlist
          if ((index == -1) || (!AudioItem.isSame(localPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            // Reached when the index is -1 or no longer points at the service's current item; no
            // current item leaves -1, which isValidIndex then rejects.
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = paramPlaylist.indexOf(localAudioItem);
              if (index == -1)
                index = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (paramPlaylist.isValidIndex(index))
            paramPlaylist.setCurrentIndex(index);
        }
        // The service's player state is copied so that savePlaybackState records what the service
        // is doing.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private void showToast(String paramString)
  {
    // Null or empty messages show nothing.
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  private void applyTheme(int textColor)
  {
    // -1 asks for the toolbar theme's text color; if the theme attribute does not resolve,
    // normalColor keeps its previous value.
    if (textColor == -1)
    {
      int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeId));
        this.normalColor = textColor;
      }
    }
    else
    {
      this.normalColor = textColor;
    }
    // The accent starts equal to the normal color and becomes the theme's secondary color when the
    // theme resolves. Transport controls, title and times take the normal color, the shuffle and
    // repeat indicators the accent.
    this.accentColor = this.normalColor;
    int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, themeId), this.normalColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(this.normalColor);
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(this.normalColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(this.normalColor);
  }

  /**
   * soundType is a sound type: 1 ringtone, 2 notification, 4 alarm. Any other value makes
   * getSoundTypeName throw when a toast needs the name. The checks run in this order: external
   * storage mounted, playlist present, valid index, not a live stream, and a phone for ringtones.
   * The first failure shows a toast.
   */
  private void startSetRingtone(int track, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(track))
          item = this.playlist.getItem(track);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isPhoneAvailable()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist's folder and the sound type; its
          // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.AUDIO_ITEM", item);
          localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  private void playTrack(int index)
  {
    // The index is set before the playlist is handed to the service, so the handed-over playlist
    // already points at the chosen track.
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    // Nothing happens when the adapter has no row at the index or the service is not connected
    // yet.
    if (((localAudioListAdapter != null ? localAudioListAdapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      // Starting the service, besides binding it, keeps it running after this screen unbinds; the
      // index travels in the TRACK_INDEX extra.
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", index);
      startService(localIntent);
      // Dropping the kept title view makes updatePlaybackUi look it up again and, once the service
      // is prepared, reload the title from the now-playing text.
      this.titleView = null;
      // While unbound, bindPending stops onStart from binding a second time, and updatePlaybackUi
      // runs later from onServiceConnected.
      if (!this.serviceBound)
      {
        this.bindPending = true;
        bindService(localIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types 1, 2 and 4 to the ringtone, notification sound and alarm sound names used in
   * messages.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameId;
    switch (soundType)
    {
    case 1:
      nameId = R.string.ringtone;
      break;
    case 2:
      nameId = R.string.notification_sound;
      break;
    case 4:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  private void setTrackTitle(String paramString)
  {
    // statusText is updated even when the view is absent, so the text is saved and reapplied in
    // onCreate.
    this.statusText = paramString;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(paramString);
  }

  /**
   * Asks the playlist manager to expand the track resources into a playlist. A fresh expander
   * playlist with this screen's storage key, modes and id becomes the manager's current playlist
   * before the service starts; the four resource array ids and the JSON file name ride in the
   * intent, and SAVE_AFTER_EXPANDING asks the manager to save the result. The PLAYLIST_EXPANDED
   * broadcast later hides the spinner shown here.
   */
  private void startPlaylistExpand()
  {
    Intent localIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144740_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.storageKey = "Audio144740/playlist_607949_622955_144740";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.id = getClass().getName();
    Audio144740_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144740_track_files);
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144740_track_titles);
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144740_track_descriptions);
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144740_track_types);
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", "Audio144740_playlist.json");
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshSpinner();
  }

  /**
   * Shows the current playlist and may start playback. The adapter is created on first use and
   * given the new playlist afterwards; the list scrolls to the listIndex saved by
   * savePlaybackState.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio144740));
    }
    else
    {
      AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (localAudioListAdapter != null)
        localAudioListAdapter.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    // Auto-play and the start-at-zero request start a track only when the service is stopped, or
    // paused on a different playlist, so a track playing or paused in this list is not
    // interrupted; e.g. AutoPlayTrack 2 with a stopped service plays track 2. The auto-play index
    // is cleared either way.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayIndex);
        this.autoPlayIndex = -1;
      }
      else
      {
        // Without a start-at-zero request nothing more happens and the flag is left untouched.
        if (!this.pendingPlaylistRefresh)
          return;
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.pendingPlaylistRefresh = false;
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat modes; the list position and player
   * state go to the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.alrelor.mp3.surah.yasin.sudais.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored name with OFF as default. The playlist, service and OFF fallbacks apply only
   * when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (localSharedPreferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      repeatMode = null;
    if (repeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localMode;
    if (localSharedPreferences != null)
      localMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localMode = null;
    if (localMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localMode;
  }

  /**
   * Stores the first fully visible row as listIndex, with -1 (no fully visible row) stored as 0,
   * plus the playlist's player state and current index when a playlist exists. Nothing is written
   * before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist that isSameAs this screen's, whatever its player state;
   * it does not mean audio is playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Writing system settings needs a runtime grant only from API 23 on; earlier versions always
    // allow it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * With no TelephonyManager, the device counts as a phone.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showRefreshSpinner()
  {
    boolean startDeferred;
    if (this.refreshItem != null)
    {
      // The spinner is the refresh item's expanded action view; refreshSpinning ends up false when
      // shown now and true when deferred.
      MenuItemCompat.expandActionView(this.refreshItem);
      startDeferred = false;
    }
    else
    {
      // The menu is not ready yet; start once it is created
      startDeferred = true;
    }
    this.refreshSpinning = startDeferred;
  }

  /**
   * Puts the seek bar and the current time back at zero, looking the seek bar up again if onStop
   * released it.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Clears the deferred request too, so a later onCreateOptionsMenu does not show the spinner
   * again.
   */
  private void hideRefreshSpinner()
  {
    if (this.refreshItem != null)
      MenuItemCompat.collapseActionView(this.refreshItem);
    this.refreshSpinning = false;
  }

  /**
   * Brings the seek bar, times, title and play or pause buttons in line with the service. The seek
   * bar is looked up on every call because onStop releases it. When the service holds this
   * playlist the bar is enabled and, once prepared, sized to the duration with progress and times
   * from the service; otherwise everything resets to zero with the no_track title.
   */
  private void updatePlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when none is shown yet or it reads no_track, so text from a
          // broadcast or from restored state stays.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          // Starts the once-a-second progress loop only while playing.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A user drag seeks the service only while it holds this playlist, though the time label
        // follows the thumb either way; programmatic updates pass fromUser false and are ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio144740.this.audioService != null))
            {
              if (Audio144740.this.isPlayingThisPlaylist())
                Audio144740.this.audioService.seekTo(progress);
              Audio144740.this.setCurrentTime(TimeFormat.format(progress));
            }
          }

          public void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          public void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // Rows are redrawn so they reflect the cleared playback state.
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  private void savePlaylist()
  {
    // The manager's current playlist is set before the service starts, so the service saves this
    // instance to the JSON file; the PLAYLIST_SAVED answer needs no action.
    Intent localIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.action.SAVE", null, this, Audio144740_PlaylistManager.class);
    localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", "Audio144740_playlist.json");
    Audio144740_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.blinkHandler != null)
      this.blinkHandler.start();
  }

  private void stopBlinking()
  {
    // Visibility is restored after stopping so the label is not left hidden mid-blink; nothing
    // happens before the label has been looked up.
    if ((this.blinkHandler != null) && (this.currentTimeView != null))
    {
      this.blinkHandler.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIcons()
  {
    // Reapplies both indicators from the stored modes.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  public final void onTrackClicked(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
      return;
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id carries the action and the item id carries the track index; onContextItemSelected
   * decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
   * ringtone entry appears only with telephony.
   * Groups 14 to 18 play, resume, pause, stop and rewind the track as its player state allows; 11 and 12 download it (with and without playing),
   * 13 cancels its download and 19 deletes it, for downloadable tracks that are not live.
   */
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        // An index that is valid but holds no item gets the generic header, and the info, playback
        // and download entries stay out.
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (isPhoneAvailable()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      if (localAudioItem != null)
      {
        // A track counts as current only when the service holds this playlist, the track is at its
        // current index, and the service is not stopped; this picks pause, resume or play and
        // decides whether stop is added.
        boolean current = (isPlayingThisPlaylist()) && (this.playlist.isCurrentIndex(paramInt)) && (!this.audioService.isStopped());
        if ((current) && (this.audioService.isPlaying()))
          paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
        else if ((current) && (this.audioService.isPaused()))
          paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_resume);
        else
          paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_play);
        if (current)
          paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
        // Without a bound cache service, CacheItem.empty() supplies the progress and download
        // state.
        CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(localAudioItem.uri) : CacheItem.empty();
        // Rewind is offered for the current track or for one with saved progress, never for live
        // streams.
        if (((current) || (cacheItem.progress > 0)) && (!localAudioItem.type.isLiveStream()))
          paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
        if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          if (cacheItem.downloaded)
            paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete_download);
          else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
            paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
          else
          {
            paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
            paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
          }
        }
      }
    }
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio144740_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return sharedState.isParentReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write-settings screen opened by
    // requestWriteSettingsPermission. With the grant now held, the stored request moves on to the
    // storage permission step; without it the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrack != -1))
          setSoundWithPermission(this.pendingRequestCode, this.pendingTrack);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int viewId = paramView.getId();
    if (viewId == R.id.play)
    {
      // Hands this playlist to the service and starts its current track, or track 0 without a
      // playlist, with player type 0.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      // While the service holds this playlist it moves between tracks; otherwise only the
      // playlist's current index moves and the rows redraw, without starting playback.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // Shuffle toggles between sequential and shuffle; repeat cycles off, one track, all tracks
      // and back to off, each change with a toast naming the new mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int itemId = paramMenuItem.getItemId();
    // Items with id -1 are not track entries and go to the base class.
    if (itemId == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    // Track info: the item is remembered and the progress dialog shown; onPrepareDialog then
    // starts the fetch for trackInfoItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          this.trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound entries first need system-settings write access: with it they go to the storage
    // permission step, otherwise to the write-settings request, both carrying the group id as
    // request code.
    case 1:
      if (this.ringtoneMenuEnabled)
      {
        if (canWriteSettings())
          setSoundWithPermission(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);
        return true;
      }
      break;
    case 2:
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings())
          setSoundWithPermission(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);
        return true;
      }
      break;
    case 3:
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings())
          setSoundWithPermission(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);
        return true;
      }
      break;
    case 4:
      if (this.shareMenuEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(itemId);
          if (localAudioItem != null)
          {
            // describeItem's text, or the app name inside listening_to when the item yields no
            // text, goes out in a plain-text SEND intent.
            String description = describeItem(localAudioItem);
            String shareText = description.length() == 0 ? getString(R.string.listening_to, AppBranding.getName(this, this.appNameIndex)) : description;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    case 11:
      // Download the track and start playing it once it is cached
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Builds a PendingIntent that will start AudioService with the track index, playlist id,
          // manager action prefix and title, plus a nested PendingIntent that reloads the playlist
          // JSON, so playback can start after the download without this screen. Each PendingIntent
          // takes its own RequestCodes.next() value, since extras such as the track index do not
          // make PendingIntents differ and an earlier one built the same way would otherwise be
          // matched.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = localAudioItem.title;
          Intent playIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_MANAGER_PREFIX", Audio144740_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TITLE", title);
          Intent loadIntent = Audio144740_PlaylistManager.createLoadIntent(this, "Audio144740_playlist.json");
          playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            // A bound cache service queues the download with the callback directly; otherwise the
            // cache service is started with DOWNLOAD, the uri, AUTOPLAY true and the callback.
            if (this.cacheService != null)
            {
              this.cacheService.enqueueDownload(localAudioItem.uri, false, true, service);
            }
            else
            {
              Intent downloadIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", localAudioItem.uri);
              downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            eventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // A null PendingIntent is reported as the audio service failing to start.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Plain download, through the bound service or a DOWNLOAD intent with AUTOPLAY false.
          if (this.cacheService != null)
          {
            this.cacheService.download(localAudioItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", localAudioItem.uri);
          downloadIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; without it the selection is still reported as
      // handled but nothing happens.
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          this.cacheService.cancelDownload(localAudioItem.uri);
          return true;
        }
      }
      break;
    case 14:
    // Play and resume both go through playTrack, which sends the play action for that index.
    case 15:
      playTrack(itemId);
      eventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only when the chosen row is the current track of the playlist the
      // service holds.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 18:
      // Rewind the track to its beginning
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        // The current track is sought to 0 and its stored progress cleared; another track only has
        // its stored progress cleared, which needs the cache service. Rows then redraw to show the
        // change.
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          // Deleting goes through the bound cache service, or a DELETE intent to it while unbound.
          if (this.cacheService != null)
          {
            this.cacheService.deleteCached(localAudioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", localAudioItem.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    // Known groups whose conditions fail still report the selection as handled; only unlisted
    // groups reach the base class.
    return true;
  }

  /**
   * Sets up the screen in a fixed order: inflates the control stub and wires the buttons, prepares
   * the list, restores saved state, reads the auto-play extra, then obtains the playlist and
   * finally themes the controls.
   */
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio144740_activity_title);
    // The controls come from a stub; if inflation yields nothing, the stub is hidden.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameIndex == -1)
      this.appNameIndex = AppBranding.getDefaultNameIndex(this);
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      // A fetch in progress at save time also counts as restoring track info, which changes the
      // maximum age given to loadPlaylist below.
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      // Restores the uri that the track info fetch skips.
      this.lastBadUrl = paramBundle.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      // Restored title text is shown right away, before the service connects.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      // Spinner, refresh action and expandable flags come back from the bundle so the menu is
      // rebuilt as before.
      this.refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needsRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // -1 when the extra is absent, which means no auto-play.
      this.autoPlayIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.pendingPlaylistRefresh = false;
    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist.
    if (!Audio144740_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144740_track_types, R.array.Audio144740_track_files);
      if (this.playlistExpandable)
      {
        this.needsRefresh = true;
        // A fresh start accepts a cached playlist up to one day old
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Resources that need no expansion become the playlist right here and are shown at once.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.storageKey = "Audio144740/playlist_607949_622955_144740";
        Playlist.PlaylistExpander loadedExpander = localPlaylistExpander.withResources(this, R.array.Audio144740_track_files, R.array.Audio144740_track_titles, R.array.Audio144740_track_descriptions, R.array.Audio144740_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.id = getClass().getName();
        this.playlist = loadedExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start the expandable flag and the refresh action are recomputed, since no saved
      // state supplies them; an expansion under way shows the spinner.
      if (paramBundle == null)
        this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144740_track_types, R.array.Audio144740_track_files);
      if (Audio144740_PlaylistManager.isExpanding(this))
        showRefreshSpinner();
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Rotation is recorded once, at creation.
    if (localDisplay != null)
      this.rotation = localDisplay.getRotation();
    // Theming comes last, with -1 so the toolbar theme decides the text color;
    // onToolbarSwatchReady applies it again with a concrete color.
    applyTheme(-1);
  }

  /**
   * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
   * fetched; both are managed dialogs, so the activity recreates them after a configuration
   * change.
   */
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // Closing by OK or cancel clears showingTrackInfo, so prepareTrackInfoDialog stops
          // refilling the dialog and the saved flag is false.
          Audio144740.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface paramDialogInterface)
        {
          Audio144740.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog cancels the fetch, forgets the item so a state save
          // does not restart it, and removes the managed dialog.
          if (Audio144740.this.trackInfoTask != null)
          {
            Audio144740.this.trackInfoTask.cancel(true);
            Audio144740.this.trackInfoTask = null;
            Audio144740.this.trackInfoItem = null;
            Audio144740.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // The share action always shows on the toolbar with its icon, or is removed when disabled.
    if (this.shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needsRefresh is set; a spinner requested before the menu
    // existed is shown now.
    if (this.needsRefresh)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshSpinning)
        showRefreshSpinner();
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    // No jump to the current track is offered; the entry only shows the no_current_track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The list position and player state are saved before expansion replaces the playlist, so
      // refreshPlaylistView can scroll back.
      savePlaybackState();
      startPlaylistExpand();
      eventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // Share text prefers the service's now-playing text when the service is prepared, appending
      // the uri for remote items; otherwise the playlist's current item goes through describeItem.
      // An empty result falls back to listening_to with the app name. E.g. now-playing "Track" on
      // a remote item gives the listening_to text for Track, a space and its uri.
      String text = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeItem(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppBranding.getName(this, this.appNameIndex)) : text;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      // Stop only sends the service's stop action.
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  protected void onPause()
  {
    super.onPause();
    // Every pause stores the list position and player state.
    savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * Runs every time a managed dialog is shown or restored, so a restored progress dialog starts
   * the fetch again for the saved trackInfoItem.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    prepareTrackInfoDialog(id);
  }

  /**
   * Forgets the finished fetch and its item, so a later state save no longer records a fetch in
   * progress.
   */
  void clearTrackInfo()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }

  /**
   * Applies the trackInfo fields to the info dialog's views, hiding empty sections.
   */
  void updateTrackInfoViews()
  {
    prepareTrackInfoDialog(2);
  }

  /**
   * A freshly fetched track opens the dialog's description at its top.
   */
  void resetTrackInfoState()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * Fills the info dialog (2), or starts the fetch behind the progress dialog (3).
   */
  private void prepareTrackInfoDialog(int dialogId)
  {
    if (dialogId == 2)
    {
      // Filling happens only while the dialog is meant to show and its view exists. The title
      // falls back to track_has_no_title; each other section's heading, divider and text are shown
      // or hidden together, by whether its field holds text.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted so it runs after the new text is laid out; scrolling at once
            // would be limited to the old content height.
            if (localScrollView != null)
              localScrollView.post(new Runnable()
              {
                public void run()
                {
                  localScrollView.scrollTo(0, Audio144740.this.trackInfoScrollY);
                }
              });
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
    else if (dialogId == 3)
    {
      // Starts the fetch behind the progress dialog. A live stream is queried only when its uri
      // differs from lastBadUrl; otherwise an empty TrackInfo is shown at once. Other tracks read
      // their tags from the asset or over HTTP.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          if (hasNewUrl(localAudioItem.uri))
          {
            this.trackInfoItem = localAudioItem;
            // The listener is tied to this screen and the item; the task's result comes back
            // through it.
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(new Audio144740_TrackInfoListener(this, localAudioItem));
            this.trackInfoTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackInfo.empty());
          return;
        }
        this.trackInfoItem = localAudioItem;
        // Non-stream tracks report their details through this listener; assets are opened from the
        // app's assets, other uris are fetched by UrlDurationTask.
        DetailsCallback tagsListener = new Audio144740_TrackDetailsListener(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetDurationTask localAssetDurationTask = new AssetDurationTask(tagsListener);
          this.trackInfoTask = localAssetDurationTask;
          try
          {
            String uri = localAudioItem.uri;
            // A progress dialog restored before the playlist has loaded tries the uri alone.
            String folder = this.playlist != null ? this.playlist.folder : null;
            // E.g. folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
            // leaves the uri alone.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetDurationTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // An asset that cannot be opened still ends the progress: the fetch state is cleared
            // and an empty TrackInfo is shown through the handler.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                public void run()
                {
                  Audio144740.this.showTrackInfo(localAudioItem, TrackInfo.empty());
                }
              });
            return;
          }
        }
        UrlDurationTask localHttpTrackInfoTask = new UrlDurationTask(tagsListener);
        this.trackInfoTask = localHttpTrackInfoTask;
        localHttpTrackInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no remembered item, the progress dialog is removed and an error toast shown.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          public void run()
          {
            Audio144740.this.removeDialog(3);
            Toast.makeText(Audio144740.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
   * is shown.
   */
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null)
          shuffleChoice.setChecked(true);
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
        if (repeatChoice != null)
          repeatChoice.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Result of the storage permission request from setSoundWithPermission. Codes 1, 2 and 3 map to
   * sound types 1, 2 and 4, with the track taken from pendingTrack since the result does not carry
   * it; a denial shows nothing, and the pending request is cleared in every case.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtone(this.pendingTrack, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtone(this.pendingTrack, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtone(this.pendingTrack, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrack = -1;
  }

  protected void onRestart()
  {
    super.onRestart();
    // Expandable playlists are refreshed on return: an EXPANDED status from the manager expands
    // again, a SAVED one reloads the JSON accepting files up to one day old.
    if (this.playlistExpandable)
    {
      AdHelper.reload();
      PlaylistStatus localPlaylistStatus = Audio144740_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  protected void onResume()
  {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears the
    // mark.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The item is saved only while a fetch runs, and the scroll offset only while the info dialog
    // shows, read live from its scroll view; onCreate defaults the offset to 0.
    if (this.trackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    paramBundle.putString("LastBad7Html", this.lastBadUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localScrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localScrollView != null)
      {
        this.trackInfoScrollY = localScrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    paramBundle.putBoolean("NeedRefreshAction", this.needsRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  protected void onStart()
  {
    super.onStart();
    // The player type is read again on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // bindPending prevents a second bind while one is outstanding, such as after playTrack bound.
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
      // everything else happens in onServiceConnected.
      Intent localIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Storing bindService's result lets a failed bind be retried on the next start.
    if (!this.cacheBound)
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    // Receivers register with LocalBroadcastManager, so only broadcasts from this process arrive;
    // each is created at most once per start and dropped in onStop.
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    // Drawn once now from whatever service reference is held; onServiceConnected draws again when
    // the connection arrives.
    updatePlaybackUi();
  }

  protected void onStop()
  {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Audio144740_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    // The sync task is cancelled before the cache service is unbound below.
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // bindPending marks every bindService call, so the binding is released even before
    // onServiceConnected or after onServiceDisconnected. It is reset only together with an unbind.
    if (this.bindPending)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Kept views are dropped so the next start finds them again; hiding the spinner also clears
    // any deferred spinner request.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * -1 means no swatch color. The controls keep their background, but the icons are still tinted
   * again with textColor.
   */
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.swatchColor);
    }
    applyTheme(textColor);
  }

  protected void onUserLeaveHint()
  {
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies the playlist manager's results. Loaded and expanded playlists replace this screen's
   * playlist, keep the stored shuffle and repeat modes rather than the file's, are merged with the
   * service's current track, shown, and handed to the service when it was free.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if ("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service is free to take over the loaded playlist
        boolean updateService = true;
        // Decided before the playlist is replaced: the service is free when it is bound and holds
        // either no playlist or one that isSameAs the current one, so a service busy with a
        // different list keeps it.
        if ((Audio144740.this.audioService == null) || ((Audio144740.this.audioService.getPlaylist() != null) && (!Audio144740.this.audioService.getPlaylist().isSameAs(Audio144740.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio144740.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio144740.this.getShuffleMode();
        Playlist localPlaylist = Audio144740_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio144740.this.playlist = localPlaylist;
          Audio144740.this.playlist.repeatMode = repeatMode;
          Audio144740.this.playlist.shuffleMode = shuffleMode;
          Audio144740.this.selectPlaylistInService(Audio144740.this.playlist);
          Audio144740.this.refreshPlaylistView();
          Audio144740.this.updateModeIcons();
          // A loaded playlist is saved back at once; an expanded one is not, since the expansion
          // request already asked the manager to save it.
          Audio144740.this.savePlaylist();
          if (updateService)
          {
            Audio144740.this.audioService.setPlaylist(Audio144740.this.playlist);
            Audio144740.this.audioService.startIndex = 0;
          }
          Audio144740.this.updatePlaybackUi();
          // Paused playback of this playlist restarts the time blink.
          if ((Audio144740.this.audioService != null) && (Audio144740.this.isPlayingThisPlaylist()) && (Audio144740.this.audioService.getState() == AudioService.State.Paused))
            Audio144740.this.startBlinking();
        }
        return;
      }
      if ("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so the resources are expanded instead.
        Audio144740.this.startPlaylistExpand();
        return;
      }
      if ("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((Audio144740.this.audioService == null) || ((Audio144740.this.audioService.getPlaylist() != null) && (!Audio144740.this.audioService.getPlaylist().isSameAs(Audio144740.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio144740.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio144740.this.getShuffleMode();
        Playlist localPlaylist = Audio144740_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio144740.this.playlist = localPlaylist;
          Audio144740.this.playlist.repeatMode = repeatMode;
          Audio144740.this.playlist.shuffleMode = shuffleMode;
          Audio144740.this.selectPlaylistInService(Audio144740.this.playlist);
          Audio144740.this.refreshPlaylistView();
          Audio144740.this.updateModeIcons();
          if (updateService)
          {
            Audio144740.this.audioService.setPlaylist(Audio144740.this.playlist);
            Audio144740.this.audioService.startIndex = 0;
          }
        }
        Audio144740.this.hideRefreshSpinner();
        return;
      }
      // Only ERROR needs handling: an expansion error stops the spinner, while save and load
      // errors change nothing on screen.
      if ((!"com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.alrelor.mp3.surah.yasin.sudais.Audio144740.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
          switch (localPlaylistStatus)
          {
          case ERROR_EXPANDING:
            Audio144740.this.hideRefreshSpinner();
            break;
          case ERROR_SAVING:
          case ERROR_LOADING:
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the cache's STATUS_CHANGE and LOADED broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // A track's cache state changed, or the cache file was read in: the rows show it.
      if (Audio144740.this.recyclerView.getAdapter() != null)
        Audio144740.this.recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Updates the controls from playback broadcasts, ignoring all of them while the service holds a
   * different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio144740.this.isPlayingThisPlaylist())
        return;
      if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.STATE");
        paramIntent.getIntExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE", 0);
        switch (AudioService.State.valueOf(state))
        {
        // Preparing shows the now-playing text, the pause button and a zeroed position; Stopped
        // resets the bar, shows play and blanks the title unless it reads no_track; Playing
        // redraws everything; Paused shows play and blinks the time.
        case Preparing:
          if (Audio144740.this.audioService != null)
            Audio144740.this.setTrackTitle(Audio144740.this.audioService.getNowPlayingText());
          Audio144740.this.updatePlayPauseButtons(true);
          Audio144740.this.stopBlinking();
          if (Audio144740.this.seekBar != null)
            Audio144740.this.seekBar.setProgress(0);
          Audio144740.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio144740.this.resetSeekBar();
          Audio144740.this.updatePlayPauseButtons(false);
          Audio144740.this.stopBlinking();
          if ((Audio144740.this.statusText != null) && (!Audio144740.this.statusText.equals(Audio144740.this.getString(R.string.no_track))))
            Audio144740.this.setTrackTitle("");
          break;
        case Playing:
          Audio144740.this.updatePlaybackUi();
          Audio144740.this.updatePlayPauseButtons(true);
          Audio144740.this.stopBlinking();
          break;
        case Paused:
          Audio144740.this.updatePlayPauseButtons(false);
          Audio144740.this.startBlinking();
          break;
        default:
          break;
        }
        // Rows redraw after every state change so their per-track state follows the service.
        RecyclerView.Adapter localAdapter = Audio144740.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio144740.this.seekBar != null)
        {
          // The SEEK_POSITION extra, 0 when absent, moves the bar and the time label.
          int position = paramIntent.getIntExtra("com.alrelor.mp3.surah.yasin.sudais.extra.SEEK_POSITION", 0);
          Audio144740.this.seekBar.setProgress(position);
          Audio144740.this.setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped, new text is blanked unless the title reads
        // no_track, matching the Stopped state handling.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio144740.this.audioService != null) && (Audio144740.this.audioService.getState() == AudioService.State.Stopped) && (Audio144740.this.statusText != null) && (!Audio144740.this.statusText.equals(Audio144740.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio144740.this.getString(R.string.no_track);
        }
        Audio144740.this.setTrackTitle(text);
        return;
      }
      if ((!"com.alrelor.mp3.surah.yasin.sudais.broadcast.TRACK_CHANGED".equals(action)) && ("com.alrelor.mp3.surah.yasin.sudais.broadcast.ERROR".equals(action)))
      {
        // Errors replace the title with their message when one is given.
        String errorMessage = paramIntent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio144740.this.setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache state of each track in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; the task reads this screen's fields through it.
     */
    Audio144740 owner;

    /**
     * Runs off the main thread and walks the playlist until done or cancelled. Each track the
     * cache service counts as downloaded has its flag checked against storage and the file on
     * disk; with an audio service, queued tracks are downloaded when automatic downloads are
     * allowed, leftover playing or streaming marks on other tracks become STOPPED, and the current
     * track's state is copied from the service. The result says whether anything changed.
     */
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.owner.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.owner.cacheService != null))
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean canDownload = CacheSettings.autoDownloadEnabled();
        if (this.owner.audioService != null)
        {
          boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          // When the service holds another playlist, isCurrent has no effect below, because each
          // use of it also requires samePlaylist.
          AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.owner.playlist.size();
          changed = false;
          for (int n = 0; (n < count) && (!isCancelled()); n++)
          {
            AudioItem track = this.owner.playlist.getItem(n);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (this.owner.cacheService.isDownloaded(uri))
              {
                CacheItem localCacheItem = this.owner.cacheService.getCacheItem(uri);
                if (localCacheItem.downloaded)
                {
                  // A downloaded flag without available storage or an existing file is cleared,
                  // e.g. after the file was deleted.
                  if (!((storageAvailable) && (this.owner.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    this.owner.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag gets the flag when the file exists, or
                  // falls back to NONE.
                  if ((storageAvailable) && (this.owner.isCachedFileAvailable(localCacheItem.fileName)))
                    this.owner.cacheService.setDownloaded(uri, true);
                  else
                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = localCacheItem.state;
                // Queued tracks start downloading only when automatic downloads are allowed and
                // the track is downloadable and not live.
                if ((canDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream()))
                    this.owner.cacheService.download(track.uri);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A PLAYING or STREAMING mark on a track the service is not playing from this
                  // list becomes STOPPED.
                  this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; any other service state leaves the stored state alone.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!this.owner.audioService.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.owner.cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the storage and file checks run.
          int count = this.owner.playlist.size();
          changed = false;
          for (int n = 0; (n < count) && (!isCancelled()); n++)
          {
            AudioItem track = this.owner.playlist.getItem(n);
            if (track != null)
            {
              String uri = track.uri;
              if (this.owner.cacheService.isDownloaded(uri))
              {
                CacheItem localCacheItem = this.owner.cacheService.getCacheItem(uri);
                if (localCacheItem.downloaded)
                {
                  if ((storageAvailable) && (this.owner.isCachedFileAvailable(localCacheItem.fileName)))
                    continue;
                  this.owner.cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.owner.isCachedFileAvailable(localCacheItem.fileName)))
                    this.owner.cacheService.setDownloaded(uri, true);
                  else
                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService service = this.owner.cacheService;
      }
      return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread; rows redraw only when the task was not cancelled and something
     * changed.
     */
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.owner.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
