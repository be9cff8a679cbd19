/*
 * Drives the Audio144718 screen under Robolectric against a local TestServer that serves the m3u
 * playlist and, in some tests, a status page. start launches the screen through TestHost and waits
 * until the list holds the expected number of rows. trackInfo taps a row, picks the first menu
 * item and waits for the info dialog, which text and info then read. tearDown shuts TestHost down
 * and closes the server after every test.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** The Audio144718 screen lists its tracks through its manager and shows track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio144718Test {
    /**
     * Two tracks: a 120-second file named relative to the playlist, and a live stream whose
     * duration is -1.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Surah Al-Fatiha\nal_fatiha.mp3\n"
            + "#EXTINF:-1,Recitation Radio\nhttp://localhost:8080/radio/recitation\n";
    /**
     * The name under which the manager saves the expanded playlist in the app's files folder;
     * tests read, rewrite or delete this file.
     */
    private static final String FILE = "Audio144718_playlist.json";

    private final TestServer server;
    private ActivityController<Audio144718> controller;
    private Audio144718 screen;

    public Audio144718Test() throws Exception {
        // JUnit builds a new instance for each test, so each test gets its own server and its own
        // hit counts.
        server = new TestServer().put("/audio/recitations.m3u", "audio/x-mpegurl", M3U);
    }

    @After
    public void tearDown() {
        TestHost.shutdown();
        server.close();
    }

    @Test
    public void listsTracksThroughItsManagerAndLoadsTheSavedFileNextStart() {
        start(5);
        assertEquals("Quran Radio", row(2));
        assertEquals("Recitation Radio", row(4));
        // The first start fetches the m3u exactly once.
        assertEquals(1, server.hits("/audio/recitations.m3u"));
        assertTrue(new File(screen.getFilesDir(), FILE).exists());

        TestHost.shutdown();
        start(5);
        assertEquals("Surah Al-Fatiha", row(3));
        // After the restart the rows come from the saved file, so the m3u hit count stays at one.
        assertEquals(1, server.hits("/audio/recitations.m3u"));
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageStatistics() {
        // A single comma line wrapped in tags, with a comma and &amp; in the title, exercises tag
        // stripping, the seven-field limit and entity decoding.
        server.put("/7.html", "text/html", "<html><body>3,1,10,100,5,128,Surah Yasin, verse 1 &amp; 2</body></html>");
        start(5);
        trackInfo(2);
        assertEquals("Quran Radio\n\nSurah Yasin, verse 1 & 2", text(R.id.title_text));
        // Each number lands in its own label: 3 current, 5 unique, 10 peak, 100 maximum and 128
        // bitrate, while status 1 shows as online.
        assertEquals("Status: online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));
        assertEquals("Live stream", text(R.id.description_text));
    }

    @Test
    public void rotatedDuringASlowFetchOnlyTheNewScreenShowsTheInfoOnce() {
        // 5000 <br> tags pad the page so that, with a 300 ms pause per chunk, the fetch is still
        // running when the screen is recreated.
        server.put("/7.html", "text/html", "3,1,10,100,5,128,Surah Yasin" + String.join("", Collections.nCopies(5000, "<br>")));
        server.chunkPauseMs = 300;
        start(5);
        list().getLayoutManager().findViewByPosition(2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestHost.idle();
        Audio144718 old = screen;
        // recreate destroys the old activity and builds a new one, as a rotation does.
        screen = controller.recreate().get();
        screen.showDialog(3); // Android restores the progress dialog, which starts the new screen's fetch; Robolectric does not
        // The fetches run one after the other, so the old screen's result would come first.
        TestHost.await(() -> screen.showingTrackInfo && info().isShowing());
        assertFalse(old.showingTrackInfo);
        // Only one dialog with a title view was ever shown, so the old screen's result was dropped
        // rather than shown as well.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.title_text) != null).count());
        assertEquals("Quran Radio\n\nSurah Yasin", text(R.id.title_text));
    }

    @Test
    public void rotatedDuringAFileFetchWhileTheListLoadsShowsTheTitleAndDescription() {
        start(5);
        // Holds the tasks' serial executor so the fetch is still pending when the screen turns.
        CountDownLatch busy = TestHost.holdTasks();
        list().getLayoutManager().findViewByPosition(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen = controller.recreate().get();
        // Releasing the executor only after recreate makes the pending fetch finish once the new
        // screen exists.
        busy.countDown();
        screen.showDialog(3); // as Android restores it, before the manager has sent the playlist
        TestHost.await(() -> screen.showingTrackInfo && info().isShowing());
        assertEquals("Surah Yasin", text(R.id.title_text));
        // Row 0 is an asset with no tags, so the dialog shows its title and description.
        assertEquals("On the device", text(R.id.description_text));
    }

    @Test
    public void failingStatusPageShowsTheTitleAloneAndIsNotAskedAgain() {
        start(5);
        trackInfo(2);
        assertEquals("Quran Radio", text(R.id.title_text));
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
        // The failed status page was requested once.
        assertEquals(1, server.hits("/7.html"));

        info().dismiss();
        trackInfo(2);
        // The info dialog is on top: no progress dialog shows over it.
        assertEquals("Quran Radio", text(R.id.title_text));
        // Opening the info a second time reused the failed result, so there is still only one hit.
        assertEquals(1, server.hits("/7.html"));
    }

    @Test
    public void fileInfoShowsItsTagsOrTitleAndDescription() {
        String uri = "http://localhost:8080/audio/surah_ar_rahman.mp3";
        // The shadow retriever returns these tags for this uri; the album is left unset, so its
        // label must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al-Sudais");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        start(5);
        trackInfo(1);
        assertEquals("Surah Ar-Rahman", text(R.id.title_text));
        assertEquals("Al-Sudais", text(R.id.artist_text));
        assertEquals("2001", text(R.id.year_text));
        assertEquals(View.GONE, info().findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());

        info().dismiss();
        trackInfo(0);
        assertEquals("Surah Yasin", text(R.id.title_text));
        assertEquals("On the device", text(R.id.description_text));
        // The asset row shows its description and hides the tag labels.
        assertEquals(View.GONE, info().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void unreadableFileShowsTitleAndDescription() throws Exception {
        saveGoneTrack();
        // The saved one-track file is loaded in place of the m3u, so the list waits for one row.
        start(1);
        trackInfo(0);
        // The asset cannot be read, so the dialog falls back to the title and description.
        assertEquals("Gone", text(R.id.title_text));
        assertEquals("Removed", text(R.id.description_text));
    }

    @Test
    public void savedFileOlderThanADayIsExpandedAnew() throws Exception {
        Path file = saveGoneTrack().toPath();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Setting saved to 1 makes the file look older than a day, so the start expands the m3u
        // again, giving one hit.
        Files.write(file, json.replaceFirst("\"saved\":\\d+", "\"saved\":1").getBytes(StandardCharsets.UTF_8));
        start(5);
        assertEquals(1, server.hits("/audio/recitations.m3u"));
    }

    @Test
    public void missingItemToastsThatTrackInfoIsUnavailable() {
        start(5);
        list().getLayoutManager().findViewByPosition(4).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());

        // The list shrinks while the menu is open: the manager reloads, finds no file and expands a shorter one.
        server.put("/audio/recitations.m3u", "audio/x-mpegurl", "al_fatiha.mp3\n");
        new File(screen.getFilesDir(), FILE).delete();
        screen.startService(Audio144718_PlaylistManager.createLoadIntent(screen, FILE));
        // The new m3u gives four rows, so row 4 no longer exists by the time its menu item is
        // picked.
        TestHost.await(() -> list().getAdapter().getItemCount() == 4);

        // Picking track info for the vanished row gives a toast instead of the dialog.
        menu.clickOnItem(0);
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    /** Saves a playlist file, as the manager does, whose one asset is no longer shipped. */
    private static File saveGoneTrack() throws Exception {
        // Uses the same class name, title and storage key as the screen's own playlist, so the
        // screen loads this file as its own.
        Playlist.PlaylistExpander gone = new Playlist.PlaylistExpander(Audio144718.class.getName(), "Audio144718");
        gone.storageKey = "Audio144718/playlist";
        gone.expand(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"Removed"}, new String[] {"asset"});
        // Saved through PlaylistStore under FILE, as the manager saves.
        new Playlist.PlaylistStore(gone.build()).save(TestHost.app(), FILE);
        return new File(TestHost.app().getFilesDir(), FILE);
    }

    private void start(int tracks) {
        controller = TestHost.launch(Audio144718.class);
        screen = controller.get();
        assertEquals(screen.getString(R.string.Audio144718_activity_title), screen.getTitle().toString());
        // The adapter is set and filled after launch, so the test waits for it instead of checking
        // at once.
        TestHost.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String row(int position) {
        // Idles first so the RecyclerView has laid out the row before findViewByPosition looks for
        // it.
        TestHost.idle();
        return ((TextView) list().getLayoutManager().findViewByPosition(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Taps the row and picks "Track info" in its context menu, then waits for the info dialog. */
    private void trackInfo(int position) {
        list().getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestHost.await(() -> screen.showingTrackInfo && info().isShowing());
    }

    private static Dialog info() {
        // Once trackInfo has waited, the latest dialog is the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(int id) {
        return ((TextView) info().findViewById(id)).getText().toString();
    }
}
