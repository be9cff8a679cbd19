/*
 * Robolectric tests of the offline audio cache, driven mostly through a player screen's long-press
 * track menu against a local TestServer, plus direct checks of AudioCacheMap and of
 * AudioCacheService's saving and queueing. setUp mounts external storage, clears the map
 * registered under FILE and starts a server. tearDown unregisters the receivers that tests added,
 * closes the server and shuts TestHost down. Menu actions are found only by group id through item
 * and choose, and launch waits for the map and for row 1, which every menu test uses.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The offline cache, from a player screen's track context menu against the local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Base of every served URI; serve and the tests append "/audio/<name>" to it, and the
     * TestServer answers those paths.
     */
    private static final String HOST = "http://localhost:8080";
    /**
     * Name of the cache map file the service registers and saves; saved reads this file back from
     * disk.
     */
    private static final String FILE = "audio_cache.dat";
    private TestServer server;
    /**
     * Every receiver registered by listen or by a test, kept here so tearDown can unregister them.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted, because download refuses to start when it is removed (see
        // serviceSavesOnlyChangesAndQueuesEachDownloadOnce).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache(FILE, null);   // a new process has no maps registered
        server = new TestServer();
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(TestHost.app()).unregisterReceiver(receiver);
        }
        if (server != null) {
            server.close();
        }
        // Runs even when a test has already called shutdown itself, as the restart test does.
        TestHost.shutdown();
    }

    /** The cache service's broadcasts of the action, as the screens receive them. */
    private List<Intent> listen(String action) {
        // The returned list is filled live by the receiver, so a test clears it and polls it with
        // TestHost.await.
        List<Intent> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast." + action);
        // The category is added because an intent matches a filter only if the filter holds every
        // category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return seen;
    }

    private static AudioCacheService cache() {
        return TestHost.service(AudioCacheService.class);
    }

    private static AudioService audio() {
        return TestHost.service(AudioService.class);
    }

    /**
     * Takes the full URI; playable instead passes only the URI's last path segment to getFilePath.
     */
    private static File file(String uri) {
        return new File(cache().getFilePath(uri));
    }

    /** The track's context menu as a long press on its row builds it. */
    private static Menu menu(Activity screen, int position) {
        // createContextMenu makes the row fill this builder the way a long press would; the row's
        // holder must already be bound, which launch waits for.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Whether the row, as the list draws it now, shows the download mark. */
    private static boolean marked(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fresh measure and layout at 480x800 makes the list rebind its rows, so the mark
        // reflects the cache state now and not at the last draw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View mark = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_downloaded);
        return mark.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the first item in the group, or null when the menu lacks it; the tests use null to
     * show that an action is not offered.
     */
    private static MenuItem item(Activity screen, int position, int group) {
        Menu menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Fails if the group is missing or the screen does not handle the item, then idles so the work
     * the choice starts can run.
     */
    private static void choose(Activity screen, int position, int group) {
        MenuItem item = item(screen, position, group);
        assertNotNull("menu group " + group, item);
        assertTrue(screen.onContextItemSelected(item));
        TestHost.idle();
    }

    /**
     * Waits for both the map registered under FILE and a bound row 1, since the menu helpers need
     * that row's holder.
     */
    private static Activity launch(Class<? extends Activity> type) {
        Activity screen = TestHost.launch(type).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        TestHost.await(() -> AudioCacheService.getCache(FILE) != null && list.findViewHolderForAdapterPosition(1) != null);
        return screen;
    }

    /**
     * Serves the list file Audio144751 reads before launching it; the list names a single track.
     */
    private Activity launch144751() {
        server.put("/audio/recitations.m3u", "audio/x-mpegurl", HOST + "/audio/surah_yasin.mp3\n");
        return launch(Audio144751.class);
    }

    private String serve(String name, int size) {
        server.put("/audio/" + name, 200, "audio/mpeg", new byte[size]);
        return HOST + "/audio/" + name;
    }

    /**
     * Gives the shadow player a 60-second track at the cache path for the URI's last segment, e.g.
     * ".../surah_al_kahf.mp3" becomes getFilePath("surah_al_kahf.mp3"), so playing the cached copy
     * prepares.
     */
    private static void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getFilePath(uri.substring(uri.lastIndexOf('/') + 1))),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void downloadShowsDownloadedAlsoAfterRestart() {
        String uri = serve("surah_al_mulk.mp3", 40000);
        Activity screen = launch(Audio144740.class);
        assertFalse(marked(screen, 1));
        // After group 12 the row gains the mark, the file holds all 40000 served bytes, and the
        // menu offers group 19 in place of 12.
        choose(screen, 1, 12);
        TestHost.await(() -> cache().isDownloaded(uri));
        assertEquals(40000, file(uri).length());
        assertTrue(marked(screen, 1));
        assertNotNull(item(screen, 1, 19));
        assertNull(item(screen, 1, 12));

        // Shutting down, waiting for the map on disk to record the download, then clearing the
        // registry makes the relaunch load its state from the saved file.
        TestHost.shutdown();
        TestHost.await(() -> saved(uri));
        AudioCacheService.putCache(FILE, null);
        Activity again = launch(Audio144740.class);
        TestHost.await(() -> cache().isDownloaded(uri));
        assertTrue(marked(again, 1));
        assertNotNull(item(again, 1, 19));
        // A single request proves the relaunch took the download from the saved map rather than
        // fetching it again.
        assertEquals(1, server.hits("/audio/surah_al_mulk.mp3"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        String uri = serve("surah_al_kahf.mp3", 30000);
        Activity screen = launch(Audio144748.class);
        // Must come before the choice so the cached file is already known to the shadow player
        // when playback prepares it.
        playable(uri);
        choose(screen, 1, 11);
        TestHost.await(() -> audio().isPlaying());
        assertTrue(cache().isDownloaded(uri));
        assertEquals(uri, audio().getCurrentItem().uri);
        // Group 11 both downloads and plays; isStreaming false shows that playback uses the cached
        // file.
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() {
        // Two million bytes sent with 20 ms pauses keep the download running long enough for the
        // cancel to catch it in DOWNLOADING.
        String uri = serve("surah_al_waqiah.mp3", 2000000);
        server.chunkPauseMs = 20;
        Activity screen = launch144751();
        choose(screen, 1, 12);
        TestHost.await(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        choose(screen, 1, 13);
        TestHost.await(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isDownloaded(uri));
        assertFalse(file(uri).exists());
        // Neither the file nor the same path with ".part" appended may remain after the cancel.
        assertFalse(new File(file(uri) + ".part").exists());
        assertNotNull(item(screen, 1, 12));
    }

    @Test
    public void rewindRestartsTheTrack() {
        String uri = serve("surah_al_mulk.mp3", 30000);
        Activity screen = launch(Audio144740.class);
        playable(uri);
        choose(screen, 1, 11);
        TestHost.await(() -> audio().isPlaying());
        // Advances the main looper five seconds so the stored progress after group 17 is at least
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(screen, 1, 17);
        TestHost.await(() -> audio().isStopped());
        assertTrue(cache().getCacheItem(uri).progress >= 5000);
        // Group 18 sets the stored progress back to 0, so group 14 plays again from under 5000 ms.
        choose(screen, 1, 18);
        assertEquals(0, cache().getCacheItem(uri).progress);
        choose(screen, 1, 14);
        TestHost.await(() -> audio().isPlaying());
        assertTrue(audio().getPosition() < 5000);
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = serve("surah_al_kahf.mp3", 30000);
        Activity screen = launch(Audio144748.class);
        choose(screen, 1, 12);
        TestHost.await(() -> cache().isDownloaded(uri));
        // The File is taken while the item is still downloaded, then checked for absence after
        // group 19.
        File file = file(uri);
        choose(screen, 1, 19);
        TestHost.await(() -> !cache().isDownloaded(uri));
        assertFalse(file.exists());
        assertNotNull(item(screen, 1, 12));
    }

    @Test
    public void failingDownloadEndsInItsError() {
        String uri = HOST + "/audio/surah_al_waqiah.mp3";
        List<Intent> errors = listen("ERROR");
        Activity screen = launch144751();
        for (int status : new int[] {404, 200}) {   // not found, then a refused page type
            server.put("/audio/surah_al_waqiah.mp3", status, "text/html", "<html/>".getBytes());
            // Cleared each round so the wait below sees only this round's ERROR broadcast.
            errors.clear();
            choose(screen, 1, 12);
            TestHost.await(() -> !errors.isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(uri).state);
            assertFalse(cache().isDownloaded(uri));
            assertFalse(file(uri).exists());
            // The broadcast names the failed URI in its FILE extra.
            assertEquals(uri, errors.get(0).getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILE"));
            assertNotNull(item(screen, 1, 12));
        }
        // One request per round shows that neither failure is retried.
        assertEquals(2, server.hits("/audio/surah_al_waqiah.mp3"));
    }
    @Test
    public void mapTellsChangesKeepsNamesAndMerges() throws Exception {
        List<String> changes = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, result) -> deleted.add(key + result));
        map.statusListener = (url, state) -> changes.add(url + state);
        // Of the three calls on a, only two reach statusListener.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setProgress("a", 10);
        assertEquals(2, changes.size());
        // An unknown key yields the shared CacheItem.empty() instance rather than null.
        assertSame(CacheItem.empty(), map.getItem("b"));
        assertFalse(map.isInCache("b"));

        map.setPath("a", map.generatePath(HOST + "/x/t.mp3"));
        // t.mp3 is already taken by a, so the same name from another URL becomes t-1.mp3.
        assertTrue(map.generatePath(HOST + "/y/t.mp3").endsWith("/t-1.mp3"));
        // The JSON round trip keeps the stored file name and a's progress of 10.
        AudioCacheMap back = AudioCacheMap.fromJson(map.toJson());
        assertEquals("t.mp3", back.getItem("a").fileName);
        assertEquals(10, back.getItem("a").progress);

        // A real file at a's path gives the second merge something to delete.
        File mine = new File(map.getFilePath("a"));
        mine.getParentFile().mkdirs();
        assertTrue(mine.createNewFile());
        map.setDownloaded("a", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("a", CacheItem.CacheState.NONE);
        map.merge(other);   // a not downloaded item does not replace a downloaded one
        assertTrue(map.isDownloaded("a"));
        other.setPath("a", "other.mp3");
        other.setDownloaded("a", true);
        map.merge(other);   // both downloaded in other files: this map's file goes
        // Deletion reports through the constructor's callback asynchronously; "atrue" is key a
        // followed by a result of true.
        TestHost.await(() -> !deleted.isEmpty());
        assertEquals("atrue", deleted.get(0));
        assertFalse(mine.exists());
        assertEquals("other.mp3", map.getItem("a").fileName);
    }

    @Test
    public void screenMergesAndDeletesItsOwnCacheFile() throws Exception {
        String uri = HOST + "/audio/old.mp3";
        AudioCacheMap own = new AudioCacheMap(null);
        // This map is written under the screen's own file name before the screen starts, and no
        // server path is set up for the URI.
        own.setPath(uri, "old.mp3");
        own.setDownloaded(uri, true);
        AudioCacheSaver.write(TestHost.app(), "Audio144748_cache.dat", own);
        launch(Audio144748.class);
        TestHost.await(() -> cache().isDownloaded(uri));
        TestHost.await(() -> !TestHost.app().getFileStreamPath("Audio144748_cache.dat").exists());
        cache().mergeAndDelete("Audio144748_cache.dat");   // flagged gone: not read again
        // No service is started, showing that the second call did no saving work.
        assertNull(shadowOf(TestHost.app()).peekNextStartedService());
        // the merge is an unsaved change, so a save-if-changed writes it
        cache().onStartCommand(save(), 0, 1);
        TestHost.await(() -> saved(uri));
    }

    @Test
    public void serviceSavesOnlyChangesAndQueuesEachDownloadOnce() throws Exception {
        String uri = serve("t.mp3", 1000);
        List<Intent> saves = listen("SAVED");
        // registered before the service, so it hears the saver first: a change made after the file was written
        BroadcastReceiver whileSaving = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (saves.isEmpty()) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        // An interrupt fails the test instead of letting it continue without the
                        // change.
                        throw new AssertionError(e);
                    }
                    cache().setProgress(uri, 2345);
                }
            }
        };
        IntentFilter saved = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(whileSaving, saved);
        receivers.add(whileSaving);
        AudioCacheService service = cache();
        // Registers the map under FILE directly, without any screen.
        service.selectFile(FILE);
        TestHost.await(() -> AudioCacheService.getCache(FILE) != null);
        service.onStartCommand(save(), 0, 1);   // nothing changed yet
        assertNull(shadowOf(TestHost.app()).peekNextStartedService());
        service.setProgress(uri, 1234);
        service.onStartCommand(save(), 0, 2);
        // The change makes a save-if-changed start AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(TestHost.app()).peekNextStartedService().getComponent().getClassName());
        TestHost.await(() -> !saves.isEmpty());
        service.onStartCommand(save(), 0, 3);   // the change made while the saver ran is not saved yet
        assertNotNull(shadowOf(TestHost.app()).peekNextStartedService());
        TestHost.await(() -> saves.size() == 2);
        // The file on disk now holds 2345 from the change made during the first save, not the
        // earlier 1234.
        assertEquals(2345, AudioCacheLoader.read(TestHost.app(), FILE).getItem(uri).progress);
        service.onStartCommand(save(), 0, 4);   // saved since
        assertNull(shadowOf(TestHost.app()).peekNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download returns false and posts no foreground notification.
        assertFalse(service.download(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(service.download(uri));
        assertTrue(service.download(uri));   // pending: not queued twice
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TestHost.await(() -> service.isDownloaded(uri) && saved(uri));
        // The service leaves the foreground once the queued download is done, and only one request
        // reached the server.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, server.hits("/audio/t.mp3"));
        assertTrue(service.download(uri));   // in the cache with its file: not fetched
        assertTrue(service.enqueueDownload(uri, true, false, null));   // overwrite: fetched again
        TestHost.await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        // The overwrite fetched the file a second time.
        assertEquals(2, server.hits("/audio/t.mp3"));
    }

    /**
     * Passed straight to onStartCommand; ONLY_IF_CHANGED makes the service save only when its map
     * has unsaved changes.
     */
    private static Intent save() {
        return new Intent("com.alrelor.mp3.surah.yasin.sudais.AudioCache.action.SAVE_CACHE")
                .putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ONLY_IF_CHANGED", true);
    }

    private static boolean saved(String uri) {
        try {
            return AudioCacheLoader.read(TestHost.app(), FILE).isDownloaded(uri);
        } catch (Exception e) {
            return false;
        }
    }
}
