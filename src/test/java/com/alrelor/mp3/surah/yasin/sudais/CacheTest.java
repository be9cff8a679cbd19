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

/** Issue 7: the offline cache, from a player screen's track context menu against the local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String HOST = "http://localhost:8080";
    private static final String FILE = "audio_cache.dat";
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache(FILE, null);   // a new process has no maps registered
        // Port 8080 may still be held by another test run; wait for it (bounded).
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200)) {
            try {
                server = new TestServer();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
        TestHost.shutdown();
    }

    private static AudioCacheService cache() {
        return TestHost.service(AudioCacheService.class);
    }

    private static AudioService audio() {
        return TestHost.service(AudioService.class);
    }

    private static File file(String uri) {
        return new File(cache().getFilePath(uri));
    }

    /** The track's context menu as a long press on its row builds it. */
    private static Menu menu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(Activity screen, int position, int group) {
        Menu menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity screen, int position, int group) {
        MenuItem item = item(screen, position, group);
        assertNotNull("menu group " + group, item);
        assertTrue(screen.onContextItemSelected(item));
        TestHost.idle();
    }

    private static Activity launch(Class<? extends Activity> type) {
        Activity screen = TestHost.launch(type).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        TestHost.await(() -> AudioCacheService.getCache(FILE) != null && list.findViewHolderForAdapterPosition(1) != null);
        return screen;
    }

    private Activity launch144751() {
        server.put("/audio/recitations.m3u", "audio/x-mpegurl", HOST + "/audio/surah_yasin.mp3\n");
        return launch(Audio144751.class);
    }

    private String serve(String name, int size) {
        server.put("/audio/" + name, 200, "audio/mpeg", new byte[size]);
        return HOST + "/audio/" + name;
    }

    private static void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getFilePath(uri.substring(uri.lastIndexOf('/') + 1))),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void downloadShowsDownloadedAlsoAfterRestart() {
        String uri = serve("surah_al_mulk.mp3", 40000);
        Activity screen = launch(Audio144740.class);
        choose(screen, 1, 12);
        TestHost.await(() -> cache().isDownloaded(uri));
        assertEquals(40000, file(uri).length());
        assertNotNull(item(screen, 1, 19));
        assertNull(item(screen, 1, 12));

        TestHost.shutdown();
        TestHost.await(() -> {
            try {
                return AudioCacheLoader.read(TestHost.app(), FILE).isDownloaded(uri);
            } catch (Exception e) {
                return false;
            }
        });
        AudioCacheService.putCache(FILE, null);
        Activity again = launch(Audio144740.class);
        TestHost.await(() -> cache().isDownloaded(uri));
        assertNotNull(item(again, 1, 19));
        assertEquals(1, server.hits("/audio/surah_al_mulk.mp3"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        String uri = serve("surah_al_kahf.mp3", 30000);
        Activity screen = launch(Audio144748.class);
        playable(uri);
        choose(screen, 1, 11);
        TestHost.await(() -> audio().isPlaying());
        assertTrue(cache().isDownloaded(uri));
        assertEquals(uri, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = serve("surah_al_waqiah.mp3", 2000000);
        server.chunkPauseMs = 20;
        Activity screen = launch144751();
        choose(screen, 1, 12);
        TestHost.await(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        choose(screen, 1, 13);
        TestHost.await(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isDownloaded(uri));
        assertFalse(file(uri).exists());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(screen, 1, 17);
        TestHost.await(() -> audio().isStopped());
        assertTrue(cache().getCacheItem(uri).progress >= 5000);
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
        File file = file(uri);
        choose(screen, 1, 19);
        TestHost.await(() -> !cache().isDownloaded(uri));
        assertFalse(file.exists());
        assertNotNull(item(screen, 1, 12));
    }

    @Test
    public void failingDownloadEndsInItsError() {
        String uri = HOST + "/audio/surah_al_waqiah.mp3";
        List<Intent> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.alrelor.mp3.surah.yasin.sudais.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(receiver, filter);
        Activity screen = launch144751();
        for (int status : new int[] {404, 200}) {   // not found, then a refused page type
            server.put("/audio/surah_al_waqiah.mp3", status, "text/html", "<html/>".getBytes());
            errors.clear();
            choose(screen, 1, 12);
            TestHost.await(() -> !errors.isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(uri).state);
            assertFalse(cache().isDownloaded(uri));
            assertFalse(file(uri).exists());
            assertEquals(uri, errors.get(0).getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FILE"));
            assertNotNull(item(screen, 1, 12));
        }
        assertEquals(2, server.hits("/audio/surah_al_waqiah.mp3"));
        LocalBroadcastManager.getInstance(TestHost.app()).unregisterReceiver(receiver);
    }
}
