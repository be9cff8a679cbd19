/*
 * Runs playback as a Service that is both started and bound. A PLAY for a list the service does
 * not hold sends that list's load PendingIntent, and the static hook onPlaylistLoaded later starts
 * the pending track on the main thread. Every track change goes through play, which releases the
 * old MediaPlayer, picks a data source and prepares asynchronously; onPrepared then seeks and
 * starts. Each state change is mirrored into the playlist's playerState and broadcast as
 * STATE_CHANGED, and downloaded tracks have their position stored in the cache map on pause,
 * release and completion.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the service's playlist with a MediaPlayer: an asset track from the APK's assets under the
 * playlist's folder, a downloaded track from its cached file at its saved position, any other track
 * from its uri. Screens bind to it and drive it with the action intents; it reports back through
 * local broadcasts and shows a foreground notification while playing.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from play until onPrepared; every failure ends in Stopped.
     */
    public enum State
    {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * Action, broadcast and extra names are built from these prefixes, so senders and receivers
     * must use the same full strings.
     */
    private static final String ACTION_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.audio.action.";
    private static final String BROADCAST_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.broadcast.";
    private static final String EXTRA_PREFIX = "com.alrelor.mp3.surah.yasin.sudais.extra.";

    /** The cache file every screen selects in the cache service. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * startForeground with this same id replaces the notification on every start.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, to which the managers' hooks hand their playlists. */
    private static AudioService instance;

    /** Reset to 0 by the screens each time they hand the service a playlist. */
    public int startIndex;
    /** Set while a cold PLAY waits for the playlist with pendingPlaylistId. */
    private boolean autoPlay;
    /**
     * Compared with loaded.id in onPlaylistLoaded; it matters only while autoPlay is true.
     */
    private String pendingPlaylistId;
    /**
     * The track a cold PLAY starts once its playlist arrives. Kept apart from startIndex: a
     * screen's receiver for the same expanded list may hand it over first and reset startIndex.
     */
    private int pendingIndex;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True from onPrepared until release or completion. Player calls that need a prepared player
     * are guarded by it.
     */
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** Where a prepared track starts: the saved position of a downloaded track, else 0. */
    private int startPosition;

    /** Called by a playlist manager, on its own thread, for each playlist it loads. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posting to the main looper moves the handling off the manager's thread, so the fields
        // below are read, and play runs, on the main thread like onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;

                // A list too short to hold the track leaves the play pending.
                if (service != null && service.autoPlay && loaded != null && service.pendingPlaylistId.equals(loaded.id)
                        && loaded.isValidIndex(service.pendingIndex))
                {
                    // autoPlay is cleared before play, so a later load of the same list does not
                    // restart the track.
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** Called by a playlist manager for each playlist it expands. */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        // An expanded list is handled exactly like a loaded one: a matching id and a valid index
        // start the pending play.
        onPlaylistLoaded(expanded);
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isPreparing()
    {
        return state == State.Preparing;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** True while a track is loaded in the player, playing or paused. */
    public boolean isPrepared()
    {
        return prepared;
    }

    /** True when the current track plays from its remote uri rather than from a file. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The list the next actions play; a list it replaces no longer shows a playing track. */
    public void setPlaylist(Playlist playlist)
    {
        // Setting the same list again leaves its playerState as it is.
        if (this.playlist != null && this.playlist != playlist)
        {
            this.playlist.playerState = State.Stopped;
        }

        this.playlist = playlist;
    }

    /** The track in the player, or null before the first one. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getPosition()
    {
        // The prepared flag keeps position queries off a released or unprepared player, where
        // MediaPlayer can throw IllegalStateException.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when no track is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // A seek before preparation is dropped, not deferred.
        if (prepared)
        {
            player.seekTo(position);

            // The broadcast is sent right away, while the asynchronous MediaPlayer seek may still
            // be running.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** The title of the current track, or "" when there is none. */
    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : "";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Keeping the instance lets the static playlist hooks reach this service without binding
        // to it.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Notification channels exist from Android O on, and this channel must exist before start
        // posts the playback notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only keeps the service started.
        String action = intent != null ? intent.getAction() : null;

        // A null intent or action matches none of the branches and only returns START_NOT_STICKY.
        if (getPlayAction().equals(action))
        {
            // A list with no current track (-1) plays from its first.
            int index = Math.max(0, intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0));
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            // A PLAY for a list the service does not hold (the cache service's autoplay) has the
            // list loaded by its manager, whose hook then plays the track.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;

                try
                {
                    // The manager loads the list elsewhere and reports through onPlaylistLoaded. A
                    // cancelled PendingIntent means no list will come, so autoPlay is turned off.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    autoPlay = false;
                }
            }
            else
            {
                // A list already held, or a PLAY without a load intent, plays the index directly;
                // with no playlist, play does nothing.
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            // previous and advance move the playlist's current index; a false result leaves
            // playback as it is.
            if (playlist != null && playlist.previous())
            {
                play(playlist.getCurrentIndex());
            }
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY means the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // releasePlayer saves the position of a prepared downloaded track before the instance is
        // cleared.
        releasePlayer();
        instance = null;

        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;

        // startPosition holds a downloaded track's saved progress; for example, 95000 resumes at
        // 1:35. Streams and assets start at 0.
        if (startPosition > 0)
        {
            mediaPlayer.seekTo(startPosition);
        }

        start();
    }

    /** At the end of a track the playlist's repeat mode (and shuffled order) picks the next. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Progress is reset to 0, so the next play of a finished download starts from the
        // beginning.
        savePosition(0);
        // prepared is cleared before advancing, so play builds a new player even when the next
        // track is the same item, as with repeating one track.
        prepared = false;

        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    /** Plays the track at index of the service's playlist, resuming it if it is the one paused. */
    private void play(int index)
    {
        // When there is no item at the index, play returns with the player, state and playlist
        // index unchanged.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null)
        {
            return;
        }

        // The current index moves before the resume check, so the playlist points at the track
        // even on a plain resume.
        playlist.setCurrentIndex(index);

        // A prepared player on the same track (same uri, title and type) is resumed rather than
        // rebuilt, so it keeps its position.
        if (prepared && AudioItem.isSame(item, currentItem))
        {
            start();
            return;
        }

        // Releasing first saves the old track's position while currentItem still names that track.
        releasePlayer();
        currentItem = item;
        streaming = false;
        startPosition = 0;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setState(State.Preparing);

        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcaster.sendBroadcast(trackChanged);

        Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textChanged);

        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);

            // The file must still exist on disk. If an entry is marked downloaded but its file is
            // gone, play falls back to the asset or uri branch.
            if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists())
            {
                player.setDataSource(cache.getFilePath(item.uri));
                // Only cached files resume from a saved position.
                startPosition = cache.getItem(item.uri).progress;
            }
            else if (item.isAsset())
            {
                String folder = playlist.folder;
                // An asset uri is relative to the playlist's folder: folder yasin with uri 01.mp3
                // opens yasin/01.mp3, while a null or empty folder uses the uri as is.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri
                        : item.uri);
                // The descriptor covers a slice of the APK, so its offset and length are passed.
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
            {
                // Every other track, such as a REMOTE one not yet downloaded or a LIVE_STREAM,
                // plays from its uri.
                streaming = true;
                player.setDataSource(this, Uri.parse(item.uri));
            }

            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // IllegalStateException and IllegalArgumentException thrown by setDataSource or
            // prepareAsync also end up here.
            fail();
        }
    }

    private void start()
    {
        player.start();
        setState(State.Playing);

        // This runs on every start, resumes included, and re-posts the notification with the
        // current title.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    private void pause()
    {
        // Only a playing track pauses; a PAUSE while preparing or stopped is ignored.
        if (state == State.Playing)
        {
            player.pause();
            // The position is saved at each pause, so a later play of the downloaded track resumes
            // there.
            savePosition(player.getCurrentPosition());
            setState(State.Paused);
            // Passing true removes the notification as the service leaves the foreground, but the
            // service keeps running.
            stopForeground(true);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
    }

    /** Drops a track that cannot be played and tells the screens why. */
    private void fail()
    {
        // stop releases the player but keeps currentItem, so the message below still names the
        // failed track.
        stop();

        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText()));
        broadcaster.sendBroadcast(intent);
    }

    /** Releases the player, keeping the position of a prepared downloaded track. */
    private void releasePlayer()
    {
        if (player != null)
        {
            // A player that never reached onPrepared has no position to save.
            if (prepared)
            {
                savePosition(player.getCurrentPosition());
            }

            player.release();
            player = null;
        }

        prepared = false;
    }

    /** Stores the position of the current track if it is a downloaded one; its next play resumes there. */
    private void savePosition(int position)
    {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);

        // Streams and assets are skipped, because only downloaded entries hold a resume point.
        if (cache != null && currentItem != null && cache.isDownloaded(currentItem.uri))
        {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void setState(State state)
    {
        this.state = state;

        if (playlist != null)
        {
            // The playlist carries the state so the list adapter can draw its icon without asking
            // the service.
            playlist.playerState = state;
        }

        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        // The state is sent by enum name, for example Paused.
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcaster.sendBroadcast(intent);
    }
}
