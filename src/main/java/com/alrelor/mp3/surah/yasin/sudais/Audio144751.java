/*
 * Runs an audio playlist screen: a track list above play, pause, previous, next, shuffle and
 * repeat controls, driven by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio144751_PlaylistManager, whose results arrive as local broadcasts. onStart binds both
 * services and registers four receivers, and onStop releases them, so service and receiver fields
 * are live only between those calls. Context menu items carry the action in the group id and the
 * track position in the item id. Track info is fetched while a managed progress dialog is
 * prepared, then shown in a second dialog.
 */
package com.alrelor.mp3.surah.yasin.sudais;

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

/**
 * The activity is itself the click listener for the control buttons and the row-click and
 * context-menu listener that AudioListAdapter calls back. Taps and long presses therefore arrive
 * in onTrackClicked and onCreateTrackContextMenu with the row position already resolved.
 */
public class Audio144751 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener
{
    @Override
    protected void setContentView()
    {
        // audio_main must hold the music_controls stub and the recycler and contentAdLayout views
        // that onCreate looks up. The recycler in particular is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the url when the item asks for it. Example: title "T", no
     * artist, album "B" and year "2001" give "T (B, 2001)". Without a title only the url is used.
     * The result goes through listening_to; it stays empty when nothing was found, so the caller
     * shares the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty. An empty result is what tells both share paths to fall back to the app
        // name.
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                // Only the parts that are present go inside the parentheses, joined by ", ", so no
                // empty slot or stray comma appears. With none present the title stands alone
                // without parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " " + "(";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;

                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }

