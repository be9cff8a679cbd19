/*
 * Robolectric tests of playback through the screens' track list, controls, menus and AudioService.
 * setUp registers a one-second track with the shadow player for each screen's bundled WAV and for
 * every http entry of its track_files array, so those sources prepare at once. Tests tap rows or
 * controls, then run started services through TestHost so AudioService handles the intents before
 * assertions. Elapsed playback is simulated by advancing the main looper; screens and the service
 * are fetched from TestHost, which tearDown shuts down.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the screens' track list, music controls and menus, and AudioService's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the broadcast actions, and below it of the extra keys, that the tests receive and
     * send.
     */
    private static final String BROADCAST = "com.alrelor.mp3.surah.yasin.sudais.broadcast.";
    private static final String EXTRA = "com.alrelor.mp3.surah.yasin.sudais.extra.";

    @Before
    public void setUp() throws Exception {
        // Every track lasts a second, as the asset WAVs do; an asset is known by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String screen : new String[] {"Audio144740", "Audio144748", "Audio144751"}) {
            // The folder number is the screen name without "Audio", e.g. Audio144740 gives
            // "Audio144740/playlist_607949_622955_144740/surah_yasin.wav".
            String asset = screen + "/playlist_607949_622955_" + screen.substring(5) + "/surah_yasin.wav";
            // The descriptor is only read to build the DataSource and is closed by
            // try-with-resources afterwards.
            try (AssetFileDescriptor fd = TestHost.app().getAssets().openFd(asset)) {
                playable(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
            }
            // Each screen's array is found by name; entries not starting with "http" are skipped
            // here.
            for (String uri : TestHost.app().getResources().getStringArray(
                    TestHost.app().getResources().getIdentifier(screen + "_track_files", "array", TestHost.app().getPackageName()))) {
                if (uri.startsWith("http")) {
                    playable(DataSource.toDataSource(TestHost.app(), Uri.parse(uri)));
                }
            }
        }
    }

    private static void playable(DataSource source) {
        // 1000 ms long with no preparation delay, so every track prepares at once and ends after
        // one second of looper time.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        TestHost.shutdown();
    }

    /** Audio144751's list holds an .m3u, which its manager expands from the server. */
    private static TestServer m3u() throws Exception {
        // put returns the server, so the caller receives it to close.
        return new TestServer().put("/audio/recitations.m3u", "audio/x-mpegurl", "#EXTM3U\nal_fatiha.mp3\n");
    }

    private static AudioService service() {
        return TestHost.service(AudioService.class);
    }

    private static void tapRow(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the service intents the tap started, so AudioService state is current when the test
        // reads it.
        TestHost.runStartedServices();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestHost.runStartedServices();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View rowState(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_state);
    }

    private static void play(int millis) {
        // Advancing the main looper's clock runs the shadow player's scheduled events and the
        // screen's timers for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestHost.runStartedServices();
    }

    @Test
    public void tappingTrackPlaysItAndRowTitleSeekBarAndTimesFollow() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        tapRow(screen, 0);
        assertTrue(service().isPlaying());
        assertEquals("Surah Yasin", text(screen, R.id.track_title));
        // A 1000 ms track shows "0:01" as its total and sets the seek bar's maximum to 1000; only
        // the playing row shows its state view.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, rowState(screen, 0).getVisibility());
        assertEquals(View.GONE, rowState(screen, 1).getVisibility());
    }

    @Test
    public void pauseBlinksTimePlayResumesStopResets() {
        Activity screen = TestHost.launch(Audio144748.class).get();
        tapRow(screen, 0);
        play(400);
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks, so 500 ms later its visibility differs from the
        // one read here.
        int shown = time.getVisibility();
        play(500);
        assertNotEquals(shown, time.getVisibility());
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        // Play resumes from where the pause left it, at least 400 ms in.
        assertTrue(service().getPosition() >= 400);
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestHost.runStartedServices();
        assertTrue(service().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // Stop resets the time, the seek bar and the row's state view.
        assertEquals(View.GONE, rowState(screen, 0).getVisibility());
    }

    @Test
    public void previousNextMoveWithinPlaylistOrOnlyTheCursorWhenAnotherListPlays() throws Exception {
        try (TestServer server = m3u()) {
            previousNextMove(TestHost.launch(Audio144751.class).get());
        }
    }

    private static void previousNextMove(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list reaches four rows only after the server's list entry is expanded.
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        tapRow(screen, 0);
        click(screen, R.id.next);
        assertEquals("Surah Al-Waqiah", service().getNowPlayingText());
        assertTrue(service().isPlaying());
        click(screen, R.id.prev);
        assertEquals("Surah Yasin", service().getNowPlayingText());
        Activity other = TestHost.launch(Audio144740.class).get();
        tapRow(other, 0);
        // Another screen now plays its own list; next on the first screen must leave that list and
        // its index 0 untouched.
        String otherList = service().getPlaylist().id;
        click(screen, R.id.next);
        assertEquals(otherList, service().getPlaylist().id);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        click(screen, R.id.play);
        // Only the first screen's cursor moved, so play there starts Surah Al-Waqiah.
        assertEquals("Surah Al-Waqiah", service().getNowPlayingText());
    }

    @Test
    public void dragOnSeekBarSeeks() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp; the drag runs from a quarter to half the width.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        TestHost.idle();
        // Half the width of a 1000-long bar lands near 500, and the 300 to 700 band allows for the
        // bar's padding.
        assertTrue(bar.getProgress() > 300 && bar.getProgress() < 700);
        assertEquals(bar.getProgress(), service().getPosition());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusAreStoredAndUsed() {
        Activity screen = TestHost.launch(Audio144748.class).get();
        // The modes are stored under REPEAT_MODE and PLAYLIST_MODE in this preferences file.
        SharedPreferences prefs = screen.getSharedPreferences("com.alrelor.mp3.surah.yasin.sudais.AudioActivity", 0);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        tapRow(screen, 0);
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        Playlist list = service().getPlaylist();
        assertEquals("Surah Yasin", list.getCurrentItem().title);
        // Next follows the playlist's own order with wraparound, e.g. with three items and current
        // index 2 it moves to index 0.
        String next = list.getItem((list.getCurrentIndex() + 1) % list.size()).title;
        click(screen, R.id.next);
        assertEquals(next, service().getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void afterShuffleOnEachRowPlaysTheTrackItShows() throws Exception {
        try (TestServer server = m3u()) {
            for (Class<? extends Activity> type : Arrays.asList(Audio144740.class, Audio144748.class, Audio144751.class)) {
                Activity screen = TestHost.launch(type).get();
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                // More than two rows are awaited before shuffle is tried on each screen.
                TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
                // Shuffle is tried first through the indicator button, then through the menu item.
                shuffleOnThenTapEachRow(screen, () -> click(screen, R.id.indicator_shuffle));
                shuffleOnThenTapEachRow(screen, () -> shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on));
                shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            }
        }
    }

    /** Switches shuffle on until the order changes, reads every row, then taps each one. */
    private static void shuffleOnThenTapEachRow(Activity screen, Runnable shuffleOn) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        String before = order(adapter);
        // Shuffle is switched off and on again until the adapter's order differs from the starting
        // one.
        do {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            shuffleOn.run();
        } while (order(adapter).equals(before));
        TestHost.idle();
        // Every row title is read before any tap, then each tap must play the title that row
        // showed.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            shown.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        for (int i = 0; i < shown.size(); i++) {
            tapRow(screen, i);
            assertEquals(shown.get(i), service().getNowPlayingText());
        }
    }

    private static String order(AudioListAdapter adapter) {
        // Titles joined with newlines, so comparing two strings shows whether the order changed.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(adapter.getItem(i).title).append('\n');
        }
        return titles.toString();
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceConnects() throws Exception {
        try (TestServer server = m3u()) {
            // AutoPlayTrack 1 can only play once the server's list has been expanded, so playback
            // is awaited.
            Activity screen = TestHost.launch(Audio144751.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
            TestHost.await(() -> service().isPlaying());
            assertEquals("Surah Al-Waqiah", service().getNowPlayingText());
            assertEquals("Surah Al-Waqiah", text(screen, R.id.track_title));
        }
        // Audio144748 builds its list at once, so the connection itself plays the track.
        Activity built = TestHost.launch(Audio144748.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        TestHost.await(() -> service().isPlaying());
        assertEquals("Tafsir Radio", text(built, R.id.track_title));
    }

    /** A download's play reaches a service without its list before any list file is saved: it waits for the expanded list. */
    @Test
    public void playWaitingForItsListStartsOnceTheManagerExpandsIt() throws Exception {
        // The load intent names the list file, and the PLAY intent carries it as a PendingIntent
        // together with track index 1 and the screen's class name as playlist id.
        Intent load = Audio144751_PlaylistManager.createLoadIntent(TestHost.app(), "Audio144751_playlist.json");
        TestHost.app().startService(new Intent("com.alrelor.mp3.surah.yasin.sudais.audio.action.PLAY", null, TestHost.app(), AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", Audio144751.class.getName())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(TestHost.app(), 0, load, 0)));
        // No server is up yet, so the manager reports NOT_FOUND and the service stays stopped.
        TestHost.await(() -> Audio144751_PlaylistManager.readStatus(TestHost.app()) == PlaylistStatus.NOT_FOUND);
        assertTrue(service().isStopped());
        try (TestServer server = m3u()) {
            TestHost.launch(Audio144751.class);
            // Once the screen launches with the server up, the waiting play starts track 1, Surah
            // Al-Waqiah.
            TestHost.await(() -> service().isPlaying());
            assertEquals("Surah Al-Waqiah", service().getNowPlayingText());
        }
    }

    @Test
    public void shareItemSharesThePlayingTrack() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        tapRow(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Tapping row 1 plays Surah Al-Mulk; the share text is the listening_to string followed by
        // a space and the track's URL.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Surah Al-Mulk") + " http://localhost:8080/audio/surah_al_mulk.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        tapRow(screen, 0);
        // One second ends row 0, so playback moves to row 1.
        play(1000);
        assertEquals("Surah Al-Mulk", service().getNowPlayingText());
        assertEquals(View.VISIBLE, rowState(screen, 1).getVisibility());
        tapRow(screen, 2);
        // The last row ends in a stop under the starting repeat mode, wraps to row 0 under repeat
        // all, and plays row 0 again under repeat single.
        play(1000);
        assertTrue(service().isStopped());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(screen, 2);
        play(1000);
        assertEquals("Surah Yasin", service().getNowPlayingText());
        assertTrue(service().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        play(1000);
        assertEquals("Surah Yasin", service().getNowPlayingText());
        assertTrue(service().isPlaying());
    }

    @Test
    public void unplayableTrackStopsAndBroadcastsError() {
        List<String> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action without its prefix, followed by the error message for ERROR
                // or the state for STATE_CHANGED.
                seen.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(
                        intent.getAction().endsWith("ERROR") ? EXTRA + "ERROR_MESSAGE" : EXTRA + "STATE"));
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(receiver, filter);
        // Preparing the radio URI throws, so the expected order is Preparing, Stopped, then the
        // error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TestHost.app(), Uri.parse("http://localhost:8080/radio/tafsir")), new IOException());
        Activity screen = TestHost.launch(Audio144748.class).get();
        tapRow(screen, 2);
        String message = screen.getString(R.string.unable_to_play_track, "Tafsir Radio");
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Stopped", "ERROR " + message), seen);
        assertEquals(message, text(screen, R.id.track_title));
        // A player error in the middle of a track ends it the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Schedules a player error 500 ms into Surah Al-Kahf, so after 600 ms the track has
        // stopped with its own message shown.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app(), Uri.parse("http://localhost:8080/audio/surah_al_kahf.mp3")), failing);
        tapRow(screen, 1);
        play(600);
        assertTrue(service().isStopped());
        assertEquals(screen.getString(R.string.unable_to_play_track, "Surah Al-Kahf"), text(screen, R.id.track_title));
        LocalBroadcastManager.getInstance(TestHost.app()).unregisterReceiver(receiver);
    }
}
