/*
 * Launches each of four screens under Robolectric and checks the title from its string resource,
 * the row count its list adapter reaches and whether a play control exists. A local server answers
 * the one-entry recitations list for screens that load it, and tearDown shuts TestHost down after
 * all four launches.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen starts from its launcher entry with its title, track list and controls. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() {
        TestHost.shutdown();
    }

    @Test
    public void eachScreenStartsFromItsLauncherEntry() throws Exception {
        // The server stays up for all four launches and is closed by try-with-resources.
        try (TestServer server = new TestServer()) {
            server.put("/audio/recitations.m3u", "audio/x-mpegurl", "#EXTM3U\nal_fatiha.mp3\n");
            check(Audio144740.class, R.string.Audio144740_activity_title, 3, true);
            check(Audio144748.class, R.string.Audio144748_activity_title, 3, true);
            check(Audio144751.class, R.string.Audio144751_activity_title, 4, true);
            check(Audio144718.class, R.string.Audio144718_activity_title, 4, false);
        }
    }

    /**
     * Waits until the adapter exists and holds the expected number of rows, then compares the
     * title and checks whether R.id.play is present.
     */
    private static void check(Class<? extends Activity> type, int title, int tracks, boolean player) {
        Activity screen = TestHost.launch(type).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
        assertEquals(screen.getString(title), screen.getTitle().toString());
        assertEquals(player, screen.findViewById(R.id.play) != null);
    }
}
