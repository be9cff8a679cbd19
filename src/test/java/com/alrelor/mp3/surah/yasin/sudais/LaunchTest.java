package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 2: each screen starts from its launcher entry with its title, track list and controls. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() {
        TestHost.shutdown();
    }

    @Test
    public void playerScreensStartWithTitleListAndControls() {
        check(Audio144740.class, R.string.Audio144740_activity_title, 3);
        check(Audio144748.class, R.string.Audio144748_activity_title, 3);
    }

    private static void check(Class<? extends Activity> type, int title, int tracks) {
        Activity screen = TestHost.launch(type).get();
        assertEquals(screen.getString(title), screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(tracks, list.getAdapter().getItemCount());
        assertNotNull(screen.findViewById(R.id.play));
    }
}
