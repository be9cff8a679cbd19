/*
 * Drives "Track info" the way a user does: builds a row's context menu, picks the item, sees a
 * progress dialog, then waits for the info dialog that follows it and reads its TextViews. The
 * stream status page is served by TestServer at /7.html, and its hit count shows whether a result,
 * or a failure, is reused or never fetched. Further tests call TrackInfo.parse and
 * MetadataFetchTask directly, checking field order, title unescaping and the failure codes
 * reported.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** "Track info" in a track's context menu, and the status page and tag readers behind it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The status path the fetch requests; hits on it count the status lookups.
     */
    private static final String STATUS = "/7.html";

    @After
    public void tearDown() {
        TestHost.shutdown();
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        // By the order statusPageParsing checks, these fields are current listeners 3, status 1,
        // peak 9, max 50, unique 7, bitrate 128, then the title.
        try (TestServer server = new TestServer().put(STATUS, "text/html",
                "<html><body>3,1,9,50,7,128,Al-Fatiha &amp; more</body></html>")) {
            Dialog info = trackInfo(TestHost.launch(Audio144740.class).get(), 2);
            // The station name and the song title are joined by a blank line, and &amp; is shown
            // as &.
            assertEquals("Recitation Radio\n\nAl-Fatiha & more", text(info, R.id.title_text));
            assertEquals("Status: online\nListeners: 3 (7 unique)\nPeak listeners: 9\nMaximum listeners: 50\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("Live stream", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals(1, server.hits(STATUS));
        }
    }

    @Test
    public void filesShowTheirTagsOrTitleAndDescriptionOnly() {
        String remote = "http://localhost:8080/audio/surah_al_kahf.mp3";
        // Tags are keyed by data source, so only the track played from this URL gets them.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sudais");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        Activity screen = TestHost.launch(Audio144748.class).get();
        Dialog info = trackInfo(screen, 0);
        assertEquals("Surah Yasin", text(info, R.id.title_text));
        assertEquals("On the device", text(info, R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        info.dismiss();
        info = trackInfo(screen, 1);
        assertEquals("Surah Al-Kahf", text(info, R.id.title_text));
        assertEquals("Sudais", text(info, R.id.artist_text));
        assertEquals("2004", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void failingStreamShowsTitleAloneAndIsNotQueriedAgain() throws Exception {
        // The status page is not put, so the request for it gets a 404.
        try (TestServer server = new TestServer().put("/audio/recitations.m3u", "audio/x-mpegurl",
                "#EXTM3U\nhttp://localhost:8080/audio/one.mp3\n")) {
            Activity screen = TestHost.launch(Audio144751.class).get();
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(screen, 2);
                assertEquals("Quran Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                info.dismiss();
            }
            // Two dialogs but one request: the second open does not query the page again.
            assertEquals(1, server.hits(STATUS));
        }
    }

    @Test
    public void cancellingProgressCancelsTheTask() throws Exception {
        try (TestServer server = new TestServer().put(STATUS, "text/html", "1,1,1,1,1,64,x")) {
            Audio144748 screen = TestHost.launch(Audio144748.class).get();
            // Holds the tasks' serial executor so the fetch is still queued when the user cancels.
            CountDownLatch busy = TestHost.holdTasks();
            openTrackInfo(screen, 2);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Taken before cancelling, so it is still the running task after the screen drops it.
            LoadTask task = screen.metadataLoader;
            progress.cancel();
            TestHost.idle();
            // Releasing the executor lets the cancelled task reach FINISHED.
            busy.countDown();
            TestHost.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            // No new dialog follows the cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertEquals(0, server.hits(STATUS));
        }
    }

    @Test
    public void statusPageParsing() {
        // Spaces around numbers are ignored, commas after the sixth field stay in the title, tags
        // are stripped and entities decoded.
        TrackInfo info = TrackInfo.parse("<body>0, 1 ,2,3,4,96,A, B &lt;live&gt;</body>\n");
        assertEquals(0, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(2, info.peakListeners);
        assertEquals(3, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("A, B <live>", info.getSongTitle());
        assertEquals("", TrackInfo.parse("1,0,1,1,1,1,").getSongTitle());
        // Six fields with no title field give null, while an empty seventh field gives "".
        assertNull(TrackInfo.parse("1,1,1,1,1,1"));
        assertNull(TrackInfo.parse("<html>Not found, sorry, x, y, z, w, v</html>"));
        assertNull(TrackInfo.parse(""));
    }

    @Test
    public void statusPageFailureCodes() throws Exception {
        try (TestServer server = new TestServer()) {
            server.put("/7.html", "text/html", "<html>SHOUTcast Administrator</html>");
            // A 200 response whose body doesn't parse is reported as -3.
            assertEquals(-3, fetch("http://localhost:8080/radio"));
            server.put("/7.html", 500, "text/html", "1,1,1,1,1,1,x".getBytes());
            // An HTTP error status is reported as -1, the same as an unreachable server or a
            // malformed URL below.
            assertEquals(-1, fetch("http://localhost:8080/radio"));
        }
        assertEquals(-1, fetch("http://localhost:8080/radio"));
        assertEquals(-1, fetch("not a url"));
    }

    /** Runs a fetch for the stream and gives the failure code it reports, after checking the empty result follows. */
    private static int fetch(String uri) {
        List<Object> calls = new ArrayList<>();
        // On failure the callback gets onTrackInfoError(url, code) and then onTrackInfo with the
        // empty result, which makes three entries in that order.
        new MetadataFetchTask(new MetadataFetchTask.TrackCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                calls.add(info);
            }

            @Override
            public void onTrackInfoError(String url, int status) {
                calls.add(url);
                calls.add(status);
            }
        }).execute(uri);
        // await idles the main looper, where the task's results are delivered.
        TestHost.await(() -> calls.size() == 3);
        assertEquals(uri, calls.get(0));
        // assertSame requires TrackInfo.empty() to return the same object each time.
        assertSame(TrackInfo.empty(), calls.get(2));
        return (Integer) calls.get(1);
    }

    /** Picks "Track info" from the track's own context menu, as a long press on its row builds it. */
    private static void openTrackInfo(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row may not be bound right after launch.
        TestHost.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu the way a long press on the row does, through the row's own context menu
        // code.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = null;
        // Matched by title; with no match item stays null and onContextItemSelected gets null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                item = menu.getItem(i);
            }
        }
        assertTrue(screen.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must appear at once, before any fetch completes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /** Opens track info for the track and waits for the info dialog that replaces the progress dialog. */
    private static Dialog trackInfo(Activity screen, int position) {
        openTrackInfo(screen, position);
        // Waits until the latest dialog is no longer the progress dialog.
        TestHost.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Every read through this helper also asserts that the view is visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
