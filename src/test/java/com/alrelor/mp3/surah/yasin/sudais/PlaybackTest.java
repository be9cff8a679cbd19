package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: playback through the screens' track list, music controls and menus, and AudioService's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String ACTION = "com.alrelor.mp3.surah.yasin.sudais.audio.action.";
    private static final String BROADCAST = "com.alrelor.mp3.surah.yasin.sudais.broadcast.";

    @Before
    public void setUp() throws Exception {
        // Every track lasts a second, as the asset WAVs do; an asset is known by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String screen : new String[] {"Audio144740", "Audio144748", "Audio144751"}) {
            String asset = screen + "/playlist_607949_622955_" + screen.substring(5) + "/surah_yasin.wav";
            try (AssetFileDescriptor fd = TestHost.app().getAssets().openFd(asset)) {
                playable(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
            }
            for (String uri : TestHost.app().getResources().getStringArray(
                    TestHost.app().getResources().getIdentifier(screen + "_track_files", "array", TestHost.app().getPackageName()))) {
                if (uri.startsWith("http") && !uri.contains("radio")) {
                    playable(DataSource.toDataSource(TestHost.app(), Uri.parse(uri)));
                }
            }
        }
    }

    private static void playable(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        TestHost.shutdown();
    }

    private static AudioService service() {
        return TestHost.service(AudioService.class);
    }

    private static void tapRow(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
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

    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds));
        TestHost.runStartedServices();
    }

    @Test
    public void tappingTrackPlaysItAndRowTitleSeekBarAndTimesFollow() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        tapRow(screen, 0);
        assertTrue(service().isPlaying());
        assertEquals("Surah Yasin", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, rowState(screen, 0).getVisibility());
        assertEquals(View.GONE, rowState(screen, 1).getVisibility());
    }
}