                // Remote items also get their uri after a space. Example: title "T" with artist
                // "A" on a remote item at uri U gives "T (A) U" before listening_to wraps it.
                if (item.isRemote())
                {
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
                }
            }
            else
            {
                // No title, so show the URL, if available.
                if (item.uri != null && item.uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Wrapping only a non-empty text keeps the empty result as a signal that the caller can
        // test.
        if (text.length() > 0)
        {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    @Override
    public void onTrackClicked(int position)
    {
        // Negative positions are dropped here, so playTrack never makes one the playlist's current
        // index.
        if (position < 0) return;

        playTrack(position);

        //---------------------------------------------
        // Analytics
        //---------------------------------------------
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // With no playlist or an index outside it, the menu gets no items at all, not even the
        // sound and share items added at the end.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Every item uses the track position as its item id. onContextItemSelected reads it
            // back with getItemId and switches on the group id to pick the action.
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);

            // Pause, resume and stop are for the track the service is on in this playlist; any
            // other track offers play.
            AudioService.State state = (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
                    ? audioService.getState()
                    : AudioService.State.Stopped;

            switch (state)
            {
                case Playing:
                    menu.add(PAUSE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                    menu.add(STOP_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                    break;

                case Paused:
                    menu.add(RESUME_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_resume);
                    menu.add(STOP_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                    break;

                default:
                    menu.add(PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
                    break;
            }

            // Without a bound cache service CacheItem.empty() is used, so the rewind and download
            // checks below read its fields instead of dereferencing null.
            CacheItem cacheItem = (cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty());

            // Rewind applies to a track that is playing, paused or has a saved position.
            if (!item.type.isLiveStream() && (state != AudioService.State.Stopped || cacheItem.progress > 0))
            {
                menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
            }

            // A downloadable track offers download until it is queued or downloaded, cancel while
            // queued or downloading, and delete once downloaded.
            if (item.isDownloadable() && !item.type.isLiveStream())
            {
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(CACHE_CANCEL_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.downloaded)
                {
                    menu.add(CACHE_DELETE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(CACHE_PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CACHE_DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
        else
        {
            // A valid index holding a null item gets only a generic header. The ringtone,
            // notification, alarm and share items are still added below and act on the same
            // position.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone item is offered only on devices that report a phone type. setAsSound checks
        // the same thing again before it starts the service.
        if (ringtoneAllowed && hasCellularPhone())
        {
            menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(ALARM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Runs when the user comes back from the system write-settings screen that
        // startWriteSettingsRequest opened.
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                // If access is still missing, the stored request is dropped. Otherwise the request
                // code and track saved before the screen opened go on to the storage permission
                // step.
                if (!canWriteSettings())
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                else
                {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1)
                    {
                        startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                break;
        }

        // super runs for every request code, so the base class still sees the results of requests
        // it started.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // The play, pause and stop branches build explicit intents from the bound service's action
        // strings and class, so they do nothing while audioService is null.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play first hands the activity's playlist to the service, so the service
                        // plays this list even if it held another one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // The track index is the playlist's current index, or 0 without a
                        // playlist. Play therefore starts from whatever prev, next or a row tap
                        // last selected.
                        playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // The player type extra is 0 on every intent this class sends that carries
                        // it.
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        startService(playIntent);

                        //------------------------------
                        // Analytics
                        //------------------------------
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist, the step goes through the service so
                    // that playback follows it. Otherwise only the playlist's current index moves
                    // and the rows are redrawn; nothing starts playing.
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // The adapter holds this same playlist object, so redrawing every row
                            // is enough to show the moved index.
                            playlist.previous();

                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // advance with MANUAL mode is the forward counterpart of previous()
                            // above and also works without the service.
                            playlist.advance(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button flips the saved mode. SEQUENTIAL turns shuffle on and any
                    // other saved value turns it off, while setShuffleMode stores the new mode and
                    // shows the toast.
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat mode is read from the preferences rather than from the playlist,
                    // so the cycle continues from what was last saved even before a playlist
                    // exists.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
                    switch (repeatMode)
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are the track positions set in onCreateTrackContextMenu. An id of -1 is passed
        // straight to the base class.
        int position = item.getItemId();

        if (position != -1)
        {
            int group = item.getGroupId();

            switch (group)
            {
                case TRACK_INFO_CONTEXT_MENU_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(position);

                        if (audio != null)
                        {
                            audio.type.isLiveStream();

                            // pendingItem must be set before showDialog. onPrepareDialog hands the
                            // progress dialog id to prepareTrackInfoDialog, which reads
                            // pendingItem to start the fetch, and onSaveInstanceState stores it
                            // while the fetch runs.
                            pendingItem = audio;

                            // The progress dialog starts the background task that gets the track info.
                            showDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);
                        }
                    }
                    return true;

                case RINGTONE_CONTEXT_MENU_GROUP:
                    // The three sound actions take the same route. With write-settings access,
                    // which is always the case before Android M, they go on to the storage
                    // permission step. Without it, the request and position are stored and the
                    // user is asked to open the system settings screen.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(RINGTONE_REQUEST, position);
                        }
                        else
                        {
                            startWriteSettingsRequest(RINGTONE_REQUEST, position);
                        }
                    }
                    return true;

                case NOTIFICATION_CONTEXT_MENU_GROUP:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(NOTIFICATION_REQUEST, position);
                        }
                        else
                        {
                            startWriteSettingsRequest(NOTIFICATION_REQUEST, position);
                        }
                    }
                    return true;

                case ALARM_CONTEXT_MENU_GROUP:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(ALARM_REQUEST, position);
                        }
                        else
                        {
                            startWriteSettingsRequest(ALARM_REQUEST, position);
                        }
                    }
                    return true;

                case SHARE_CONTEXT_MENU_GROUP:
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(position);

                            if (audio != null)
                            {
                                String text = buildNowPlayingText(audio);

                                // When the item yields no text, the share says the user is
                                // listening to the app, named through AppBranding with
                                // appNameIndex.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppBranding.getName(this, appNameIndex));
                                }

                                // The share goes straight to startActivity as ACTION_SEND with
                                // plain text, so the system picks the receiving app or asks the
                                // user to.
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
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

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    return true;

                case PLAY_CONTEXT_MENU_GROUP:
                case RESUME_CONTEXT_MENU_GROUP:
                    // Play and resume share one path: playTrack makes the position current and
                    // sends the service a PLAY intent for it.
                    playTrack(position);

                    //-----------------------------------------
                    // Analytics
                    //-----------------------------------------
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case CACHE_DOWNLOAD_CONTEXT_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(position);

                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
                        {
                            // With the cache service bound, download is called directly. Otherwise
                            // an explicit DOWNLOAD intent starts the service with AUTOPLAY false,
                            // so the file is only fetched and not played.
                            if (cacheService != null)
                            {
                                cacheService.download(audio.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                case CACHE_CANCEL_CONTEXT_MENU_GROUP:
                {
                    // Cancelling needs a bound cache service. When the service is unbound the item
                    // is left as it is, and the selection still counts as handled.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audio = playlist.getItem(position);

                        if (audio != null)
                        {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    return true;
                }

                case CACHE_PLAY_CONTEXT_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(position);

                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
                        {
                            // Each PendingIntent below takes its own code from
                            // RequestCodes.next(). Android matches PendingIntents that differ only
                            // in their extras by request code, so an unused code keeps an earlier
                            // intent's track index and playlist extras from being reused.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audio.title;

                            // Explicit intent, so it only goes to our own service.
                            Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            // The PLAY intent carries the track position, the playlist id, the
                            // manager's action prefix and, when present, the title, so the service
                            // can act on it without asking this activity.
                            intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", position);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio144751_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TITLE", title);
                            }

                            // Lets the service reload the playlist.
                            Intent loadIntent = Audio144751_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            // Sent by the cache service once the download has completed.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    intent,
                                    0);

                            // On a null PendingIntent the user is told that the audio service
                            // could not start, and nothing is queued.
                            if (pendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (cacheService != null)
                            {
                                // A bound cache service queues the download directly with the PLAY
                                // PendingIntent. Otherwise the DOWNLOAD intent carries AUTOPLAY
                                // true and the same PendingIntent as AUTOPLAY_INTENT.
                                cacheService.enqueueDownload(audio.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            //-----------------------------------------
                            // Analytics
                            //-----------------------------------------
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                case CACHE_DELETE_CONTEXT_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(position);

                        if (audio != null)
                        {
                            if (cacheService != null)
                            {
                                // Deleting the cached file follows the same split: a direct call
                                // when the service is bound, an explicit DELETE intent to
                                // AudioCacheService when it is not.
                                cacheService.deleteCached(audio.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI", audio.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                case REWIND_CONTEXT_MENU_GROUP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;

                        // For the track the service is on, rewinding seeks the player to 0 and
                        // also clears the saved progress. For any other track only the saved
                        // progress in the cache service is cleared. With no cache service bound,
                        // nothing changes for those other tracks.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }

                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }

                        // Rows are redrawn only when a position or saved progress was actually
                        // reset.
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case PAUSE_CONTEXT_MENU_GROUP:
                    // Pause and stop act only on the track the service is on in this playlist, the
                    // same test onCreateTrackContextMenu used to offer them. A stale menu for
                    // another track does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    return true;

                case STOP_CONTEXT_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                    return true;

                default:
                    // Group ids not listed here fall through to the base class, and so do item ids
                    // of -1.
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which runs after onCreate and registers all four receivers
        // through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio144751_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The controls layout replaces the stub. NO_ID lets the inflated view keep the id its
            // own layout gives it instead of taking a new one. If inflation yields nothing, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later. The other buttons are only wired to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main. It is used here without a check, and its adapter
        // is read throughout the class.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The app name index is looked up once. The share actions use it when no track text is
        // available.
        if (appNameIndex == -1)
        {
            appNameIndex = AppBranding.getDefaultNameIndex(this);
        }

        // True when a track info dialog was showing or being prepared.
        boolean showingTrackInfo = false;

        // After recreation, the track info, status text and refresh flags come back from the
        // bundle. The local showingTrackInfo also turns true when a fetch was pending, while the
        // field keeps only the saved dialog flag.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            // lastBadUrl is restored so that isNewUrl keeps comparing against the same URL after a
            // rotation.
            lastBadUrl = savedInstanceState.getString(STATE_LAST_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // The restored status text goes straight into the title view, so it shows before the
            // service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPAND_AUDIO);
        }

        // Check to see if we want to jump to a specific track when the audio service has
        // loaded its playlist.
        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is -1 when absent. A value of 0 or more is played once both the
            // service and the playlist are in place, in onServiceConnected or in
            // refreshPlaylistAdapter, whichever finds both set.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.resumePending = false;

        // While the manager is already loading or expanding, no second load is started here.
        if (!Audio144751_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio144751_track_types,
                    R.array.Audio144751_track_files);

            // An expandable playlist is loaded by the manager service. The max age is
            // PLAYLIST_CACHE_AGE_MILLIS, one day or 86,400,000 ms, unless track info was showing
            // or being fetched, in which case 0 is passed.
            if (playlistExpandable)
            {
                this.refreshNeeded = true;
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ?
                        PLAYLIST_CACHE_AGE_MILLIS :
                        0L);
            }
            else
            {
                // The playlist can be built directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, using the saved shuffle and repeat modes and the class name as its
                // id. It is then shown at once.
                expander.storageKey = PLAYLIST_STORAGE_KEY;
                expander = expander.withResources(this,
                        R.array.Audio144751_track_files,
                        R.array.Audio144751_track_titles,
                        R.array.Audio144751_track_descriptions,
                        R.array.Audio144751_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                // Show the playlist in the adapter.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out again. After recreation, it and
            // refreshNeeded have already been restored from the bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144751_track_types,
                        R.array.Audio144751_track_files);

                this.refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner now, or marks it to start when
            // the options menu is created.
            if (Audio144751_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }

        // Start with the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_STREAM_METADATA_INFO_ID:
            {
                // The inflated view is kept in trackInfoView so that prepareTrackInfoDialog and
                // onSaveInstanceState can reach its text and scroll views after the dialog exists.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // The dialog goes away by itself, so only mark that it is not displaying.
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
            }

            case DIALOG_STREAM_METADATA_PROGRESS_ID:
            {
                // The progress dialog can be cancelled with back. Cancelling stops the running
                // fetch and forgets its item, so onSaveInstanceState no longer stores it as
                // pending.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // So the dialog does not reappear after a rotation.
                            removeDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                break;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareVisible is set, the share item is shown as an action with its icon. Otherwise
        // the item is removed from the menu.
        if (shareVisible)
        {
            // Show the share overflow item as an action.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist comes through the manager. A spinner
        // requested before the menu existed, recorded in progressActive, starts now that
        // refreshItem is set.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished fetch is cancelled, with its thread interrupted if it is running. The
        // references to the pending item and the audio service are then dropped.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (itemId)
        {
            case R.id.refresh:
                handled = true;
                // Refresh saves the list position first, then asks the manager to expand the
                // playlist again from the resources.
                savePlaybackState();
                startPlaylistExpand();

                //-----------------------------------------
                // Analytics
                //-----------------------------------------
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // goto_current_track always shows the no_current_track message here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle submenu items change the mode without a toast and leave handled false,
            // so the base class is also given the item.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one they are left to the base class
                // and the mode does not change.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // With a prepared service, the share text is the service's now-playing text,
                // skipped when it equals the no_track string, followed by the item's uri when the
                // item is remote. Example: text "T" for a remote item at U gives listening_to("T")
                // + " " + U.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audio = audioService.getCurrentItem();

                    if (audio != null && audio.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audio.uri;
                    }
                }
                else
                {
                    // Without a prepared service, the playlist's current item is described
                    // instead. A current index of -1 means no item is selected, and the app name
                    // is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppBranding.getName(this, appNameIndex));
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");

                share.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(share);

                handled = true;
                break;
            }

            case R.id.stop:
                // Stop from the options menu needs the bound service, but the item is reported as
                // handled either way.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the list position that refreshPlaylistAdapter scrolls back
        // to.
        savePlaybackState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Every managed dialog that is shown passes through here. Only the two track info ids do
        // anything.
        prepareTrackInfoDialog(id);
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields while the dialog is showing.
     */
    void updateTrackInfoViews()
    {
        prepareTrackInfoDialog(DIALOG_STREAM_METADATA_INFO_ID);
    }

    /**
     * For the info dialog, this fills the views from the trackInfo fields. For the progress
     * dialog, it starts the fetch. Because onPrepareDialog runs on each showDialog, showing the
     * progress dialog is what starts a new task.
     */
    private void prepareTrackInfoDialog(int id)
    {
        switch (id)
        {
            case DIALOG_STREAM_METADATA_INFO_ID:
            {
                // Nothing is filled until the dialog has been created and marked as showing.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        String text;

                        // A missing or empty title shows the track_has_no_title text, so the title
                        // row is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            text = trackInfoTitle;
                        }
                        else
                        {
                            text = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(text);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field shows or hides its heading, divider line and text
                    // together, so an empty value leaves no heading without text. The same pattern
                    // repeats for album, year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null)
                            {
                                // The scroll is posted so that it runs after the dialog lays out.
                                // ScrollView clamps scrollTo to its content size, so a scroll made
                                // before the text is measured would end at the top.
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_STREAM_METADATA_PROGRESS_ID:
            {
                final AudioItem audio = pendingItem;

                if (audio != null)
                {
                    // Live streams get server and listener details instead of a duration.
                    if (audio.type.isLiveStream())
                    {
                        // Only ask the server again if the URL changed since last time.
                        if (isNewUrl(audio.uri))
                        {
                            pendingItem = audio;

                            MetadataFetchTask task = new MetadataFetchTask(new Audio144751_TrackInfoListener(this, audio));
                            // pendingTask holds the task, so cancelling the dialog or destroying
                            // the activity can stop it.
                            pendingTask = task;
                            task.execute(new String[]{audio.uri});
                        }
                        else
                        {
                            // A URL equal to lastBadUrl is not fetched again. The info dialog
                            // opens at once with empty info.
                            onTrackInfoLoaded(audio, TrackInfo.empty());
                        }

                        break;
                    }

                    pendingItem = audio;

                    DetailsCallback listener = new Audio144751_TrackDetailsListener(this, audio);

                    // Bundled assets have their duration read through an asset file descriptor.
                    // Any other item is handed to UrlDurationTask with its uri.
                    if (audio.isAsset())
                    {
                        AssetDurationTask task = new AssetDurationTask(listener);
                        pendingTask = task;

                        try
                        {
                            String filename = audio.uri;
                            // A progress dialog restored before the playlist has loaded tries
                            // the url alone.
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder is prefixed when it is set. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException error)
                        {
                            // If the asset cannot be opened, the fetch is forgotten and empty info
                            // is shown instead. The call is posted so the progress dialog finishes
                            // being prepared before onTrackInfoLoaded removes it.
                            error.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        onTrackInfoLoaded(audio, TrackInfo.empty());
                                    }
                                });
                            }
                        }

                        break;
                    }

                    UrlDurationTask task = new UrlDurationTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{audio.uri});
                }
                else
                {
                    // Nothing to get the track info for, so just close the progress dialog.
                    if (mainHandler != null)
                    {
                        // With no pending item, the progress dialog is removed on a later pass of
                        // the main loop, after this prepare call has returned.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);
                            }
                        });
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        // The submenu entry matching the saved mode is ticked each time the menu opens, so it
        // reflects changes made with the control buttons too.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // SEQUENTIAL ticks shuffle_mode_off, and any other mode ticks shuffle_mode_on.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int itemId;

                // ONE_TRACK and ALL_TRACKS have their own entries. OFF and any other value tick
                // repeat_mode_off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST:
                // An empty grantResults array means the request was interrupted, which counts as a
                // refusal. The track comes from pendingTrackIndex, stored before the request was
                // made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared after every result, granted or not, including codes that
        // the base class handles.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When a stopped screen returns, an expandable playlist follows the manager's saved
        // status. EXPANDED starts a new expansion, SAVED reloads with the one-day max age, and any
        // other status changes nothing.
        if (playlistExpandable)
        {
            AdHelper.reload();

            PlaylistStatus status = Audio144751_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(PLAYLIST_CACHE_AGE_MILLIS);
            }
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
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running. onCreate reads it back and treats the
        // track info as showing.
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_HTML, lastBadUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);

        outState.putBoolean(STATE_EXPAND_AUDIO, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound at most once per start, and serviceStarted marks that a bind
        // call is outstanding. bindService does not call onStartCommand, so the START action and
        // extra reach the service only through the intent passed to onBind.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent startIntent = new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; onStop unbinds it.
        if (!cacheBound)
        {
            // bindService returns false when the cache service cannot be bound. cacheBound then
            // stays false, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start and set to null in onStop, so the
        // null checks prevent a second registration. LocalBroadcastManager delivers only
        // broadcasts sent within this process.
        if (audioReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.broadcast.STATE_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.POSITION_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.TRACK_CHANGED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.broadcast.ERROR");
            // A category in a filter does not exclude broadcasts sent with no category, so these
            // receivers still get plain action-only intents.
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are redrawn at once. While audioService is null they show the idle state,
        // and onServiceConnected refreshes them later.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio144751_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache sync task reads activity fields in the background, so it is cancelled before
        // the services it uses are released.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted marks every bindService call, so the binding is released even before
        // onServiceConnected or after onServiceDisconnected. Clearing it lets the next onStart
        // bind again.
        if (serviceStarted)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The dropped views are looked up again by setTrackTitle and refreshPlaybackUi the next
        // time they are needed.
        titleView = null;
        seekBar = null;

        // A spinner that is still running is stopped, and progressActive is cleared.
        collapseRefreshAction();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio144751_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor)
    {
        // A primaryColor of -1 leaves the toolbar color and the controls background unchanged.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // swatchColor is passed on either way. A value of -1 makes applyThemeColors fall back to
        // the toolbar theme's text color.
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event": "Audio" lowercased to "audio", then "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }

    //---------------------------------------
    // Audio and playlist services
    //---------------------------------------

    // Permission request codes.
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * WRITE_SETTINGS_REQUEST is used only with startActivityForResult for the system settings
     * screen. The three codes above are also stored in pendingRequestCode and passed to
     * requestPermissions.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Sound types passed to the SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * These values go into the RINGTONE_TYPE extra for SetRingtoneService. getSoundTypeLabel maps
     * each one to a label and throws for any other value.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Group ids pick the action in onContextItemSelected. Some share numbers with the request
     * codes above, but the two sets are never compared with each other.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int CACHE_PLAY_CONTEXT_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_CONTEXT_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP = 14;
    private static final int RESUME_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int REWIND_CONTEXT_MENU_GROUP = 18;
    private static final int CACHE_DELETE_CONTEXT_MENU_GROUP = 19;

    private boolean canWriteSettings()
    {
        // canWrite defaults to true because settings access needs no runtime grant before Android
        // M.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private SharedPreferences getAppPrefs()
    {
        // The shuffle and repeat modes live in this named preferences file, while the list
        // position and player state go to the activity's own getPreferences file.
        return getSharedPreferences("com.alrelor.mp3.surah.yasin.sudais" + ".AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            // The mode is stored by enum name, with SEQUENTIAL when nothing is stored. valueOf
            // either returns a constant or throws, so the fallbacks below run only when prefs is
            // null.
            String modeName = prefs.getString(PLAYLIST_MODE_PREFS, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            // The repeat mode is stored the same way, with OFF when nothing is stored.
            String modeName = prefs.getString(REPEAT_MODE_PREFS, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private String getSoundTypeLabel(int type)
    {
        int resourceId;

        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                // Any value other than the three sound types throws instead of producing a label.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private boolean hasCellularPhone()
    {
        // Without a TelephonyManager the device is assumed to have a phone. PHONE_TYPE_NONE, as
        // reported by devices without cellular radio, turns the result false.
        boolean hasService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this playlist, whatever its state, including paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set first, so the playlist records the track even when the service is
            // unbound and nothing starts.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so playback needs the adapter that
        // refreshPlaylistAdapter sets.
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audio = (adapter != null)
                ? adapter.getItem(position)
                : null;

        if (audio != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // As at the other hand-offs in this class, startIndex is reset and autoplay cleared
            // before the PLAY intent is sent.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Reset the title so that whatever ends up showing
            // was set by the media player itself.
            this.titleView = null;

            // If the service is not bound yet, the same intent is used to bind it so that
            // audioService becomes available, and onServiceConnected then redraws the controls.
            // When it is already bound, they are redrawn now.
            if (!serviceBound)
            {
                serviceStarted = true;

                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private static boolean flagEnabled = true;
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();

    /**
     * These flags gate both the context menu items and their handling. All of them are true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private Playlist playlist;

    /**
     * The storage key and file name are shared by the direct build in onCreate,
     * startPlaylistExpand and the load and save intents, so all of them refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio144751/playlist_607949_622955_144751";
    private static final String PLAYLIST_FILENAME = "Audio144751_playlist.json";
    /**
     * One day. It is passed as the max age when a load starts from onCreate or onRestart.
     */
    private static final long PLAYLIST_CACHE_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * One toast is reused, so quick toggles replace its text instead of queueing several messages.
     */
    private Toast toast = null;

    private boolean retaining;    // true if retaining non-configuration data
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The Handler is created with the activity on the main thread, so the runnables posted to it
     * run there.
     */
    private final Handler mainHandler = new Handler(); // accessed on the UI thread only
    /**
     * -1 means that no track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 in both fields means no sound request is pending. Every exit from the permission flow
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static final String EXTRA_PLAYER_TYPE = "com.alrelor.mp3.surah.yasin.sudais.extra.PLAYER_TYPE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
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
    private static final String STATE_EXPAND_AUDIO = "PlaylistIsExpandable";

    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * These keys hold enum names in the getAppPrefs file.
     */
    private static final String PLAYLIST_MODE_PREFS = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFS = "REPEAT_MODE";

    /**
     * Managed dialog ids, passed to showDialog and removeDialog and switched on in onCreateDialog
     * and prepareTrackInfoDialog.
     */
    static final int DIALOG_STREAM_METADATA_INFO_ID = 2;
    static final int DIALOG_STREAM_METADATA_PROGRESS_ID = 3;

    /**
     * refreshItem is null when the menu has no refresh item. progressActive records a spinner that
     * was requested before the item existed.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    private boolean progressActive;
    private LocalBroadcastManager localBroadcastManager;

    // Display rotation when the activity was created.
    private int displayRotation = -1;
    private boolean playlistExpandable;

    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancelling. It is saved
     * in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * The playing position is refreshed every 1000 ms, once a second.
     */
    final int POSITION_UPDATE_INTERVAL = 1000;

    private boolean cacheBound;

    /**
     * Stays -1 until onCreate looks up the default name index.
     */
    int appNameIndex = -1;

    private int toolbarColor;

    //----------------------------------------------------
    // Track info and playback position
    //----------------------------------------------------
    private View trackInfoView;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;

    /**
     * An alpha of 0xDF is 223 out of 255, about 87% opaque white. Both states use this value until
     * applyThemeColors sets them.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconActiveColor = 0xDFFFFFFF;

    /**
     * Saved and restored with the bundle and read by prepareTrackInfoDialog. onTrackInfoLoaded
     * rewrites all of them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    //----------------------------------------------------
    // Expanding and saving the playlist
    //----------------------------------------------------
    private void expandRefreshAction()
    {
        // With the item present the spinner starts now. Without it, progressActive makes
        // onCreateOptionsMenu start the spinner later.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            this.progressActive = false;
        }
        else
        {
            // Start the progress once the refresh item exists.
            this.progressActive = true;
        }
    }

    private void collapseRefreshAction()
    {
        // progressActive is cleared even without the item, so a later menu creation does not start
        // a stale spinner.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        this.progressActive = false;
    }

    //------------------------------------------------------------------------------------------------------------
    // These are for the player.
    //------------------------------------------------------------------------------------------------------------

    private boolean serviceBound = false;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected. serviceStarted is
     * true from each bind call until onStop unbinds.
     */
    private boolean serviceStarted = false;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheTask;

    private boolean blinkVisible = false;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the package's ServiceBinder, whose service reference is read once
            // here.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // The controls are redrawn first. A paused track on this playlist then restarts the
            // blinking time.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service already holding this playlist has its list adopted, along with its
                // state. A service with no list or an empty one is given ours. One holding a
                // different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's playlist, it has the current playback state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track takes priority over a pending resume. Both flags are cleared
                // once acted on.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // The mode icons are updated on every connection, whether or not a playlist exists.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // After the cache service is set up, a CacheSyncTask checks every track's cache record
            // against the files on storage. A new task starts on every connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio144751_cache.dat");

            // The task reads the playlist and both services through its activity field, so the
            // field is set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio144751.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playerSession = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the current time between shown and hidden. BlinkRunnable decides
                // how often it runs.
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioCacheApi playerSession;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // A position of -1 shows 0:00. The seek bar clamps -1 to its minimum of 0.
                final int currentPosition = audioService.getPosition();

                // The runnable reposts itself only while the service plays, so it stops on its own
                // after a pause or stop.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Ask again only if it's still playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
                }
            }
        }
    };

    private boolean resumePending;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE uses iconColor, while SEQUENTIAL and any other mode use the shuffle drawable
        // with iconActiveColor.
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage)
    {
        if (playlist != null)
        {
            // Shuffling reorders the local playlist and refreshes the adapter. Switching to
            // SEQUENTIAL only changes the mode field here.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                refreshPlaylistAdapter();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            boolean needsShuffle = false;

            // The service's list always takes the new mode, even when it is a different playlist
            // from the one shown.
            servicePlaylist.shuffleMode = mode;

            // Only shuffle the service's playlist if it is not already in the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        needsShuffle = true;
                    }
                }
                else
                {
                    needsShuffle = true;
                }

                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon, the stored preference and the toast follow, whether or not a playlist or
        // service exists.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE_PREFS, mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                prefsEditor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0)
        {
            showToast(userMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.colorAttr(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
    {
        if (audioService != null)
        {
            // The repeat mode goes to the service, the local playlist, the icon and the
            // preferences, each step skipped only when its target is missing.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_PREFS, mode.name());
                prefsEditor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0)
        {
            showToast(userMessage);
        }
    }

    /**
     * Colors the music controls. -1 takes iconColor from the toolbar theme's text color, kept when
     * there is no toolbar theme. iconActiveColor is the theme's secondary color, or iconColor
     * without one; the shuffle and repeat indicators use it, the other controls iconColor.
     */
    private void applyThemeColors(int color)
    {
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

        // An explicit color wins. A value of -1 takes the theme's text color. With neither,
        // iconColor keeps its previous value, 0xDFFFFFFF at first.
        if (color != -1)
        {
            iconColor = color;
        }
        else if (themeId != 0)
        {
            iconColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeId));
        }

        // The secondary color is read from the same wrapped theme, with iconColor passed as the
        // value to use in its place.
        iconActiveColor = (themeId != 0)
                ? ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, themeId), iconColor)
                : iconColor;

        // The shuffle and repeat indicators get iconActiveColor and the four transport buttons get
        // iconColor. Views that are missing are skipped.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
        {
            ImageView view = (ImageView) findViewById(id);

            if (view != null)
            {
                boolean indicator = (id == R.id.indicator_shuffle || id == R.id.indicator_repeat);
                view.setColorFilter(indicator ? iconActiveColor : iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // The title and both time texts use iconColor, so they match the buttons.
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
        {
            TextView view = (TextView) findViewById(id);

            if (view != null)
            {
                view.setTextColor(iconColor);
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and kept, so calls made before the controls exist do
        // nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is set even when the view is missing, so onSaveInstanceState still stores it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void resetPlaybackPosition()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private boolean isNewUrl(final String url)
    {
        // A null url gives false. While lastBadUrl is null, any non-null url gives true. A url
        // equal to lastBadUrl gives false.
        return (url != null && !url.equals(lastBadUrl));
    }

    private boolean cachedFileExists(String fileName)
    {
        // Needs a bound cache service and a non-empty name. The path comes from
        // cacheService.getFilePath and is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * volatile, so reads in isNewUrl see the latest value.
     */
    volatile String lastBadUrl;
    /**
     * Set while track info is being fetched, and cleared by clearTrackInfo, a cancel or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that it can be cancelled.
     */
    LoadTask pendingTask;

    private void startSaveWithPermission(int requestCode, int trackIndex)
    {
        // Save the values in case the user grants permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // With storage permission missing, a rationale dialog comes first when Android says one
        // should be shown. OK then requests permission using pendingRequestCode as the request
        // code, and any other choice or a cancel clears the stored request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio144751.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Otherwise permission is requested directly. The answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Already have permission, so we can save.
            switch (requestCode)
            {
                case RINGTONE_REQUEST:
                    setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setAsSound(trackIndex, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is cleared as soon as it has been served, so a later permission result
            // cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startWriteSettingsRequest(int requestCode, int trackIndex)
    {
        // The request and position are stored before the dialog, so onActivityResult can resume
        // them after the settings screen closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // OK opens the system screen for this package through
                                // MANAGE_WRITE_SETTINGS. onActivityResult picks up under
                                // WRITE_SETTINGS_REQUEST.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.alrelor.mp3.surah.yasin.sudais"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setAsSound(int trackIndex, int type)
    {
        // The checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and a phone when a ringtone is wanted. Each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Without a cellular phone, a ringtone cannot be set.
                        if (hasCellularPhone() || type != SOUND_TYPE_RINGTONE)
                        {
                            // Only when every check passes does SetRingtoneService start, with the
                            // item, the playlist folder and the sound type.
                            Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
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
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel and tells them apart by the which argument.
        // Dismissing with back goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playbackStarted)
    {
        // Pause shows only when playback has started and the service holds this playlist. In every
        // other case play shows, so when both views exist exactly one of them is visible.
        boolean playerIsPlaying = (playbackStarted && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playerIsPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playerIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stop the blinker and ensure the time is visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar, the time and title views and the play/pause buttons
     * from the state of the audio service.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call, which restores the reference that onStop
        // dropped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                // The controls are live only while the service holds this playlist. Any other case
                // falls to the idle state below.
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is showing:
                    // no view yet, no status text, or the no_track text. A restored or error text
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playbackPosition = audioService.getPosition();
                    String timeText;

                    // A position of -1 shows 0:00 with the bar at 0.
                    if (playbackPosition != -1)
                    {
                        seekBar.setProgress(playbackPosition);
                        timeText = TimeFormat.format(playbackPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // The progress updater is started only while the service is actually playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. Drags seek the service only while it
                // holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow isPlaying, so a paused or preparing service shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The idle state disables the bar, zeroes both times, shows no_track, stops
                // blinking and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = 0;
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0
            // is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index != -1)
            {
                firstVisible = index;
            }

            // listIndex is read back by refreshPlaylistAdapter to scroll the list to the same
            // place.
            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

            if (appPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = appPrefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeInMilliseconds)
    {
        // The manager loads the file named here, applying maxAgeInMilliseconds as the max age.
        Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.action.LOAD",
                null,
                this,
                Audio144751_PlaylistManager.class);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio144751_PlaylistManager.class);
        // The expander carries only the storage key, modes and id, without resource arrays. It is
        // handed to the manager before the service starts, and the resource ids travel as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        Audio144751_PlaylistManager.setCurrentPlaylist(expander.build());

        // Save the playlist after it has expanded.
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144751_track_files);
        // The files, titles, descriptions and types array ids, the file name and
        // SAVE_AFTER_EXPANDING go to the manager together.
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144751_track_titles);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144751_track_descriptions);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144751_track_types);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or is marked to start when the options menu appears.
        expandRefreshAction();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.action.SAVE",
                null,
                this,
                Audio144751_PlaylistManager.class);
        intent.putExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is handed over through the manager's static setter before SAVE starts, so
        // the manager saves whatever this field holds at that moment, null included.
        Audio144751_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Keeps the position of the current track when the service's playlist is
     * replaced with the newly loaded one, then hands that one to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.syncState();

                // If the service's list neither matches the viewer's playlist nor is the same as
                // the loaded one, the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The current track is kept by position when the service's index still points
                    // at the item it plays. Otherwise the loaded list is searched, first by item
                    // and then by uri, and the result is -1 when nothing is found.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // Example: the service is on index 2 but plays an item now at index 5 of the
                    // loaded list, so indexOf gives 5 and the loaded list's current index becomes
                    // 5.
                    if (currentTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentTrack = loadedPlaylist.indexOf(currentItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index outside the loaded list leaves its current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrack))
                    {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The loaded list takes the service's player state, so the rows show the same
                // playing, paused or stopped state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // The hand-off happens even when the service had no list, which gives it the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistAdapter()
    {
        if (trackList == null)
        {
            return;
        }

        // The adapter is created on first use, with this activity as both row listeners. After
        // that the playlist is swapped into the existing adapter.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio144751));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to the
            // top when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Nothing below runs unless both the playlist and the service exist. Each pending
            // request then waits for a later call, such as the one from onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // This reads as isPreparing() || isStopped() || (isPaused() && !sameList), since &&
                // binds tighter. A preparing or stopped service is always redirected to the
                // requested track. A paused one is redirected only when it holds a different list.
                if (audioService.isPreparing() || audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared whether or not it was played, so it is tried at
                // most once here.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending resume there is nothing more to do.
                if (!resumePending)
                {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // This reads as isPreparing() || (isPaused() && !sameList). Unlike the
                // requested-track branch above, a stopped service is not redirected.
                if (audioService.isPreparing() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }

            resumePending = false;
        }
    }

    void onTrackInfoLoaded(final AudioItem item, final TrackInfo info)
    {
        // The pending task and item are cleared at once on the calling thread. The dialog work is
        // posted to the main thread.
        clearTrackInfo();

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_STREAM_METADATA_PROGRESS_ID);

                    String shoutcast;

                    if (info != null && info != TrackInfo.empty())
                    {
                        final String NEWLINE = System.getProperty("line.separator");

                        // A song title from the stream goes under the item's title after a blank
                        // line. Example: item "Radio" and song "X" give "Radio", a blank line,
                        // then "X".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + NEWLINE + NEWLINE + info.getSongTitle()
                                : item.title;

                        // Five lines: online or offline from status, current and unique listeners,
                        // peak listeners, max listeners, then bitrate.
                        shoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + NEWLINE +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so their sections stay hidden. The
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll position is reset and the showing flag set before showDialog, so
                    // prepareTrackInfoDialog fills the views from the top.
                    resetTrackInfoState();
                    showingTrackInfo = true;
                    showDialog(DIALOG_STREAM_METADATA_INFO_ID);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Forgets the finished fetch, so onSaveInstanceState no longer saves its item as pending. */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /** The info dialog opens at the top. */
    void resetTrackInfoState()
    {
        trackInfoScrollY = 0;
    }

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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // All broadcasts are ignored unless the service holds this playlist, so another list's
            // playback does not change these controls.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state arrives as the name of an AudioService.State constant in the STATE
                // extra.
                switch (AudioService.State.valueOf(stateText))
                {
                    // Preparing shows the service's title, switches to the pause button and resets
                    // the time while the track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time and shows play.
                    case Stopped:
                        resetPlaybackPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through refreshPlaybackUi, which also restarts the position
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change, since they depend on the
                // service's state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.alrelor.mp3.surah.yasin.sudais.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String displayText = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped, unless no_track is showing, in line with the Stopped case above.
                if (displayText != null && displayText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        displayText = "";
                    }
                }
                else
                {
                    displayText = Audio144751.this.getString(R.string.no_track);
                }

                setTrackTitle(displayText);
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.broadcast.ERROR".equals(action))
            {
                // Show the error in the status text.
                String error = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the title unchanged.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameAsViewer is worked out before the playlist field is replaced. It is false
                // with no service or when the service holds another list, and true when the
                // service holds no list or this one.
                boolean sameAsViewer = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    sameAsViewer = false;
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio144751_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The saved modes are applied over whatever modes the loaded file carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // The service's current track is kept before the list is shown and the icons
                    // are updated.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

                    // sameAsViewer can only be true with a service present, so audioService is
                    // non-null here.
                    if (sameAsViewer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are redrawn, and a paused track on this playlist blinks again.
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so expand it from the resources.
                startPlaylistExpand();
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as a load, without saving, since the expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean sameAsViewer = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    sameAsViewer = false;
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio144751_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (sameAsViewer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every expansion result, whether or not a playlist
                // arrived.
                collapseRefreshAction();
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error carries a PlaylistStatus name. Only an expansion error changes
                // anything here: it stops the spinner.
                String status = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // Stop the spinning refresh action.
                            collapseRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, or the cache file was read in: the rows show it.
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs off the main thread against the activity's playlist and both services, and its activity
     * field must be set before execute. It reconciles each track's cache record with the files on
     * storage and with what the service is doing, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio144751 activity;

        @Override
        protected Object doInBackground(Object... arguments)
        {
            // Each pass reads the playlist, the cache service and the audio service through the
            // activity fields.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run and used for every track.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.autoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Computed once for the whole playlist.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            // isCurrentItem tells which track the service is on, and it drives
                            // both the stale-playing reset and the state update below.
                            boolean isCurrentItem = item.isSameAs(activeItem);

                            if (activity.cacheService.isDownloaded(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                if (cacheItem.downloaded)
                                {
                                    // A cached item stays marked as downloaded only when storage
                                    // is available and its file exists. Otherwise the mark is
                                    // removed.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item in DOWNLOADED state that is not marked cached is
                                    // marked downloaded if storage is available and the file exists.
                                    // Otherwise it is reset to NONE.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state read here is used for the queued-download and
                                // stale-playing checks that follow.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued, downloadable, non-stream item
                                // is downloaded now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isCurrentItem))
                                {
                                    // Marked as playing, but it is not the current item.
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the track the service is on, the cache state follows the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playlistIsPlaying && isCurrentItem)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Any other service state leaves the current item's cache
                                    // state as it is.
                                    continue;
                                }

                                activity.cacheService.setStatus(itemUrl, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound, only the downloaded flags are reconciled.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUrl = item.uri;

                            if (activity.cacheService.isDownloaded(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                if (cacheItem.downloaded)
                                {
                                    // Files that are still present are left alone.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(itemUrl, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED records are looked at. Every other state is
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only when a flag or state was changed for this track.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return (new Boolean(changed));
        }

        @Override
        protected void onPostExecute(Object argument)
        {
            Boolean changed = (Boolean) argument;

            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
