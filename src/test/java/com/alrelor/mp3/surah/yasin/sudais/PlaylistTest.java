/*
 * Drives the playlist code of the track screens and the playlist manager service under
 * Robolectric. Screens are launched through TestHost and the manager is started with intents built
 * from the ACTION prefix. Every manager broadcast is captured in the broadcasts list by a local
 * receiver that setUp registers. Tests wait with TestHost.await until given broadcast kinds reach
 * a given count, then check the rows a screen lays out, the file in the app's files directory, or
 * the status extras. TestServer serves the m3u that expansion fetches, and the manager's current
 * playlist is cleared after each test.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelor.mp3.surah.yasin.sudais.Playlist.AdvanceMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlists built directly or through the manager, loaded, refreshed and kept with their modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Served in setUp. Its first entry has an EXTINF title and a path from the host root; its
     * second is relative to the m3u's own folder, so the two resolve to different URLs in the
     * expander test.
     */
    private static final String M3U = "/audio/recitations.m3u";
    private static final String FILE = "Audio144751_playlist.json";
    /**
     * Broadcast actions are this prefix plus broadcast.NAME and service actions this prefix plus
     * action.NAME, so count and statuses match on the suffix alone.
     */
    private static final String ACTION = "com.alrelor.mp3.surah.yasin.sudais.Audio144751.PlaylistManager.";
    private static final String EXTRA = "com.alrelor.mp3.surah.yasin.sudais.PlaylistManager.extra.";
    /**
     * Titles expected, in order, after expansion with the m3u served in setUp; a load from the
     * saved file must give the same list.
     */
    private static final List<String> TRACKS = Arrays.asList("Surah Yasin", "Surah Al-Waqiah", "Quran Radio", "Live", "Recitations");
    /**
     * One day in milliseconds. Tests pass it as MAX_AGE_MILLISECS and stamp files a minute beyond
     * it, so a file saved DAY + 60000 ago is stale by a clear margin.
     */
    private static final long DAY = 86400000L;

    private TestServer server;
    /**
     * Never cleared, so counts keep growing over a whole test, restarts included.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Answers the m3u path with the two-entry list that every expansion in this class fetches
        // unless a test replaces it.
        server = new TestServer().put(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n/radio/live\nsurah_an_nas.mp3\n");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "SAVED", "EXPANDED"}) {
            filter.addAction(ACTION + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(ACTION + "broadcast.ERROR");
        // A filter matches only if it lists every category the intent carries, so broadcasts sent
        // with the default category reach the recorder only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(TestHost.app()).unregisterReceiver(recorder);
        TestHost.shutdown();
        server.close();
        // The current playlist is set through a static method and so is not dropped with the
        // screens; it is reset so the next test starts without one.
        Audio144751_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The plain screen goes through no manager step, so its rows are present as soon as the launch
     * returns, with no broadcast to wait for.
     */
    @Test
    public void plainScreenListsItsTracksAtOnce() {
        Activity screen = TestHost.launch(Audio144748.class).get();
        assertEquals(Arrays.asList("Surah Yasin", "Surah Al-Kahf", "Tafsir Radio"), titles(screen));
    }

    /**
     * Four launches. No file gives NOT_FOUND, an expansion and save 1. A restart's stop gives save
     * 2; the relaunch loads without expanding and saves again (3). A stamp a day and a minute back
     * makes the next launch report STALE and expand again. A deleted file gives NOT_FOUND and a
     * third expansion.
     */
    @Test
    public void expandableScreenExpandsAndSavesThenLoadsTheFileUntilStaleOrMissing() throws Exception {
        Activity screen = TestHost.launch(Audio144751.class).get();
        TestHost.await(() -> count("PLAYLIST_SAVED") == 1);
        assertEquals(TRACKS, titles(screen));
        assertTrue(new File(TestHost.app().getFilesDir(), FILE).exists());

        restart();
        screen = TestHost.launch(Audio144751.class).get();
        // Waiting for SAVED to reach 3, not only for LOADED, makes the save that follows the load
        // finish before the rows are read.
        TestHost.await(() -> count("PLAYLIST_LOADED") == 1 && count("PLAYLIST_SAVED") == 3);
        assertEquals(TRACKS, titles(screen));
        assertEquals(1, count("PLAYLIST_EXPANDED"));

        restart();
        stamp(System.currentTimeMillis() - DAY - 60000);
        screen = TestHost.launch(Audio144751.class).get();
        TestHost.await(() -> count("PLAYLIST_EXPANDED") == 2);
        assertEquals(TRACKS, titles(screen));

        restart();
        assertTrue(TestHost.app().deleteFile(FILE));
        // Only the broadcasts matter here, so the screen is not kept.
        TestHost.launch(Audio144751.class);
        TestHost.await(() -> count("PLAYLIST_EXPANDED") == 3);
        assertEquals(Arrays.asList("NOT_FOUND", "STALE", "NOT_FOUND"), statuses("PLAYLIST_NOT_LOADED"));
    }

    /**
     * The refresh item's expanded action view is the spinner: collapsed at rest, expanded from the
     * click until the manager answers with EXPANDED or ERROR.
     */
    @Test
    public void refreshReExpandsWithTheSpinnerUntilExpandedOrFailed() {
        Activity screen = TestHost.launch(Audio144751.class).get();
        TestHost.await(() -> count("PLAYLIST_SAVED") == 1);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        TestHost.await(() -> count("PLAYLIST_EXPANDED") == 2);
        assertFalse(refresh.isActionViewExpanded());

        // With the m3u now answering 404 the re-expansion fails, and the rows from the first
        // expansion stay on screen.
        server.put(M3U, 404, "text/plain", new byte[0]);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        TestHost.await(() -> count("ERROR") == 1);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("ERROR_EXPANDING"), statuses("ERROR"));
        assertEquals(TRACKS, titles(screen));
    }

    /**
     * Modes picked from the menu are written by the save at stop and come back from the loaded
     * file, both in the service's playlist and in the repeat indicator's drawable.
     */
    @Test
    public void shuffleAndRepeatChosenOnTheScreenSurviveAReload() {
        Activity screen = TestHost.launch(Audio144751.class).get();
        TestHost.await(() -> count("PLAYLIST_SAVED") == 1);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        restart();
        screen = TestHost.launch(Audio144751.class).get();
        TestHost.await(() -> count("PLAYLIST_LOADED") == 1 && count("PLAYLIST_SAVED") == 3);
        Playlist played = TestHost.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, played.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, played.repeatMode);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /**
     * Four loads with a one-day limit. No file gives NOT_FOUND; a stamp a day and a minute back
     * gives STALE; a stamp a minute ahead of now is STALE too; a file holding only { gives
     * ERROR_LOADING. The load in between sends createLoadIntent's intent as built, so the 0 passed
     * never reaches it; that load sets the current playlist with id id and leaves the status
     * FRESH.
     */
    @Test
    public void managerLoadsOnlyFreshReadableFilesAndSaysWhyNot() throws Exception {
        load(null, DAY);
        // Saves the three Audio144740 tracks so the later loads have a file to judge.
        new Playlist.PlaylistStore(plain(expander())).save(TestHost.app(), FILE);
        stamp(System.currentTimeMillis() - DAY - 60000);
        load(null, DAY);
        stamp(System.currentTimeMillis() + 60000);
        load(null, DAY);
        load(Audio144751_PlaylistManager.createLoadIntent(TestHost.app(), FILE), 0);
        assertEquals("id", Audio144751_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, Audio144751_PlaylistManager.readStatus(TestHost.app()));
        // An unterminated JSON object, so the file is found but reading it fails.
        Files.write(new File(TestHost.app().getFilesDir(), FILE).toPath(), "{".getBytes(StandardCharsets.UTF_8));
        load(null, DAY);
        assertEquals(Arrays.asList("NOT_FOUND", "STALE", "STALE", "ERROR_LOADING"), statuses("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio144751_PlaylistManager.readStatus(TestHost.app()));
    }

    /**
     * EXPAND without resource ids, SAVE before this test sets any playlist and LOAD with an empty
     * file name each answer with one ERROR of their own kind. Then a CANCEL sent first still
     * cancels the EXPAND and LOAD started after it: they report CANCELLED_EXPANDING and
     * CANCELLED_LOADING, and never EXPANDED or NOT_LOADED.
     */
    @Test
    public void managerReportsErrorsAndCancels() {
        start("EXPAND", new Intent());
        start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("ERROR_EXPANDING", "ERROR_SAVING", "ERROR_LOADING"), statuses("ERROR"));
        // The failed save leaves no file behind.
        assertFalse(new File(TestHost.app().getFilesDir(), FILE).exists());

        TestHost.app().startService(manager("CANCEL"));
        Audio144751_PlaylistManager.setCurrentPlaylist(expander().build());
        TestHost.app().startService(manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio144751_track_files)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio144751_track_types));
        TestHost.app().startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        TestHost.await(() -> statuses("ERROR").contains("CANCELLED_LOADING"));
        assertTrue(statuses("ERROR").contains("CANCELLED_EXPANDING"));
        assertEquals(0, count("PLAYLIST_EXPANDED") + count("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expanderBuildsFromArraysAndM3uAndFailsOrCancels() {
        Playlist.PlaylistExpander expander = expander();
        // storageKey becomes the playlist's folder, and currentIndex 2 survives even though the
        // item count changes from four to five.
        expander.storageKey = "folder";
        expander.currentIndex = 2;
        Playlist playlist = expander.expand(new String[] {"a.wav", "http://h/b.mp3", "http://h/radio", "http://localhost:8080" + M3U},
                new String[] {"A", "B", "C", "List"}, new String[] {"", "", "", ""}, new String[] {"", "", "live_stream", "playlist"}).build();
        assertEquals("folder", playlist.folder);
        assertEquals(2, playlist.getCurrentIndex());
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            kinds.add(item.type + " " + item.title + " " + item.uri);
        }
        assertEquals(Arrays.asList("ASSET A a.wav", "REMOTE B http://h/b.mp3", "LIVE_STREAM C http://h/radio", "LIVE_STREAM Live http://localhost:8080/radio/live",
                "REMOTE List http://localhost:8080/audio/surah_an_nas.mp3"), kinds);

        String[] list = {"http://localhost:8080" + M3U};
        String[] none = {""};
        // A 404 for the m3u makes the whole build return null rather than a playlist without that
        // row.
        server.put(M3U, 404, "text/plain", new byte[0]);
        assertNull(expander().expand(list, none, none, none).build());
        Playlist.PlaylistExpander cancelled = expander();
        // Cancelling before expand still yields a playlist, but an empty one rather than null.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(list, none, none, none).build().size());
        assertTrue(cancelled.isCancelled());
    }

    /**
     * Three tracks, so index 2 is the last. There, AUTOMATIC with OFF fails and stays put.
     * ONE_TRACK repeats on AUTOMATIC, but MANUAL still fails. ALL_TRACKS wraps 2 to 0 forward and
     * 0 to 2 back. OFF at index 0 refuses previous.
     */
    @Test
    public void playlistMovesPerRepeatModeAndKnowsItsItems() {
        Playlist p = plain(expander());
        assertTrue(p.getItem(-1) == null && p.getItem(3) == null && p.getItemUri(3) == null);
        p.setCurrentIndex(2);
        assertTrue(!p.advance(AdvanceMode.AUTOMATIC) && p.getCurrentIndex() == 2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceMode.AUTOMATIC) && p.getCurrentIndex() == 2);
        assertTrue(!p.advance(AdvanceMode.MANUAL) && p.getCurrentIndex() == 2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceMode.MANUAL) && p.getCurrentIndex() == 0);
        assertTrue(p.previous() && p.getCurrentIndex() == 2);
        p.setCurrentIndex(0);
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(!p.previous() && p.getCurrentIndex() == 0);
        Playlist copy = plain(expander());
        // A fresh copy from the same resources is the same playlist in the same order, yet matches
        // holds only for the playlist itself.
        assertTrue(p.isSameAs(copy) && p.hasSameOrder(copy) && !p.matches(copy) && p.matches(p));
        AudioItem current = p.getCurrentItem();
        // Shuffling is retried up to twenty times because one shuffle of three items can leave the
        // order unchanged; afterwards the current item must still be the same object.
        for (int i = 0; i < 20 && p.hasSameOrder(copy); i++) {
            p.shuffle();
        }
        assertFalse(p.hasSameOrder(copy));
        assertTrue(p.getCurrentItem() == current);
    }

    /**
     * Every field set before the save must come back when a fresh store loads the file: modes,
     * index, position, artist, an item's year, and item 2's live-stream type with its raw type
     * string.
     */
    @Test
    public void storeKeepsWhatALoadedPlaylistNeeds() throws Exception {
        Playlist.PlaylistExpander expander = expander();
        expander.storageKey = "folder";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.currentPosition = 1234;
        expander.artist = "artist";
        Playlist p = plain(expander);
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.getItem(1).year = "1990";
        new Playlist.PlaylistStore(p).save(TestHost.app(), FILE);

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(TestHost.app(), FILE);
        Playlist loaded = store.getPlaylist(TestHost.app());
        // savedTimeMillis is read from the file, so it must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - store.savedTimeMillis) < 60000);
        assertTrue(loaded.isSameAs(p) && loaded.hasSameOrder(p));
        assertEquals(Arrays.asList("name", "folder", "ALL_TRACKS", "SHUFFLE", 1, 1234, "artist", "1990", "LIVE_STREAM", "live_stream"),
                Arrays.asList(loaded.name, loaded.folder, loaded.repeatMode.name(), loaded.shuffleMode.name(), loaded.getCurrentIndex(),
                        loaded.currentPosition, loaded.artist, loaded.getItem(1).year, loaded.getItem(2).type.name(), loaded.trackTypes[2]));
    }

    /** Audio144740's shipped tracks: an asset, a remote file and a live stream. */
    private static Playlist plain(Playlist.PlaylistExpander expander) {
        // Builds with the expander's own settings, so fields the caller set on it before this call
        // reach the playlist.
        return expander.withResources(TestHost.app(), R.array.Audio144740_track_files, R.array.Audio144740_track_titles,
                R.array.Audio144740_track_descriptions, R.array.Audio144740_track_types).build();
    }

    /**
     * Every expander here uses the id id and the name name, which the store and manager tests
     * check for.
     */
    private static Playlist.PlaylistExpander expander() {
        return new Playlist.PlaylistExpander("id", "name");
    }

    /** Leaves the screens and services as a user closing the app would, once the stop's save has run. */
    private void restart() {
        // A shutdown's stop saves once more; waiting for that extra SAVED makes the next step,
        // which may stamp, delete or reload the file, act after the write.
        int saves = count("PLAYLIST_SAVED");
        TestHost.shutdown();
        TestHost.await(() -> count("PLAYLIST_SAVED") == saves + 1);
    }

    /** Sets the time the playlist file says it was saved at. */
    private static void stamp(long millis) throws Exception {
        // Only the saved key changes and the rest of the JSON is kept, so the file stays loadable
        // and only its age differs.
        java.nio.file.Path path = new File(TestHost.app().getFilesDir(), FILE).toPath();
        String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Files.write(path, new JSONObject(json).put("saved", millis).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void load(Intent intent, long maxAge) {
        // An intent given by the caller is sent as is and maxAge is ignored; otherwise the file
        // name and the age limit go in as extras.
        start("LOAD", intent != null ? intent : new Intent().putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** Starts the manager with the action and waits for its next broadcast. */
    private void start(String action, Intent extras) {
        // Any broadcast ends the wait, so this returns on the first answer after the call,
        // whichever request sent it.
        int before = broadcasts.size();
        TestHost.app().startService(manager(action).putExtras(extras));
        TestHost.await(() -> broadcasts.size() > before);
    }

    private static Intent manager(String action) {
        return new Intent(ACTION + "action." + action, null, TestHost.app(), Audio144751_PlaylistManager.class);
    }

    /**
     * The dot keeps names apart: broadcast.PLAYLIST_NOT_LOADED does not end with .PLAYLIST_LOADED,
     * so the two are never counted together.
     */
    private int count(String name) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += intent.getAction().endsWith("." + name) ? 1 : 0;
        }
        return n;
    }

    /**
     * Status extras in arrival order, null for a matching broadcast that has none.
     */
    private List<String> statuses(String name) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)) {
                list.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return list;
    }

    /** The titles the rows of the screen's track list show. */
    private static List<String> titles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows appear only after layout, so the list is measured and laid out at 480 by 1600
        // pixels first; a row that does not fit that height is left out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
